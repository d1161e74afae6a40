/*
 * Plain holder of an event's numeric type and string value, read directly by handlers.
 */
package com.norberen.game.event;

/**
 * Event that the game fires into Java through EventManager.fireEventWithObject.
 */
public class SBEventObject {

	public int type;
	public String value;
}
