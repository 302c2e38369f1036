/*
 * Keeps the lock screen enforced from a long-running service. onCreate registers a receiver for
 * screen on/off and phone-state broadcasts, and that receiver locks the device through
 * LockController on screen events. When a call that interrupted an active keyguard ends, the
 * receiver locks the device again. Start intents can request an immediate lock, a preview lock, or
 * a lock when the screen is off, and they can also start or stop a foreground notification. The
 * foregroundActive flag keeps that notification from being posted twice. A static instance and
 * LocalBinder give other components direct access to the running service.
 */
package com.smart.mobile.lin.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.edmodo.cropper.R;
import com.smart.mobile.lin.activity.MainActivity;
import com.smart.mobile.lin.lock.LockController;
import com.smart.mobile.lin.keyguard.KeyguardHelper;
import com.smart.mobile.lin.util.Preferences;
import com.smart.mobile.lin.util.SettingsUtil;

import java.util.ArrayList;

public class KeyguardManagerService extends Service
{
  private KeyguardHelper helper;
  private TelephonyManager telephonyManager;
  private NotificationManager notificationManager;
  private PowerManager powerManager;
  private ScreenStateReceiver screenReceiver;
  private static final int lockDelay = (Integer.valueOf(Build.VERSION.SDK).intValue() < 18) ? 10000 : 5000;
  /**
   * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that window.
   */
  private static KeyguardManagerService instance = null;
  AlarmManager alarmManager = null;

  /**
   * True below API 18; it forces the foreground notification on regardless of the user setting.
   */
  private boolean legacyNotify;
  /**
   * True on API 23 and above; it is passed to every lock call.
   */
  private boolean modernApi;
  /**
   * Set when a call interrupts an active keyguard, so that the end of the call locks the device
   * again.
   */
  private boolean wasInCall;
  
  public KeyguardManagerService()
  {
    new Handler();
    this.lockController = new LockController();
    this.names = new ArrayList<String>();
    this.foregroundActive = false;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new LocalBinder();
  }

  public static KeyguardManagerService getInstance()
  {
    return instance;
  }

  /**
   * These fields are declared after the constructor but are still assigned by it before onCreate
   * runs.
   */
  private LockController lockController;
  private ArrayList<String> names;
  private boolean foregroundActive;


