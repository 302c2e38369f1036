/*
 * Runs one pass through the app's startup, lock and notification flow, then saves images of the
 * settings screen and the lock window. The order of steps matters. NotificationService must exist
 * before the lock shows, because the helper registers with it only at that moment. The main looper
 * is idled after each broadcast or post, so queued work has run before the next step.
 */
package com.smart.mobile.lin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.smart.mobile.lin.activity.MainActivity;
import com.smart.mobile.lin.blinds.keypad.locker.R;
import com.smart.mobile.lin.notification.NotificationService;
import com.smart.mobile.lin.service.KeyguardManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Starts the app in Robolectric, doing the host's part: the launcher opens MainActivity, Android
 * runs the service it starts and the notification listener, the overlay permission stands as
 * granted, and the screen turns off. Writes target/main.png (settings) and target/lock.png (lock).
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
  @Test
  public void start() throws IOException
  {
    Application app = RuntimeEnvironment.getApplication();
    // The permission is granted before anything locks, since LockController.lockNow may check it
    // and otherwise do nothing.
    ShadowSettings.setCanDrawOverlays(true);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Picks up the intent that MainActivity.onCreate started; Robolectric records that intent
    // instead of running the service.
    Intent started = shadowOf(main).getNextStartedService();
    // startCommand delivers the recorded intent after creation, as Android would.
    Robolectric.buildService(KeyguardManagerService.class, started).create().startCommand(0, 1);
    // Created before the screen goes off, so the lock can register as this service's listener when
    // it shows.
    NotificationService notifications = Robolectric.buildService(NotificationService.class).create().get();

    shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    // Idling delivers the queued screen-off broadcast, so the lock window is added by the time
    // this returns.
    shadowOf(Looper.getMainLooper()).idle();

    // Gives the app's own package an icon, so the notification row has one to show.
    shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.drawable.ic_launcher));
    Notification notification = new Notification();
    notification.when = System.currentTimeMillis();
    notification.extras.putString(Notification.EXTRA_TITLE, "Anna");
    notification.extras.putCharSequence(Notification.EXTRA_TEXT, "Lunch at one?");
    // Posted as the app's own package, so the icon registered above is found.
    notifications.onNotificationPosted(new StatusBarNotification(app.getPackageName(), null, 1, null, 0, 0,
        notification, Process.myUserHandle(), null, notification.when));
    shadowOf(Looper.getMainLooper()).idle();

    // The lock is a window-manager overlay rather than an activity, so it is read from the
    // shadow's list of added views; the last one added is the lock.
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    List<View> views = windows.getViews();
    write(main.getWindow().getDecorView(), "target/main.png");
    write(views.get(views.size() - 1), "target/lock.png");
  }

  private static void write(View view, String path) throws IOException
  {
    // The bitmap is sized from the view's laid-out size; a width or height of zero would make
    // createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(path))
    {
      // The quality value of 100 is ignored for PNG, which is lossless.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Wrote " + new File(path).getAbsolutePath());
  }
}
