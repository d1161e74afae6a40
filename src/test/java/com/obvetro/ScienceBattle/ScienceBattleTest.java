package com.obvetro.ScienceBattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.alipay.android.msp.demo.ExternalPartner;
import com.norberen.game.event.EventManager;
import com.norberen.game.event.SBEventObject;

import java.lang.reflect.Field;
import java.util.Map;

import org.cocos2dx.lib.NativeGameLib;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScienceBattleTest {

	private ActivityController<ScienceBattle> controller;
	private ScienceBattle activity;

	@Before
	public void launch() throws Exception {
		Field handlers = EventManager.class.getDeclaredField("registerEvents");
		handlers.setAccessible(true);
		((Map<?, ?>) handlers.get(null)).clear();
		NativeGameLib.sent.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(ScienceBattle.class).setup();
		activity = controller.get();
	}

	private static void fire(String name, int type, String value) {
		SBEventObject obj = new SBEventObject();
		obj.type = type;
		obj.value = value;
		EventManager.fireEventWithObject(name, obj);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startRegistersEachHandlerAndAddsTheOverlay() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(content, activity.m_webLayout.getParent());
		fire("get_font_width_event", 0, "Hi,Arial,20");
		assertEquals(1, NativeGameLib.sent.size());
		fire("pay_for_event", 0, "g1@6@gold@d@http://cb");
		assertEquals(ExternalPartner.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		fire("opne_url_event", 0, "http://example.com/");
		assertEquals(1, activity.m_webLayout.getChildCount());
		fire("game_event", 1, "800,480,0");
		assertEquals(800, activity.m_width);
		controller.pause().resume();
	}
}
