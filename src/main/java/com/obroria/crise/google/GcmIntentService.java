/*
 * Turns intents from GcmBroadcastReceiver into status-bar notifications. Intents of GCM's message
 * type are shown under id 1. Any other intent with extras, such as the alarms MainActivity
 * schedules, is shown under its "noti" extra, but only when MainActivity is not the top activity
 * of the front task. onHandleIntent runs on the IntentService worker thread: it sets notiNum, and
 * sendNotification copies that id into a message for the main-thread handler, which builds the
 * notification. completeWakefulIntent is called whether or not a notification was sent.
 */
package com.obroria.crise.google;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Iterator;
import java.util.List;

public class GcmIntentService extends IntentService{

  /**
   * Id for every GCM push, so a new push replaces one still showing.
   */
  public static final int NOTIFICATION_ID = 1;
  public static final String TAG = GcmIntentService.class.getSimpleName();
    
  /**
   * Set on the worker thread just before sendNotification reads it into arg1.
   */
  int notiNum;

  /**
   * IntentService needs a no-argument constructor; TAG becomes the worker thread's name.
   */
  public GcmIntentService() 
	{
	  super(TAG);
	}
  
  @Override
  protected void onHandleIntent(Intent intent) 
  {
	Bundle extras = intent.getExtras();
		
	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	String messageType = gcm.getMessageType(intent);
    // An intent with no extras shows nothing but is still completed.
    if (!extras.isEmpty())
	{
	  // Any other result, including null for intents that did not come from GCM, takes the else
	  // branch.
	  if (messageType!=null && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
	  {
		 notiNum = NOTIFICATION_ID;
		 sendNotification(intent);
	  }
	  else 
	  {
        // Scheduled local notification: only show it when the game is not in the foreground
        boolean isRuning = false;
        ActivityManager  activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> info;

        // Gives at most the front task, and its top activity is compared with the package name
        // plus ".MainActivity", e.g. "com.obroria.crise.google.MainActivity".
        info = activityManager.getRunningTasks(1); 
        Iterator<RunningTaskInfo> iterator = info.iterator();
        while (iterator.hasNext()) 
		{
          RunningTaskInfo runningTaskInfo = iterator.next();
          if ( runningTaskInfo.topActivity.getClassName().equals(getPackageName()+".MainActivity") )
		    isRuning = true;
        }
			
		if (!isRuning) 
		{			
		  // Written by MainActivity's scheduling methods; getInt gives 0 when it is absent.
		  notiNum = extras.getInt("noti");
		  sendNotification(intent);
	    }
	  }
	}
	GcmBroadcastReceiver.completeWakefulIntent(intent);
  }
  
  /**
   * The handler is created with the service on the main thread, so notifications are built there
   * and not on the worker thread. The id travels with the message as arg1, so each intent keeps
   * its own id even when several are handled before the main thread runs.
   */
  Handler handler = new Handler() 
  {
	  public void handleMessage(Message msg) 
	  {
		  switch (msg.what) 
		  {
		  case 0:      
			  Context context = getApplicationContext();
			  NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			  // Tapping opens MainActivity. Request code 0 with no flags means all notifications
			  // share this PendingIntent.
			  PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
			  Intent it = (Intent) msg.obj;
			  // Looked up by name at run time; getIdentifier returns 0 if there is no such
			  // drawable.
			  int iconId = getResources().getIdentifier("app_icon","drawable",getPackageName());
			  Notification notification = new NotificationCompat.Builder(context).
			       setContentTitle( it.getStringExtra( "title" ) ).
			       setContentText( it.getStringExtra( "text" ) ).
			       setSmallIcon( iconId ).
			       setTicker( it.getStringExtra("tiker") ).
			       setAutoCancel(true).
			       setContentIntent(contentIntent).
			       setDefaults( Notification.DEFAULT_SOUND).
			       setVibrate(new long [] {100, 500, 100, 500 }).
			       build();
				mNotificationManager.notify(msg.arg1, notification);
		  }
	  }};    
	  
  /**
   * Reads notiNum at call time, so the id is fixed before the handler runs.
   */
  private void sendNotification(Intent it) 
  {
	 Message msg  = handler .obtainMessage(0);
	 msg.obj = it;
	 msg.arg1 = notiNum;
	 handler.sendMessage( msg );
  }
}
