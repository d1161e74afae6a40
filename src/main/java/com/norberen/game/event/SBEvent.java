/*
 * Pairs an event name with the handler registered for it.
 */
package com.norberen.game.event;

public class SBEvent {

	public String eventName;
	public ExcuteEventInterface fun;
	public SBEvent(String name,ExcuteEventInterface fun)
	{
		this.eventName = name;
		this.fun = fun;
	}
}
