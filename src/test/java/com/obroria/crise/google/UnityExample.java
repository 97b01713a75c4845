/*
 * Starts MainActivity on a simulated device with Google Play services, then runs each call from
 * the calls system property in turn. Calls are split by semicolons and each call into a name and
 * arguments by bars; the method is picked by name and argument count alone. After each call it
 * waits for queued AsyncTask work and drains the main looper, then report prints what changed.
 */
package com.obroria.crise.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does Unity's part: starts MainActivity as Android does, on a device with Google Play services,
 * then calls its public methods by name, as AndroidJavaObject.Call does, and prints what each
 * returned, what went to Unity and what the player would now see.
 * Run: mvn test -Dtest=UnityExample -Dcalls='AlertDlg|Hello;SetToast|Saved|0'
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
  /**
   * Index of the first Unity message not yet printed; report moves it to the end of the log, so
   * each message is printed once.
   */
  private int sent;

  @Test
  public void run() throws Exception {
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("started MainActivity");
    report(activity);

    for (String call : System.getProperty("calls", "AlertDlg|Hello").split(";")) {
      // Limit -1 keeps trailing empty pieces: LogForUnity| gives LogForUnity and one empty
      // argument, where the plain split would give no argument.
      String[] parts = call.split("\\|", -1);
      Method method = find(parts[0], parts.length - 1);
      Class<?>[] types = method.getParameterTypes();
      Object[] args = new Object[types.length];
      for (int i = 0; i < args.length; i++) {
        String arg = parts[i + 1];
        // Only int and long parameters are parsed, and Integer.valueOf or Long.valueOf throw
        // NumberFormatException on bad text; every other parameter gets the text as a String.
        args[i] = types[i] == int.class ? Integer.valueOf(arg) : types[i] == long.class ? Long.valueOf(arg) : arg;
      }
      Object result = method.invoke(activity, args);
      CountDownLatch tasksDone = new CountDownLatch(1);
      // The serial executor starts this countdown only after the tasks queued before it finish, so
      // awaiting it waits for the call's background work.
      AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
      tasksDone.await();
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("\n" + parts[0] + Arrays.toString(args) + " returned " + result);
      report(activity);
    }
  }

  private static Method find(String name, int arity) {
    // With overloads of equal arity, whichever getMethods lists first wins, and that order is not
    // specified.
    for (Method method : MainActivity.class.getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == arity) return method;
    }
    throw new IllegalArgumentException("MainActivity has no public " + name + " with " + arity + " arguments");
  }

  private void report(MainActivity activity) {
    List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
    for (; sent < unity.size(); sent++) System.out.println("  to Unity: " + unity.get(sent).msg);

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Only the latest dialog is shown, and only while still open; buttons hidden for having no
    // label are left out.
    if (dialog != null && dialog.isShowing()) {
      StringBuilder buttons = new StringBuilder();
      for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
        if (dialog.getButton(which).isShown()) buttons.append(" [").append(dialog.getButton(which).getText()).append("]");
      }
      System.out.println("  dialog: \"" + shadowOf(dialog).getMessage() + "\"" + buttons);
    }
    if (ShadowToast.getLatestToast() != null) System.out.println("  latest toast: " + ShadowToast.getTextOfLatestToast());
    // getNextStartedActivity removes each intent it returns, so every started activity is printed
    // once, while alarms and notifications below are listed in full each time.
    for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
      System.out.println("  activity started: " + started.getAction() + " " + started.getData() + " " + started.getType());
    }
    for (ScheduledAlarm alarm : shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      System.out.println("  alarm: noti " + intent.getIntExtra("noti", 0) + " \"" + intent.getStringExtra("title") + "\" at "
          + new Date(alarm.getTriggerAtMs()) + (alarm.getIntervalMs() > 0 ? ", every " + alarm.getIntervalMs() + " ms" : ""));
    }
    NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    for (StatusBarNotification shown : notifications.getActiveNotifications()) {
      System.out.println("  notification " + shown.getId() + ": " + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }
  }
}