  /**
   * Handles lock commands and the foreground notification.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent is null when the system recreates this sticky service after killing it.
    if (intent != null)
    {
      // Either extra locks immediately; the presence of extra_start_preview alone selects preview
      // mode.
      if ((intent.hasExtra("extra_start_lock")) || (intent.hasExtra("extra_start_preview")))
      {
        //start locker, in preview mode when requested
        this.lockController.lock(this.telephonyManager, intent.hasExtra("extra_start_preview"), this, this.helper, this.modernApi);
      }
      else if ((intent.hasExtra("extra_lock_cmd")) && (!this.powerManager.isScreenOn()))
      {
        // extra_lock_cmd locks only while the screen is off, so a lock command sent while the user
        // is on the screen does nothing.
        this.lockController.lock(this.telephonyManager, false, this, this.helper, this.modernApi);
      }
    }

    //create foreground notification
    startForegroundNotification();
    if (intent != null)
    {
      String action = intent.getAction();
      if (action != null)
      {
        if ("cmd_start".equals(action))
          startForegroundNotification();
        else if ("cmd_stop".equals(action))
          stopForegroundNotification();
      }
    }
    else if (Preferences.getBoolean(this, "key_enable_lockscreen", true))
    {
      if ((intent != null) || (this.powerManager.isScreenOn()) || (this.telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)) {
      }else
    	//lock device when restarted without an intent
    	LockController.lockNow(this, this.helper, this.modernApi);
    }
    // START_STICKY makes the system recreate the service after it is killed and deliver a null
    // intent, which leads to the restart branch above.
    return START_STICKY;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    instance = this;
    this.telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
    getSystemService(Context.ACTIVITY_SERVICE);
    this.powerManager = ((PowerManager)getSystemService(Context.POWER_SERVICE));
    this.helper = new KeyguardHelper(this);
    this.screenReceiver = new ScreenStateReceiver();
    IntentFilter filter = new IntentFilter();
    // SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime, which is why this
    // receiver is registered here rather than in the manifest.
    filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    filter.addAction("android.intent.action.SCREEN_ON");
    filter.addAction("android.intent.action.SCREEN_OFF");
    filter.addAction("android.intent.action.PHONE_STATE");
    registerReceiver(this.screenReceiver, filter);
    this.legacyNotify = ((Integer.valueOf(Build.VERSION.SDK).intValue() < 18));
    this.modernApi = Integer.valueOf(Build.VERSION.SDK).intValue() >= 23;
    // The NotificationManager is fetched only when a foreground notification can be shown;
    // otherwise it stays null and the start and stop methods skip notification work.
    if ((this.legacyNotify) || (SettingsUtil.isForegroundNotificationEnabled(this)))
    {
      this.notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    instance = null;
    try
    {
      this.foregroundActive = false;
      stopForegroundNotification();
      unregisterReceiver(this.screenReceiver);
      Preferences.getBoolean(this, "key_enable_lockscreen", true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void startForegroundNotification()
  {
    try
    {
      // Returns early when the lock screen is disabled, when the notification is already up, or
      // when, on API 18 and above, the user has turned the foreground notification off.
      if ((!Preferences.getBoolean(this, "key_enable_lockscreen", true)) || (this.foregroundActive) || ((!this.legacyNotify) && (!SettingsUtil.isForegroundNotificationEnabled(this))))
        return;
      if (this.notificationManager != null)
      {
        Notification notification;
        // On API 18 and above the notification has a title and text, and tapping it opens
        // MainActivity; older versions get an empty minimum-priority notification.
        if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 18)
        {
          notification = new NotificationCompat.Builder(this)
          .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
          .setSmallIcon(com.smart.mobile.lin.blinds.keypad.locker.R.drawable.ic_launcher)
          .setWhen(System.currentTimeMillis())
          .setAutoCancel(false)
          .setContentTitle(getResources().getString(R.string.app_name))
          .setContentText("Touch to open")
          .setPriority(NotificationCompat.PRIORITY_MIN)
          .build();
          notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
        }
        else
        {
          notification = new NotificationCompat.Builder(this).setPriority(NotificationCompat.PRIORITY_MIN).build();
        }
        // The same resource id serves as the notification id for startForeground, notify and
        // cancel, so all three must keep using it.
        startForeground(com.smart.mobile.lin.blinds.keypad.locker.R.string.test, notification);
        this.notificationManager.notify(com.smart.mobile.lin.blinds.keypad.locker.R.string.test, notification);
      }
      // The flag is set even when no NotificationManager exists, so later start calls return
      // early.
      this.foregroundActive = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void stopForegroundNotification()
  {
    try
    {
      // The finally block clears foregroundActive on every path, including the early returns and
      // the caught exception.
      if (this.foregroundActive)
      {
        if (this.notificationManager == null)
        	return;
        stopForeground(true);
        this.notificationManager.cancel(com.smart.mobile.lin.blinds.keypad.locker.R.string.test);
        return;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    finally
    {
      this.foregroundActive = false;
    }
  }

  public final void clearNames()
  {
    this.names.clear();
  }

  public final KeyguardHelper getHelper()
  {
    return this.helper;
  }

  /**
   * The helper is created in onCreate, so a call before that is ignored.
   */
  public final void notifyHelper(int state)
  {
    if (this.helper != null)
      this.helper.setState(state);
  }

  /**
   * Reads the service's private fields through the stored outer reference, and locks the device on
   * both screen-on and screen-off broadcasts.
   */
  final class ScreenStateReceiver extends BroadcastReceiver
  {
    private KeyguardManagerService service;

    private ScreenStateReceiver() {
      this.service = KeyguardManagerService.this;
    }

    public final void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("android.intent.action.SCREEN_ON".equals(action)) {
        if (Preferences.getBoolean(context, "key_enable_lockscreen", true))
        {
          this.service.lockController.lock(this.service.telephonyManager, false, context, this.service.helper, this.service.modernApi);
        }
      }
      else if ("android.intent.action.PHONE_STATE".equals(action)) {
        // When the phone returns to idle, the device is locked again only if a call had
        // interrupted the keyguard; a ringing or active call while the keyguard is showing resets
        // it and sets wasInCall.
        if (this.service.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
          if (this.service.wasInCall)
          {
        	this.service.wasInCall = false;
            LockController.lockNow(this.service, this.service.helper, this.service.modernApi);
          }
        }
        else if (this.service.helper.isActive())
        {
          this.service.helper.reset();
          this.service.wasInCall = true;
        }
      }
      else if ("android.intent.action.SCREEN_OFF".equals(action)) {
        this.service.lockController.lock(this.service.telephonyManager, false, context, this.service.helper, this.service.modernApi);
      }
      else {
        if (!"android.intent.action.USER_PRESENT".equals(action))
          return;
      }
    }
  }

  /**
   * Lets a client bound in the same process call getService and use the running service object
   * directly.
   */
  public final class LocalBinder extends Binder
  {
    private KeyguardManagerService service;

    public LocalBinder()
    {
      this.service = KeyguardManagerService.this;
    }

    public final KeyguardManagerService getService() {
      return this.service;
    }
  }
}
