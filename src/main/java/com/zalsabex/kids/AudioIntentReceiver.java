/*
 * A broadcast receiver with an empty constructor and an onReceive that does nothing with the
 * context or intent it gets.
 */
package com.zalsabex.kids;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

	public AudioIntentReceiver(){
		
	}
	
	// received intents are ignored
	@Override
    public void onReceive(Context context, Intent intent) {
	}
}
