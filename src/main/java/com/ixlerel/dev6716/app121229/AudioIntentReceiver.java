/*
 * A broadcast receiver whose onReceive does nothing, so each intent it receives is ignored.
 */
package com.ixlerel.dev6716.app121229;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
