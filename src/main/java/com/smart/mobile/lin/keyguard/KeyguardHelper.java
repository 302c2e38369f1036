/*
 * Puts a full-screen overlay window above other apps while locked and removes it on unlock.
 * setState sends the call to show or reset. show inflates the lock layout, becomes the view's
 * swipe listener, adds the window and registers with NotificationService; reset removes the window
 * and clears that registration. A swipe calls back into setState, so unlocking needs no outside
 * caller. lockView is the only state that decides anything: non-null means the window is attached,
 * and both show and reset return early in the wrong state.
 */
package com.smart.mobile.lin.keyguard;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.smart.mobile.lin.blinds.keypad.locker.R;
import com.smart.mobile.lin.notification.NotificationListener;
import com.smart.mobile.lin.notification.NotificationRecord;
import com.smart.mobile.lin.notification.NotificationService;
import com.smart.mobile.lin.ui.BagroudView;

/**
 * Owns the lock window: shows it over other apps when locked, removes it when unlocked. While it
 * shows, it lists the notifications that NotificationService posts.
 */
public class KeyguardHelper implements BagroudView.OnSwipeListener, NotificationListener
{
  /**
   * Values for setState; any value other than STATE_LOCKED unlocks.
   */
  public static final int STATE_UNLOCKED = 0;
  public static final int STATE_LOCKED = 1;

  private final Context context;
  private final WindowManager windowManager;
  /**
   * Non-null exactly while the window is added; isActive reads it.
   */
  private View lockView;
  /**
   * Replaced on each show by the list inside the newly inflated layout.
   */
  private ViewGroup notificationList;

  public KeyguardHelper(Context context)
  {
    this.context = context;
    this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
  }

  public void setState(int state)
  {
    if (state == STATE_LOCKED)
      show();
    else
      reset();
  }

  public boolean isActive()
  {
    return lockView != null;
  }

  /**
   * Removes the lock window, if it shows.
   */
  public void reset()
  {
    if (lockView == null)
      return;
    windowManager.removeView(lockView);
    lockView = null;
    // Clearing the listener stops later notifications from adding rows to a layout that is no
    // longer on screen.
    listenToNotifications(null);
  }

  /**
   * Adds a fresh lock layout as a full-screen overlay; BagroudView drops its background once
   * detached, so a layout is not shown twice.
   */
  private void show()
  {
    // This guard keeps a second lock request from stacking a second window; a test expects one
    // view after two locks.
    if (lockView != null)
      return;
    BagroudView view = (BagroudView) LayoutInflater.from(context).inflate(R.layout.lock, null);
    view.setSwipeListener(this);
    notificationList = view.findViewById(R.id.notification_list);
    // From API 26, apps must use TYPE_APPLICATION_OVERLAY to draw over other apps; older versions
    // use the system error type.
    int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
        WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT);
    // Adding the window may throw; lockView is set only after this returns, so a failure leaves
    // the helper unlocked.
    windowManager.addView(view, params);
    lockView = view;
    // Registration comes last, once notificationList exists, so rows only arrive when they have
    // somewhere to go.
    listenToNotifications(this);
  }

  /**
   * Sets the listener on NotificationService when that service runs.
   */
  private static void listenToNotifications(NotificationListener listener)
  {
    NotificationService notifications = NotificationService.getInstance();
    // When no service instance exists, nothing is registered and the lock shows without
    // notification rows.
    if (notifications != null)
      notifications.setListener(listener);
  }

  @Override
  public void onSwipe()
  {
    // A swipe unlocks by the same path as an outside unlock, so the window is removed.
    setState(STATE_UNLOCKED);
  }

  /**
   * Adds a row with the record's icon, title, text and time to the lock's notification list.
   */
  @Override
  public void onNotificationRecord(NotificationRecord record)
  {
    // The list is passed as parent but the row is not attached, so the list's layout params apply;
    // the row is added below. Rows append in arrival order with no limit.
    View row = LayoutInflater.from(context).inflate(R.layout.notification_row, notificationList, false);
    ((ImageView) row.findViewById(R.id.notification_icon)).setImageDrawable(record.icon);
    ((TextView) row.findViewById(R.id.notification_title)).setText(record.title);
    ((TextView) row.findViewById(R.id.notification_text)).setText(record.text);
    ((TextView) row.findViewById(R.id.notification_time)).setText(record.time);
    notificationList.addView(row);
  }
}
