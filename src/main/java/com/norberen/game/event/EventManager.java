/*
 * Keeps a shared map from event name to handler list so that firing a name calls each of its
 * handlers in registration order with the same event object. A handler is reached only if
 * registerEvent ran for that name before the event fires. fireEventToHchlGameLib sends events to
 * native code instead.
 */
package com.norberen.game.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 事件管理

public class EventManager {
	public EventManager() {
	}

	private static Map<String, List<SBEvent>> registerEvents = new HashMap<String, List<SBEvent>>();

	public static void registerEvent(String eventName,ExcuteEventInterface fun) {
		if (registerEvents.containsKey(eventName)) {
			List<SBEvent> list = registerEvents.get(eventName);
			int count = list.size();
			int i = 0;
			for ( i = 0;  i<count; i++) {
				SBEvent event = list.get(i);
				
				// Duplicates are found by object identity, so registering the same handler twice
				// for a name keeps a single entry.
				if(event.fun == fun)
				{
					break;
				}
			}
			
			if(i == count)
			{
				SBEvent sbEvent = new SBEvent(eventName, fun);
				list.add(sbEvent);
			}
		} else {
			List<SBEvent> list = new ArrayList<SBEvent>();
			SBEvent sbEvent = new SBEvent(eventName, fun);
			list.add(sbEvent);

			registerEvents.put(eventName, list);
		}

	}

	/**
	 * An unknown name does nothing, and an exception from one handler is printed while the later
	 * handlers still run.
	 */
	public static void fireEventWithObject(String eventName, SBEventObject obj) {
		if (registerEvents.containsKey(eventName)) {
			List<SBEvent> list = registerEvents.get(eventName);
			int count = list.size();
			for (int i = 0; i < count; i++) {
				SBEvent event = list.get(i);
				try {
					event.fun.excuteEvent(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	
	public static native void fireEventToHchlGameLib(String eventName, SBEventObject2 obj);

}
