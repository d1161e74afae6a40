/*
 * Callback contract that EventManager invokes with each fired event object.
 */
package com.norberen.game.event;

public interface ExcuteEventInterface {

	
	/*
	 *   事件执行函数
	 */
	public void excuteEvent(SBEventObject obj)throws Exception;
}
