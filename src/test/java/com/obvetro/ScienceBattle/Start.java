/*
 * fire is also imported statically by ScienceBattleTest, so the tests and an event-file run
 * deliver events in the same way.
 */
package com.obvetro.ScienceBattle;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.norberen.game.event.EventManager;
import com.norberen.game.event.SBEventObject;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The program's start, with Robolectric as its host: launches ScienceBattle with external storage
 * mounted, hands it the game's events from the file named by -Devents (one a line, as
 * name|type|value) the way the native game fires them, then pauses and destroys it.
 * Run: mvn -q test -Dtest=Start -Devents=events.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<ScienceBattle> controller = Robolectric.buildActivity(ScienceBattle.class).setup();
		// Without -Devents the property is null and Paths.get throws a NullPointerException before
		// anything is fired.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("events")))) {
			// A limit of 3 keeps any further bars inside the value. For example,
			// game_event|1|800,480,0 splits into three parts.
			String[] part = line.split("\\|", 3);
			// Blank lines and lines with fewer than two bars are skipped silently.
			if (part.length < 3) {
				continue;
			}
			System.out.println("game -> " + line);
			// The type is trimmed. A non-numeric type throws NumberFormatException and ends the
			// run.
			fire(part[0], Integer.parseInt(part[1].trim()), part[2]);
		}
		controller.pause().destroy();
	}

	/** Fires an event the way the native game does, then lets the main looper run. */
	static void fire(String name, int type, String value) {
		SBEventObject obj = new SBEventObject();
		obj.type = type;
		obj.value = value;
		EventManager.fireEventWithObject(name, obj);
		// Runs the work that handlers posted to the main thread before the next event is fired or
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
