/*
 * Drives KeyguardManagerService through all its inputs: start intents with extras, screen and
 * phone broadcasts, restarts with a null intent, a stop command and local binding. After each one,
 * it checks whether the service's KeyguardHelper has a lock window. Screen and call state are set
 * on the PowerManager and TelephonyManager shadows before the start or broadcast that should react
 * to them. The overlay permission is granted before every test, so a missing lock means the
 * service decided not to lock.
 */
package com.smart.mobile.lin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.smart.mobile.lin.activity.MainActivity;
import com.smart.mobile.lin.blinds.keypad.locker.R;
import com.smart.mobile.lin.keyguard.KeyguardHelper;
import com.smart.mobile.lin.lock.LockController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class KeyguardManagerServiceTest
{
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void grantOverlay()
  {
    // JUnit runs this before each test; without it, LockController.lockNow could refuse every
    // lock, and tests that expect a lock would fail for the wrong reason.
    ShadowSettings.setCanDrawOverlays(true);
  }

  private KeyguardManagerService start(Intent intent)
  {
    // Each call builds a new service instance and delivers the intent once, as a first start.
    return Robolectric.buildService(KeyguardManagerService.class, intent).create().startCommand(0, 1).get();
  }

  private Intent command(String extra)
  {
    // The extras are boolean flags, and only their presence with the value true is set here.
    return new Intent(app, KeyguardManagerService.class).putExtra(extra, true);
  }

  private void screenOn(boolean on)
  {
    // A non-interactive device stands for the screen being off.
    shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
  }

  private void callState(int state)
  {
    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
  }

  private void broadcast(String action)
  {
    app.sendBroadcast(new Intent(action));
    // Idling the main looper delivers the broadcast to the registered receivers before the asserts
    // run.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void setting(String key, boolean value)
  {
    // commit writes synchronously, so the stored value is in place before the broadcast that
    // follows.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
  }

  @Test
  public void lockCommandsLockAsAsked()
  {
    // The cases in order: a start lock while idle locks; during an off-hook call it does not; a
    // preview locks even mid-call; once idle again, extra_lock_cmd locks only after the screen is
    // off.
    assertTrue(start(command("extra_start_lock")).getHelper().isActive());
    callState(TelephonyManager.CALL_STATE_OFFHOOK);
    assertFalse(start(command("extra_start_lock")).getHelper().isActive());
    assertTrue(start(command("extra_start_preview")).getHelper().isActive());
    callState(TelephonyManager.CALL_STATE_IDLE);
    assertFalse(start(command("extra_lock_cmd")).getHelper().isActive());
    screenOn(false);
    assertTrue(start(command("extra_lock_cmd")).getHelper().isActive());
  }

  @Test
  public void screenOffLocksAndScreenOnLocksOnlyWhileEnabled()
  {
    // A plain start with no extras does not lock; only the screen-off broadcast that follows does.
    KeyguardHelper helper = start(new Intent(app, KeyguardManagerService.class)).getHelper();
    assertFalse(helper.isActive());
    broadcast(Intent.ACTION_SCREEN_OFF);
    assertTrue(helper.isActive());
    // Reset so each screen-on broadcast below starts from an unlocked helper.
    helper.reset();
    // With key_enable_lockscreen false, screen on leaves the helper unlocked; set back to true,
    // screen on locks.
    setting("key_enable_lockscreen", false);
    broadcast(Intent.ACTION_SCREEN_ON);
    assertFalse(helper.isActive());
    setting("key_enable_lockscreen", true);
    broadcast(Intent.ACTION_SCREEN_ON);
    assertTrue(helper.isActive());
  }

  @Test
  public void callRemovesTheLockAndItReturnsWhenTheCallEnds()
  {
    // The same helper is watched across the whole call, so the removal and the return are seen on
    // one instance.
    KeyguardHelper helper = start(command("extra_start_lock")).getHelper();
    callState(TelephonyManager.CALL_STATE_OFFHOOK);
    // The state is set first, so it already reads off-hook when the phone-state broadcast is
    // handled.
    broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    assertFalse(helper.isActive());
    callState(TelephonyManager.CALL_STATE_IDLE);
    broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    // The lock returns when the call ends, without any new start command.
    assertTrue(helper.isActive());
  }

  @Test
  public void restartWithNullIntentLocksOnlyWhileScreenOff()
  {
    // Created without a start; the null intents below are what Android delivers when it restarts a
    // service it had stopped.
    KeyguardManagerService service = Robolectric.buildService(KeyguardManagerService.class).create().get();
    service.onStartCommand(null, 0, 1);
    assertFalse(service.getHelper().isActive());
    screenOn(false);
    // The same null intent, now with the screen off, locks; start id 2 marks a second delivery.
    service.onStartCommand(null, 0, 2);
    assertTrue(service.getHelper().isActive());
  }

  @Test
  public void foregroundNotificationOpensMainActivityAndFollowsItsSetting()
  {
    // Foreground notifications posted by the service appear in the shadow NotificationManager
    // under their id.
    ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    KeyguardManagerService service = start(new Intent(app, KeyguardManagerService.class));
    // R.string.test serves as the id the service posts under.
    Notification notification = notifications.getNotification(R.string.test);
    assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Touch to open", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

    // cmd_stop arrives as the intent action, not as an extra, and removes the foreground
    // notification.
    service.onStartCommand(new Intent("cmd_stop"), 0, 2);
    assertNull(notifications.getNotification(R.string.test));

    // With the setting off, a fresh start posts no notification at all.
    setting("key_foreground_notification", false);
    start(new Intent(app, KeyguardManagerService.class));
    assertEquals(0, notifications.size());
  }

  @Test
  public void binderHandsBackTheServiceWhoseHelperLocksAndUnlocks()
  {
    KeyguardManagerService created = Robolectric.buildService(KeyguardManagerService.class).create().get();
    // onBind returns a LocalBinder whose getService gives back the same instance, so a bound
    // client can call notifyHelper directly.
    KeyguardManagerService service = ((KeyguardManagerService.LocalBinder) created.onBind(new Intent())).getService();
    assertSame(created, service);
    // Locked adds the window; unlocked removes it again.
    service.notifyHelper(KeyguardHelper.STATE_LOCKED);
    assertTrue(service.getHelper().isActive());
    service.notifyHelper(KeyguardHelper.STATE_UNLOCKED);
    assertFalse(service.getHelper().isActive());
  }

  @Test
  public void lockNeedsTheOverlayPermissionAndAddsOneWindow()
  {
    // The helper is driven through LockController directly, with no service involved.
    KeyguardHelper helper = new KeyguardHelper(app);
    ShadowSettings.setCanDrawOverlays(false);
    // modernApi true makes lockNow check the permission; with it refused, nothing is shown.
    LockController.lockNow(app, helper, true);
    assertFalse(helper.isActive());
    ShadowSettings.setCanDrawOverlays(true);
    LockController.lockNow(app, helper, true);
    // The second call hits the early return in KeyguardHelper.show, so the window manager still
    // holds one view.
    LockController.lockNow(app, helper, true);
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    assertEquals(1, windows.getViews().size());
  }
}
