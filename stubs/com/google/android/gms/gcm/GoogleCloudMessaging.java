/*
 * Ignores the message_type extra, which the real getMessageType returns for RECEIVE intents that
 * carry it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Cloud Messaging: it tells a pushed message, which GCM delivers with the
 * action com.google.android.c2dm.intent.RECEIVE, from any other intent.
 */
public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String INSTANCE_ID_SCOPE = "GCM";

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging();
	}

	public String getMessageType(Intent intent)
	{
		return "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()) ? MESSAGE_TYPE_MESSAGE : null;
	}
}
