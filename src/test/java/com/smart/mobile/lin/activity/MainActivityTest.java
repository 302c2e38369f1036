/*
 * Checks what the settings screen makes the lock service do: a test clicks preferences, then runs
 * the intent the activity started through a real service instance. Robolectric records started
 * services instead of running them, so each test takes the next recorded intent and feeds it to a
 * service it builds itself. The 12-hour test also checks that the clock and notification times
 * follow that same setting.
 */
package com.smart.mobile.lin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.smart.mobile.lin.blinds.keypad.locker.R;
import com.smart.mobile.lin.keyguard.KeyguardHelper;
import com.smart.mobile.lin.notification.NotificationService;
import com.smart.mobile.lin.service.KeyguardManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  /**
   * Built and taken through its lifecycle once per test, since JUnit makes a new instance for each
   * test method; onCreate has already recorded one service start.
   */
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  private void click(String key)
  {
    // Goes through the same path as a tap, so a checkbox toggles its stored value and
    // MainActivity.onPreferenceTreeClick sees the preview key.
    activity.findPreference(key).performClick(activity.getPreferenceScreen());
  }

  /** Runs the service as Android would for the intent that the activity started last. */
  private KeyguardManagerService runStartedService()
  {
    // Granted here so any lock the command asks for can actually show.
    ShadowSettings.setCanDrawOverlays(true);
    // getNextStartedService removes and returns the oldest recorded start, so recorded intents
    // come out in order.
    Intent started = shadowOf(activity).getNextStartedService();
    assertEquals(KeyguardManagerService.class.getName(), started.getComponent().getClassName());
    return Robolectric.buildService(KeyguardManagerService.class, started).create().startCommand(0, 1).get();
  }

  @Test
  public void openingStartsTheServiceWithoutLocking()
  {
    assertFalse(runStartedService().getHelper().isActive());
  }

  @Test
  public void previewShowsTheLock()
  {
    // Drops the start recorded by onCreate, so the next recorded intent is the preview one.
    shadowOf(activity).clearStartedServices();
    click("key_preview");
    assertTrue(runStartedService().getHelper().isActive());
  }

  @Test
  public void turning24HoursOffShowsClockAndNotificationTimesAsHmm()
  {
    // Created before the lock shows, so the helper can register as its listener.
    NotificationService notifications = Robolectric.buildService(NotificationService.class).create().get();
    // The setting defaults to true, so one click turns 24-hour times off; the service then runs
    // the intent onCreate recorded.
    click("key_24_hours_format");
    runStartedService().notifyHelper(KeyguardHelper.STATE_LOCKED);
    shadowOf(Looper.getMainLooper()).idle();
    ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
    View lock = windows.getViews().get(windows.getViews().size() - 1);

    String time = ((TextView) lock.findViewById(R.id.clock_time)).getText().toString();
    // Expects a 12-hour clock without a leading zero, for example 9:05 or 12:30.
    assertTrue(time, time.matches("(1[0-2]|[1-9]):[0-5]\\d"));
    // The AM/PM marker shows only in 12-hour mode; LockViewTest expects it hidden in 24-hour mode.
    assertEquals(View.VISIBLE, lock.findViewById(R.id.clock_am).getVisibility());

    Notification notification = new Notification();
    Calendar when = Calendar.getInstance();
    // A notification stamped at 15:07 must show as 3:07 once 24-hour format is off; its post time
    // is 0, so the row's time comes from notification.when.
    when.set(Calendar.HOUR_OF_DAY, 15);
    when.set(Calendar.MINUTE, 7);
    notification.when = when.getTimeInMillis();
    notifications.onNotificationPosted(new StatusBarNotification(activity.getPackageName(), null, 1, null, 0, 0,
        notification, Process.myUserHandle(), null, 0));
    // The first row, since this is the only notification posted.
    ViewGroup row = (ViewGroup) ((ViewGroup) lock.findViewById(R.id.notification_list)).getChildAt(0);
    assertEquals("3:07", ((TextView) row.findViewById(R.id.notification_time)).getText().toString());
  }
}
