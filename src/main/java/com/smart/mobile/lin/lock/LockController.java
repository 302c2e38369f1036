/*
 * Gates the lock window. A normal lock waits until the phone is idle, while a preview ignores the
 * call state. When modernApi is true, the draw-over-apps permission must be granted first.
 */
package com.smart.mobile.lin.lock;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.smart.mobile.lin.keyguard.KeyguardHelper;

/**
 * Decides when the lock may show.
 */
public class LockController
{
  /**
   * Locks while the phone is idle, or at once for a preview.
   */
  public void lock(TelephonyManager telephonyManager, boolean preview, Context context, KeyguardHelper helper, boolean modernApi)
  {
    // For example, a lock during an off-hook call does nothing, while a preview during the same
    // call still shows.
    if (preview || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
      lockNow(context, helper, modernApi);
  }

  /**
   * Shows the lock. From API 23 the lock window needs the permission to draw over other apps.
   */
  public static void lockNow(Context context, KeyguardHelper helper, boolean modernApi)
  {
    // With modernApi false the permission is never queried; without the permission the call does
    // nothing and reports nothing.
    if (!modernApi || Settings.canDrawOverlays(context))
      helper.setState(KeyguardHelper.STATE_LOCKED);
  }
}
