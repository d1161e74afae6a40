/*
 * Stand-in for the native game library ("game") under Robolectric: it takes the place of the native
 * EventManager.fireEventToHchlGameLib, records each event that Java sends to the game as
 * "name|type|value" in sent, and prints it. Registered with shadows= in robolectric.properties.
 */
package org.cocos2dx.lib;

import com.norberen.game.event.EventManager;
import com.norberen.game.event.SBEventObject2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EventManager.class)
public class NativeGameLib {

	/**
	 * A CopyOnWriteArrayList lets events be added from whatever thread the app sends them on while
	 * a test reads the list. It is cleared only by ScienceBattleTest.
	 */
	public static final List<String> sent = new CopyOnWriteArrayList<String>();

	@Implementation
	protected static void fireEventToHchlGameLib(String eventName, SBEventObject2 obj) {
		String event = eventName + "|" + obj.type + "|" + obj.value;
		sent.add(event);
		System.out.println("game <- " + event);
	}
}
