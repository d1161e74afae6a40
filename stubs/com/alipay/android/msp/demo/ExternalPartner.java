/*
 * Stand-in for the Alipay payment activity, whose service is not rebuilt here: it charges nothing
 * and closes unpaid (RESULT_CANCELED).
 */
package com.alipay.android.msp.demo;

import android.app.Activity;
import android.os.Bundle;

public class ExternalPartner extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("payment stand-in: " + getIntent().getStringExtra("goodId") + " not paid");
		setResult(RESULT_CANCELED);
		finish();
	}
}
