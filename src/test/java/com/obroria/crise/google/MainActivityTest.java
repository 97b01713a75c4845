/*
 * Drives MainActivity and GcmIntentService under Robolectric, with stubbed Google Play services
 * and a stubbed Unity player, and asserts on what the shadows record. Unity messages are read back
 * from the log lines of the UnityPlayer stub, and dialogs, toasts, alarms and notifications from
 * their shadows. Each test builds its activity through start() and calls idle() after any step
 * whose effect goes through the main looper. Several asserts count on start() sending exactly two
 * Unity messages first.
 */
package com.obroria.crise.google;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Robolectric gives each test a new application, so preferences, granted permissions and shadow
   * records never carry over between tests.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  private MainActivity start() {
    // setup() takes the activity through create, start, resume and visible, so its startup work,
    // such as the Unity messages and the storage dialog, is done when this returns.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static void idle() {
    // Runs every task queued on the main looper; without it, work the code under test posts there
    // has not happened yet when the asserts run.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What went to Unity, as "object.method: message". */
  private static List<String> unity() {
    List<String> sent = new ArrayList<>();
    // The UnityPlayer stub logs each message under this tag, so the list keeps send order across
    // every activity started in the test.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) sent.add(item.msg);
    return sent;
  }

  private static String lastToUnity() {
    List<String> sent = unity();
    return sent.get(sent.size() - 1);
  }

  private static void click(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    idle();
  }

  private void installPlayServices() {
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    // The GoogleApiAvailability stub looks only for this package name, so after this call it
    // reports SUCCESS instead of SERVICE_MISSING.
    shadowOf(app.getPackageManager()).installPackage(gms);
  }

  private SharedPreferences gcmPreferences() {
    // The tests expect MainActivity to keep its GCM token and app version in the private
    // preferences named MainActivity.
    return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
  }

  private AlarmManager alarms() {
    return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  }

  private NotificationManager notifications() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static CharSequence title(Notification notification) {
    return notification.extras.getCharSequence(Notification.EXTRA_TITLE);
  }

  /** GcmIntentService as Android creates it; each notification follows on idle(). */
  private static GcmIntentService service() {
    return Robolectric.buildService(GcmIntentService.class).create().get();
  }

  private static Intent alarmIntent(int noti, String title) {
    // Carries the same extras, under the same keys, that
    // dueAlarmReachesTheServiceAndShowsItsNotification reads from a real alarm intent.
    return new Intent().putExtra("noti", noti).putExtra("title", title).putExtra("text", "Text").putExtra("tiker", "Tick");
  }

  @Test
  public void startSendsDeviceToUnityAndExplainsStorage() {
    // Storage is not granted by default, and with the rationale flag on, the activity is expected
    // to explain before it asks.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
    MainActivity activity = start();

    // Exactly two startup messages, the model first and then ANDROID_ID; other tests skip or count
    // these two.
    assertEquals(List.of("NetworkObject.SetDeviceModel: " + Build.MODEL,
        "NetworkObject.SetDeviceID: " + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID)), unity());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("해당권한은 게임 이용에 반드시 필요한 권한입니다.", shadowOf(dialog).getMessage());
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    // The request comes only after the positive button is clicked, and it asks for both storage
    // permissions under request code 100.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(100, request.requestCode);
    assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
  }

  @Test
  public void startWithStorageGrantedShowsNoDialog() {
    shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
    start();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void messagesGoToNetworkObject() {
    MainActivity activity = start();
    activity.SendMessageForUnity("SetScore", "42");
    activity.LogForUnity("hello");
    // subList(2, 4) skips the two startup messages; SendMessageForUnity targets NetworkObject with
    // the given method, while LogForUnity always uses LogFromJava.
    assertEquals(List.of("NetworkObject.SetScore: 42", "NetworkObject.LogFromJava: hello"), unity().subList(2, 4));
  }

  @Test
  public void installOpensThePackageInstallerFromItsTask() throws Exception {
    start().Install("/sdcard/game.apk");
    CountDownLatch done = new CountDownLatch(1);
    // Install is expected to queue its work on the default serial AsyncTask executor, which starts
    // a task only after the one before it ends, so once this countdown runs the install task is
    // done.
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    done.await();

    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.fromFile(new File("/sdcard/game.apk")), intent.getData());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
  }

  @Test
  public void updateAppOpensTheAddress() {
    MainActivity activity = start();
    activity.UpdateApp("market://details?id=com.obroria.crise.google");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("market://details?id=com.obroria.crise.google"), intent.getData());
  }

  @Test
  public void phoneNumberOrTheErrorText() {
    MainActivity activity = start();
    ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    telephony.setLine1Number("01012345678");
    assertEquals("01012345678", activity.GetPhoneNumber());
    // Without the phone-state permission the shadow throws SecurityException, and GetPhoneNumber
    // must return its text, here just the class name, instead of throwing.
    telephony.setReadPhoneStatePermission(false);
    assertEquals("java.lang.SecurityException", activity.GetPhoneNumber());
  }

  @Test
  public void alertDialogHasOk() {
    start().AlertDlg("Hello");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Hello", shadowOf(dialog).getMessage());
    assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    // AlertDialog hides a button that was given no label, so GONE here means AlertDlg sets only
    // the positive one.
    assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
  }

  @Test
  public void eachOpenDialogRepliesToItsOwnCall() {
    MainActivity activity = start();
    // Both dialogs stay open together; each must answer with the object and method of its own
    // call, whichever is clicked first.
    activity.FlexibleAlertDlg("Buy?", "Shop", "OnBuy", "Yes,No");
    AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
    activity.FlexibleAlertDlg("Go?", "Quest", "OnGo", "OK");
    AlertDialog go = ShadowAlertDialog.getLatestAlertDialog();

    // Labels map in order to positive, negative and neutral, and the reply is the label's index:
    // with Yes,No the No label is on negative, so clicking it sends 1.
    click(buy, DialogInterface.BUTTON_NEGATIVE);
    assertEquals("Shop.OnBuy: 1", lastToUnity());
    click(go, DialogInterface.BUTTON_POSITIVE);
    assertEquals("Quest.OnGo: 0", lastToUnity());
  }

  @Test
  public void threeLabelsGiveAThirdButtonAndFourGiveNone() {
    MainActivity activity = start();
    activity.FlexibleAlertDlg("Pick", "Shop", "OnPick", "A,B,C");
    AlertDialog three = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("B", three.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    click(three, DialogInterface.BUTTON_NEUTRAL);
    assertEquals("Shop.OnPick: 2", lastToUnity());

    activity.FlexibleAlertDlg("Pick", "Shop", "OnPick", "A,B,C,D");
    AlertDialog four = ShadowAlertDialog.getLatestAlertDialog();
    // With four labels the test checks only that positive and neutral are hidden.
    assertEquals(View.GONE, four.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    assertEquals(View.GONE, four.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
  }

  @Test
  public void toastIsShortForZeroAndLongOtherwise() {
    MainActivity activity = start();
    activity.SetToast("Saved", 0);
    // idle() lets a toast posted to the main looper appear before it is read.
    idle();
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    activity.SetToast("Saved", 5);
    idle();
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
  }

  @Test
  public void copyPutsTextOnTheClipboard() {
    start().CopyToClipBoard("abc");
    idle();
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText());
    assertEquals("클립보드에 복사 되었습니다.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void notificationSetupRegistersOnceForThisVersion() {
    installPlayServices();
    MainActivity activity = start();
    // A notification posted beforehand, id 9, must be gone after NotificationSetup, which is
    // expected to clear all of them.
    notifications().notify(9, new Notification());
    activity.NotificationSetup();

    assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    // The registration token is read back from preferences and must also sit in the regid field.
    String token = gcmPreferences().getString(MainActivity.PROPERTY_REG_ID, "");
    assertFalse(token.isEmpty());
    assertEquals(token, activity.regid);
    // The app version is expected to be stored alongside the token, 1 in this test.
    assertEquals(1, gcmPreferences().getInt("appVersion", 0));
    // The last Unity message is LogFromJava with an empty text.
    assertEquals("NetworkObject.LogFromJava: ", lastToUnity());

    int sent = unity().size();
    // The stub InstanceID makes a new random token on every call, so an equal token means no
    // second registration, and sent + 2 allows only the two startup messages.
    MainActivity again = start();
    again.NotificationSetup();
    assertEquals(token, again.regid);
    assertEquals(sent + 2, unity().size());
  }

  @Test
  public void notificationSetupWithoutPlayServicesShowsTheirErrorAndStoresNothing() {
    MainActivity activity = start();
    activity.NotificationSetup();
    assertEquals("Google Play services is missing.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    assertFalse(gcmPreferences().contains(MainActivity.PROPERTY_REG_ID));
    // regid is expected to be the empty string, not null, when registration is skipped.
    assertEquals("", activity.regid);
  }

  @Test
  public void addKeepsAPendingAlarmUntilCancelled() {
    MainActivity activity = start();
    assertFalse(activity.IsNotification(7));
    long before = System.currentTimeMillis();
    // Same id 7 twice: only the first add may schedule, so one alarm at about now + 60000 ms
    // titled Title, and the 120000 ms one is dropped.
    activity.addNotification(7, "Title", "Text", "Tick", 60000);
    activity.addNotification(7, "Other", "Text", "Tick", 120000);

    assertTrue(activity.IsNotification(7));
    List<ScheduledAlarm> scheduled = shadowOf(alarms()).getScheduledAlarms();
    assertEquals(1, scheduled.size());
    // The 1000 ms delta absorbs the time between reading before and scheduling.
    assertEquals(before + 60000, scheduled.get(0).getTriggerAtMs(), 1000);
    assertEquals("Title", shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("title"));

    // Cancelling must both clear IsNotification and remove the scheduled alarm.
    activity.cancelNotification(7);
    assertFalse(activity.IsNotification(7));
    assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

    activity.addNotification(7, "Again", "Text", "Tick", 60000);
    // Once the alarm has fired, id 7 must count as free, so the next add schedules Later.
    shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
    assertFalse(activity.IsNotification(7));
    activity.addNotification(7, "Later", "Text", "Tick", 60000);
    assertEquals("Later", shadowOf(shadowOf(alarms()).peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("title"));
  }

  @Test
  public void repeatStartsAtTheNextBaseTime() {
    MainActivity activity = start();
    long now = System.currentTimeMillis();
    // One base time a minute ago and one two minutes ahead: at 10:00, 9:59 must roll over to
    // tomorrow while 10:02 stays today.
    Calendar earlier = Calendar.getInstance();
    earlier.add(Calendar.MINUTE, -1);
    Calendar later = Calendar.getInstance();
    later.add(Calendar.MINUTE, 2);
    activity.repeatNotification(1, "Daily", "Text", "Tick", earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE), AlarmManager.INTERVAL_DAY);
    activity.repeatNotification(2, "Daily", "Text", "Tick", later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), AlarmManager.INTERVAL_DAY);

    List<ScheduledAlarm> scheduled = new ArrayList<>(shadowOf(alarms()).getScheduledAlarms());
    // ScheduledAlarm sorts by trigger time, so the later-today alarm comes first and the
    // rolled-over one second.
    Collections.sort(scheduled);
    assertNextOccurrence(now, later, scheduled.get(0));
    assertNextOccurrence(now, earlier, scheduled.get(1));
  }

  private static void assertNextOccurrence(long now, Calendar base, ScheduledAlarm alarm) {
    // Checks hour and minute only, leaving seconds free; the trigger must lie in (now, now + one
    // day] and repeat daily.
    Calendar first = Calendar.getInstance();
    first.setTimeInMillis(alarm.getTriggerAtMs());
    assertEquals(base.get(Calendar.HOUR_OF_DAY), first.get(Calendar.HOUR_OF_DAY));
    assertEquals(base.get(Calendar.MINUTE), first.get(Calendar.MINUTE));
    assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
    assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
  }

  @Test
  public void dueAlarmReachesTheServiceAndShowsItsNotification() {
    start().addNotification(7, "Title", "Text", "Tick", 60000);
    // Firing sends the alarm's broadcast, and the receiver starts GcmIntentService with the same
    // extras, which the application shadow records.
    shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
    idle();

    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(new ComponentName(app, GcmIntentService.class), started.getComponent());
    assertEquals(7, started.getIntExtra("noti", 0));
    assertEquals("Tick", started.getStringExtra("tiker"));
    // The service is run by hand on the recorded intent; the notification id comes from the noti
    // extra, 7.
    service().onHandleIntent(started);
    idle();
    Notification shown = shadowOf(notifications()).getNotification(7);
    assertEquals("Title", title(shown));
    assertEquals("Text", shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    // The icon is the drawable named app_icon; getIdentifier returns 0 when no such resource
    // exists, hence the second check.
    assertEquals(app.getResources().getIdentifier("app_icon", "drawable", "com.obroria.crise.google"), shown.icon);
    assertNotEquals(0, shown.icon);
  }

  @Test
  public void noLocalNotificationWhileTheGameIsOnTop() {
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName(app, MainActivity.class);
    // A running task whose top activity is MainActivity stands for the game being in front, so the
    // alarm intent must post nothing.
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    service().onHandleIntent(alarmIntent(7, "Title"));
    idle();
    assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
  }

  @Test
  public void pushShowsNotificationOne() {
    // A push arrives as the GCM RECEIVE broadcast with no noti extra, must reach the service with
    // its action kept, and is expected to show as id 1.
    app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("title", "News").putExtra("text", "Text").putExtra("tiker", "Tick"));
    idle();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals("com.google.android.c2dm.intent.RECEIVE", started.getAction());
    service().onHandleIntent(started);
    idle();
    assertEquals("News", title(shadowOf(notifications()).getNotification(1)));
  }

  @Test
  public void twoAlarmsHandledTogetherKeepTheirIds() {
    GcmIntentService service = service();
    // Both intents are handled before idle(), so each notification must keep its own id and title
    // rather than the last one's.
    service.onHandleIntent(alarmIntent(3, "Three"));
    service.onHandleIntent(alarmIntent(4, "Four"));
    idle();
    assertEquals("Three", title(shadowOf(notifications()).getNotification(3)));
    assertEquals("Four", title(shadowOf(notifications()).getNotification(4)));
  }
}
