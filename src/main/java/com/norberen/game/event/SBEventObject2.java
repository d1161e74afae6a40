/*
 * The same type-and-value pair, filled in on the Java side for a reply to the game.
 */
package com.norberen.game.event;

/**
 * Event that Java sends back to the game through EventManager.fireEventToHchlGameLib.
 */
public class SBEventObject2 {

	public int type;
	public String value;
}
