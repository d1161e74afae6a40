/*
 * Handler that only logs a marker line when its event fires.
 */
package com.norberen.game.event;

import android.util.Log;

public class Test implements ExcuteEventInterface 
{

	public void excuteEvent(SBEventObject obj)throws Exception {
		Log.d("cocos2d", "------ Test enter---------------");
	}
	
}
