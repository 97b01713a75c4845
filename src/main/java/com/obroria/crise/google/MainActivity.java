/*
 * Unity activity that gives the game dialogs, toasts, clipboard copy, phone number lookup, APK
 * install or update, GCM registration and scheduled local notifications. Results go back through
 * UnitySendMessage, either to "NetworkObject" or to the object and method the caller passes. The
 * GCM registration id is cached in SharedPreferences together with the app version code, and it is
 * fetched again when it is missing or the version has changed. Scheduled notifications are
 * broadcasts to GcmBroadcastReceiver keyed by request code noti. IsNotification, addNotification,
 * repeatNotification and cancelNotification all look up PendingIntents by that code, so a noti
 * that is still pending is not scheduled again.
 */
package com.obroria.crise.google;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class MainActivity extends UnityPlayerActivity
{
	private final int MY_PERMISSION_REQUEST_STORAGE = 100;
	/**
	 * Used inside anonymous listeners and handlers, where this refers to the inner object.
	 */
	private Activity mainActivity;

	/**
	 * Hands the APK path to InstallApp on a background thread, using the application context.
	 */
	public void Install(String filepath){ InstallApp atualizaApp = new InstallApp(); atualizaApp.setContext(getApplicationContext()); atualizaApp.execute(filepath);}
	/**
	 * Opens url with any matching viewer; if none exists, startActivity throws
	 * ActivityNotFoundException.
	 */
	public void UpdateApp(String url){ Intent intent = new Intent(Intent.ACTION_VIEW); intent.setData(Uri.parse(url)); startActivity(intent); }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mainActivity = this;
		SendMessageForUnity("SetDeviceModel",Build.MODEL);
		SendMessageForUnity("SetDeviceID",Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		checkPermission();
	}

	/**
	 * Shows the dialog only when a storage permission is missing and the system reports that a
	 * rationale should be shown. Only pressing OK requests both permissions; otherwise nothing is
	 * requested here.
	 */
	private void checkPermission() {
		int permissionCheckStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionCheckRStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		if (permissionCheckStorage != PackageManager.PERMISSION_GRANTED ||
				permissionCheckRStorage != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				AlertDialog.Builder bld = new AlertDialog.Builder(this);
				bld.setMessage("해당권한은 게임 이용에 반드시 필요한 권한입니다.");
				bld.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(mainActivity,
										new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										MY_PERMISSION_REQUEST_STORAGE); }});
				bld.create().show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case MY_PERMISSION_REQUEST_STORAGE:
			{
				// Results follow the requested order: [0] is READ and [1] is WRITE.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				}
				return;
			}
		}
	}

	/**
	 * Returns the line number, which may be null or empty. On any exception, such as a
	 * SecurityException without phone permission, it returns the exception text instead.
	 */
	public String GetPhoneNumber()
	{
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getLine1Number();
		}
		catch (Exception e)
		{
			return e.toString();
		}
	}

	public void AlertDlg(String str)
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(str);
		bld.setPositiveButton("OK", null);
		bld.create().show();
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one, such as the main thread. Any duration other than LENGTH_SHORT shows a long toast.
	 */
	public void SetToast(final String msg, final int duration)
	{
		Handler mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(msg.arg1 == Toast.LENGTH_SHORT)
					Toast.makeText(mainActivity, (String)msg.obj, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(mainActivity, (String)msg.obj, Toast.LENGTH_LONG).show();
			}
		};
		Message msg2 = new Message();
		msg2.obj = msg;
		msg2.arg1 = duration;
		mHandler.sendMessage(msg2);
	}

	/**
	 * buttonstr is comma-separated. For example, "Yes,No,Later" gives positive "Yes" sending "0",
	 * negative "No" sending "1" and neutral "Later" sending "2" to objectname.func. Four or more
	 * labels add no buttons, and "" gives one button with an empty label.
	 */
	public void FlexibleAlertDlg(String str, String objectname, String func, String buttonstr)
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(str);
		String[] barray = buttonstr.split(",");
		// Cases fall through so that every listed button gets added
		switch (barray.length) {
			case 3:
				bld.setNeutralButton(barray[2], new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { UnityPlayer.UnitySendMessage(objectname, func, "2"); }});
			case 2:
				bld.setNegativeButton(barray[1], new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { UnityPlayer.UnitySendMessage(objectname, func, "1"); }});
			case 1:
				bld.setPositiveButton(barray[0], new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { UnityPlayer.UnitySendMessage(objectname, func, "0"); }});
				break;
			default:
				break;
		}
		bld.create().show();
	}

	public static final String NETWORK_OBJECT = "NetworkObject";
	public void SendMessageForUnity(String func, String string)
	{
		UnityPlayer.UnitySendMessage(NETWORK_OBJECT, func, string);
	}
	public void LogForUnity(String str)
	{
		SendMessageForUnity("LogFromJava", str);
	}

	public void CopyToClipBoard(String str)
	{
		try
		{
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("label", str);
			clipboard.setPrimaryClip(clip);
			SetToast("클립보드에 복사 되었습니다.", Toast.LENGTH_SHORT);
		}
		catch (Exception e)
		{
			SetToast("클립보드에 복사되지 않았습니다.", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Clears this app's shown notifications. If Play services are usable, it registers only when
	 * no id is cached for the current version.
	 */
	public void NotificationSetup()
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		if (checkPlayServices())
		{
			regid = getRegistrationId(getApplicationContext());

			if (regid.isEmpty())
			{
				registerInBackground();
			}
		}
	}

	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public String regid = "";

	/**
	 * On a user-resolvable error it shows the fix dialog with request code 9000; otherwise it
	 * finishes the activity. Both cases return false.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability ga = GoogleApiAvailability.getInstance();
		int resultCode = ga.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (ga.isUserResolvableError(resultCode))
			{
				ga.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				finish();
			}
			return false;
		}
		return true;
	}

	private void sendRegistrationIdToBackend()
	{
	}

	/**
	 * get() blocks the calling thread until the token fetch ends. msg stays empty on success, or
	 * holds the IOException text or the get() failure, and is sent to Unity as LogFromJava either
	 * way.
	 */
	private void registerInBackground()
	{
		String msg = "";
		try {
			String senderId = "YOUR_GCM_SENDER_ID";

			msg = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					String msg = "";
					try {
							InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
							// Sets the shared regid field from the background thread before it is
							// stored.
							regid = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);

						sendRegistrationIdToBackend();

						storeRegistrationId(getApplicationContext(), regid);
					} catch (IOException ex)
					{
						msg = "Error :" + ex.getMessage();
					}
					return msg;
				}

				@Override
				protected void onPostExecute(String msg) {
					super.onPostExecute(msg);
				}
			}.execute(null, null, null).get();
		}
		catch (Exception e)
		{
			msg = e.toString();
		}
		LogForUnity(msg);
	}

	/**
	 * Saves the id with the current version code; commit writes synchronously.
	 */
	private void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	private String getRegistrationId(Context context) {
		SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			return "";
		}

		// MIN_VALUE as the default forces a mismatch when no version was saved. An id stored under
		// version 3 is dropped when the app is at version 4.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}

	/**
	 *
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Unchecked, so the caller gets no checked exception for its own package.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// Prefs file named "MainActivity", private to this app.
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	public boolean IsNotification(int noti)
	{
		// A match depends on the request code, intent target and FLAG_ONE_SHOT, not the extras.
		// FLAG_NO_CREATE returns null when no such PendingIntent exists. addNotification's
		// one-shot PendingIntent is cancelled once its alarm has fired.
		Intent intent = new Intent(this, GcmBroadcastReceiver.class);
		PendingIntent pInent = PendingIntent.getBroadcast(this, noti, intent, PendingIntent.FLAG_NO_CREATE);
		PendingIntent once = PendingIntent.getBroadcast(this, noti, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);

		return pInent != null || once != null;
	}

	/**
	 * time is a delay in milliseconds from now; for example, 3600000 fires in one hour and wakes
	 * the device. noti is both the request code and the extra that GcmIntentService uses as the
	 * notification id.
	 */
	public void addNotification(int noti, String title, String text, String tiker, final long time) {
		if(IsNotification(noti) == false)
		{
			Intent intent = new Intent(this,GcmBroadcastReceiver.class);
			intent.putExtra("title", title);
			intent.putExtra("text", text);
			intent.putExtra("tiker", tiker);
			intent.putExtra("noti", noti);
			PendingIntent sender = PendingIntent.getBroadcast(this, noti, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+time, sender);
		}
	}

	/**
	 * The first time is the next basehour:basemin, and it then fires every interval milliseconds,
	 * e.g. 86400000 for daily. Without FLAG_ONE_SHOT it stays pending, so IsNotification stays
	 * true until cancelNotification.
	 */
	public void repeatNotification(int noti, String title, String text, String tiker, int basehour, int basemin, long interval) {
		if(IsNotification(noti) == false)
		{
			Intent intent = new Intent(this, GcmBroadcastReceiver.class);
			intent.putExtra("title", title);
			intent.putExtra("text", text);
			intent.putExtra("tiker", tiker);
			intent.putExtra("noti", noti);

			PendingIntent sender = PendingIntent.getBroadcast(this, noti, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar calendar = Calendar.getInstance();
			long now = calendar.getTimeInMillis();
			calendar.set(Calendar.HOUR_OF_DAY, basehour);
			calendar.set(Calendar.MINUTE, basemin);
			// The first time is the next basehour:basemin still ahead. At 9:50 with 9:10 it is
			// tomorrow's 9:10, and at 9:05 it is today's.
			if (calendar.getTimeInMillis() <= now)
			{
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}

			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, sender);
		}
	}

	public void cancelNotification(int noti)
	{
		Intent intent = new Intent(this, GcmBroadcastReceiver.class);
		// FLAG_UPDATE_CURRENT creates the PendingIntent if it is absent. Cancelling it, the
		// one-shot one of addNotification and their alarms makes IsNotification return false.
		PendingIntent sender = PendingIntent.getBroadcast(this, noti, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent once = PendingIntent.getBroadcast(this, noti, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);

		if (sender != null)
		{
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.cancel(sender);
			sender.cancel();
			if (once != null)
			{
				am.cancel(once);
				once.cancel();
			}
		}
	}

	private static final int RC_REQUEST = 10001;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with any other request code are dropped, not passed to super.
		if (requestCode == RC_REQUEST)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

/**
 * Opens the package installer for the file in arg0[0]. FLAG_ACTIVITY_NEW_TASK is required because
 * the context is not an activity. setContext must come before execute; any exception is logged
 * under "UpdateAPP".
 */
public class InstallApp  extends AsyncTask<String, Void, Void> {
	private Context context;
	public void setContext(Context contextf) { context = contextf; }
	@Override
	protected Void doInBackground(String... arg0) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(arg0[0])), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

		} catch (Exception e) {
			Log.e("UpdateAPP", "Update error! " + e.getMessage());
		}
		return null;
	}
}

}
