/*
 * Tests EventManager's dispatch from an event name to the handlers registered under it. Each
 * handler appends its own label plus the event's value to ran, so the list shows which handlers
 * ran and in what order. The tests cover registration order, repeated registration of one
 * instance, names with no handlers, and a handler that throws. Because the handler map is static,
 * it is emptied before every test.
 */
package com.norberen.game.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class EventManagerTest {

	/**
	 * Collects label plus value, such as "a1", in the order the handlers ran.
	 */
	private final List<String> ran = new ArrayList<String>();

	@Before
	public void reset() throws Exception {
		clearHandlers();
	}

	/** EventManager's handler map is static and outlives a test. */
	public static void clearHandlers() throws Exception {
		// Reaches the private static map by its field name, so renaming that field breaks this
		// helper. ScienceBattleTest also calls it.
		Field handlers = EventManager.class.getDeclaredField("registerEvents");
		handlers.setAccessible(true);
		((Map<?, ?>) handlers.get(null)).clear();
	}

	private ExcuteEventInterface handler(final String name) {
		// Each call builds a new lambda object, so two calls with the same label give two distinct
		// handlers.
		return obj -> ran.add(name + obj.value);
	}

	private static void fire(String name, String value) {
		SBEventObject obj = new SBEventObject();
		obj.value = value;
		EventManager.fireEventWithObject(name, obj);
	}

	@Test
	public void handlersRunInRegistrationOrderAndTheSameInstanceOnce() {
		ExcuteEventInterface a = handler("a");
		EventManager.registerEvent("e", a);
		EventManager.registerEvent("e", handler("b"));
		// Registering the same instance a second time adds nothing, while the new handler("a")
		// below is a different object and does run. Together they give a1, b1, a1.
		EventManager.registerEvent("e", a);
		EventManager.registerEvent("e", handler("a"));
		// Registered under another name, so firing "e" must not reach it.
		EventManager.registerEvent("other", handler("o"));
		fire("e", "1");
		assertEquals(Arrays.asList("a1", "b1", "a1"), ran);
		// A name with no handlers runs nothing and throws nothing, so the list stays at three
		// entries.
		fire("unknown", "2");
		assertEquals(3, ran.size());
	}

	@Test
	public void aThrowingHandlerIsLoggedAndTheNextStillRuns() {
		EventManager.registerEvent("e", obj -> { throw new IllegalStateException("handler failed"); });
		EventManager.registerEvent("e", handler("b"));
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush makes the log visible at once. The finally block restores stderr so later
		// tests print normally.
		System.setErr(new PrintStream(log, true));
		try {
			fire("e", "1");
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("handler failed"));
		assertEquals(Arrays.asList("b1"), ran);
	}
}
