/*
 * Turns a payment event into an activity launch. It splits the value on @ into good id, price,
 * name, description and callback URL, and starts ExternalPartner with these as string extras.
 */
package com.obvetro.ScienceBattle;

import android.content.Intent;

import com.alipay.android.msp.demo.ExternalPartner;
import com.norberen.game.event.ExcuteEventInterface;
import com.norberen.game.event.SBEventObject;

public class PayForHandle implements ExcuteEventInterface {

	
	
	public void excuteEvent(SBEventObject obj) throws Exception {
		System.out.println("[PayForHandle enter]");
		String [] fields = obj.value.split("@");
		String goodId = fields[0];
		String price = fields[1];
		String goodName = fields[2];
		String des = fields[3];
		String callBackUrl = fields[4];
		
		System.out.println("callBackUrl::"+callBackUrl);

		// ScienceBattle.scienceBattle is set in onCreate and is null before that.
		Intent intent = new Intent(ScienceBattle.scienceBattle, ExternalPartner.class);
		intent.putExtra("goodId", goodId);
		intent.putExtra("price", price);
		intent.putExtra("goodName", goodName);
		intent.putExtra("des", des);
		intent.putExtra("callBackUrl", callBackUrl);
		ScienceBattle.scienceBattle.startActivity(intent);
		
		System.out.println("[PayForHandle leave]");
	}

	
}
