/*
 * Checks how a posted notification becomes a row on the lock screen. The setup creates
 * NotificationService and then shows the lock through KeyguardHelper, so the helper becomes the
 * service's listener. Each test then posts a StatusBarNotification straight to
 * onNotificationPosted and reads the row's title, text, time and icon back from the lock's list.
 * The order in showLock matters because the helper looks up the service only at the moment it
 * shows.
 */
package com.smart.mobile.lin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.smart.mobile.lin.blinds.keypad.locker.R;
import com.smart.mobile.lin.keyguard.KeyguardHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest
{
  private final Application app = RuntimeEnvironment.getApplication();
  private NotificationService service;
  private ViewGroup list;

  @Before
  public void showLock()
  {
    // Created first; a lock shown before the service exists would have nothing to register with.
    service = Robolectric.buildService(NotificationService.class).create().get();
    ShadowSettings.setCanDrawOverlays(true);
    // The helper is not kept; the window it adds is found through the window manager instead.
    new KeyguardHelper(app).setState(KeyguardHelper.STATE_LOCKED);
    shadowOf(Looper.getMainLooper()).idle();
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    // Index 0 is the lock, the only window this test adds.
    list = (ViewGroup) windows.getViews().get(0).findViewById(R.id.notification_list);
  }

  private View post(String packageName, String title, long when)
  {
    Notification notification = new Notification();
    notification.when = when;
    notification.extras.putString(Notification.EXTRA_TITLE, title);
    notification.extras.putCharSequence(Notification.EXTRA_TEXT, "Lunch at one?");
    // Id 7 is arbitrary; the post time equals the notification's own time here.
    service.onNotificationPosted(new StatusBarNotification(packageName, null, 7, null, 0, 0, notification,
        Process.myUserHandle(), null, when));
    // Each post appends one row, so the last child is the row just added.
    return list.getChildAt(list.getChildCount() - 1);
  }

  private static String text(View row, int id)
  {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void postedNotificationShowsAsARow()
  {
    // The time is set to 15:07 today; 24-hour format is the default, so the row shows 15:07.
    Calendar when = Calendar.getInstance();
    when.set(Calendar.HOUR_OF_DAY, 15);
    when.set(Calendar.MINUTE, 7);
    Drawable icon = new ColorDrawable(Color.RED);
    // The icon is registered for this package so that assertSame can check this exact drawable
    // reaches the row.
    shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), icon);
    View row = post(app.getPackageName(), "Anna", when.getTimeInMillis());
    assertEquals("Anna", text(row, R.id.notification_title));
    assertEquals("Lunch at one?", text(row, R.id.notification_text));
    assertEquals("15:07", text(row, R.id.notification_time));
    assertSame(icon, ((ImageView) row.findViewById(R.id.notification_icon)).getDrawable());
  }

  @Test
  public void untitledNotificationShowsTheAppLabel()
  {
    // With no title, the row falls back to the posting app's label, here this app's own name.
    assertEquals(app.getString(R.string.app_name), text(post(app.getPackageName(), null, 0), R.id.notification_title));
  }

  @Test
  public void unknownPackageGivesARowWithoutIconOrTitle()
  {
    // A package the package manager does not know gives an empty title and no icon, since neither
    // the label nor the icon can be looked up.
    View row = post("org.example.gone", null, 0);
    assertEquals("", text(row, R.id.notification_title));
    assertNull(((ImageView) row.findViewById(R.id.notification_icon)).getDrawable());
  }
}
