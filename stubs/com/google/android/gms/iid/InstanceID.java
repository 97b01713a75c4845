/*
 * Never blocks or throws IOException, unlike the real getToken, which calls the network.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google's instance id and its registration server: each call makes a new token
 * for the sender from a random id.
 */
public class InstanceID
{
	public static InstanceID getInstance(Context context)
	{
		return new InstanceID();
	}

	public String getToken(String authorizedEntity, String scope) throws IOException
	{
		return authorizedEntity + ":" + scope + ":" + UUID.randomUUID();
	}
}
