/*
 * Checks the lock layout once KeyguardHelper has put it on screen: touches on BagroudView, its
 * drawing while pressed, and the clock and date text. Native graphics mode is on, so draw produces
 * real pixels that two bitmaps can be compared on. Each test shows a fresh lock through its own
 * helper and takes the first window the window manager holds.
 */
package com.smart.mobile.lin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.smart.mobile.lin.blinds.keypad.locker.R;
import com.smart.mobile.lin.keyguard.KeyguardHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockViewTest
{
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * JUnit makes one helper per test; because the view reports swipes to it, a swipe flips
   * isActive.
   */
  private final KeyguardHelper helper = new KeyguardHelper(app);

  private BagroudView showLock()
  {
    ShadowSettings.setCanDrawOverlays(true);
    helper.setState(KeyguardHelper.STATE_LOCKED);
    // Idling runs the layout pass, so the view has a size before it is drawn or touched at its
    // centre.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    return (BagroudView) windows.getViews().get(0);
  }

  private static void touch(View view, int action, float x, float y)
  {
    // Down time, event time and meta state are all zero; x and y are in the view's own
    // coordinates.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  private static Bitmap draw(View view)
  {
    // Each draw goes into a new bitmap, so the images from before and after a touch can be
    // compared.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  @Test
  public void swipeUnlocksButATapDoesNot()
  {
    BagroudView lock = showLock();
    // A move of 10 right and 20 down counts as a tap and keeps the lock; a move of 40 straight
    // down unlocks.
    touch(lock, MotionEvent.ACTION_DOWN, 100, 100);
    touch(lock, MotionEvent.ACTION_UP, 110, 120);
    assertTrue(helper.isActive());
    touch(lock, MotionEvent.ACTION_DOWN, 100, 100);
    touch(lock, MotionEvent.ACTION_UP, 100, 140);
    assertFalse(helper.isActive());
  }

  @Test
  public void pressTiltsTheStrips()
  {
    BagroudView lock = showLock();
    Bitmap released = draw(lock);
    // A press at the centre must change the drawn pixels, and the release must bring back exactly
    // the unpressed image.
    touch(lock, MotionEvent.ACTION_DOWN, lock.getWidth() / 2f, lock.getHeight() / 2f);
    assertFalse(released.sameAs(draw(lock)));
    touch(lock, MotionEvent.ACTION_UP, lock.getWidth() / 2f, lock.getHeight() / 2f);
    assertTrue(released.sameAs(draw(lock)));
  }

  @Test
  public void clockShowsTheTimeIn24HoursAndTheDate()
  {
    // The time is read before and after showing, so the test still passes if a minute boundary
    // falls in between.
    long before = System.currentTimeMillis();
    BagroudView lock = showLock();
    String time = ((TextView) lock.findViewById(R.id.clock_time)).getText().toString();
    long after = System.currentTimeMillis();
    assertTrue(time, time.equals(DateFormat.format("HH:mm", before).toString())
        || time.equals(DateFormat.format("HH:mm", after).toString()));
    // In the default 24-hour mode the AM/PM marker is hidden.
    assertEquals(View.GONE, lock.findViewById(R.id.clock_am).getVisibility());
    String date = ((TextView) lock.findViewById(R.id.display_date)).getText().toString();
    // Only the full weekday name is checked, in the default locale and for the same instant.
    assertTrue(date, date.contains(new SimpleDateFormat("EEEE").format(new Date(after))));
  }
}
