/*
 * Redirects every received broadcast, unchanged apart from its target component, to
 * GcmIntentService.
 */
package com.obroria.crise.google;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Takes both GCM pushes and the local alarms that MainActivity schedules, and hands the intent,
 * with its action and extras, to GcmIntentService while holding a wake lock.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// setComponent edits this intent in place and returns it, so its action and extras reach
		// the service intact.
		startWakefulService(context, intent.setComponent(new ComponentName(context, GcmIntentService.class)));
	}
}
