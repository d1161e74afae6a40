/*
 * Stand-in for the Cocos2d-x game engine's activity, which is not rebuilt here: a plain Activity
 * with no GL view, whose getContext() returns the activity once its onCreate has run.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}
}
