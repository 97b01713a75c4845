/*
 * Availability hinges only on the package being installed, and getErrorDialog ignores its codes;
 * the real class also checks version and enabled state and offers an install.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Google Play services' availability check. The services count as available when
 * the device has the package com.google.android.gms installed; otherwise they are missing, an
 * error that the player can resolve by installing them.
 */
public class GoogleApiAvailability
{
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance()
	{
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public boolean isUserResolvableError(int errorCode)
	{
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
	{
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services is missing.")
				.setPositiveButton("OK", null)
				.create();
	}
}
