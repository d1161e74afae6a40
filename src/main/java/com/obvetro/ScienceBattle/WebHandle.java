/*
 * Reads the URL carried in the event's value, logs it, and opens it through the shared
 * ScienceBattle instance.
 */
package com.obvetro.ScienceBattle;

import com.norberen.game.event.ExcuteEventInterface;
import com.norberen.game.event.SBEventObject;

/**
 * 打开事件中携带的网址
 */
public class WebHandle implements ExcuteEventInterface {

	@Override
	public void excuteEvent(SBEventObject e) throws Exception {
		// The value is passed on unchecked, so a null or empty one reaches openUrl as is.
		String url=e.value;
		System.out.println("open url:" + url);
		ScienceBattle.scienceBattle.openUrl(url);

	}

}
