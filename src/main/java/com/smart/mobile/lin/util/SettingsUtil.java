/*
 * Reads the lock's display settings with their defaults and formats the date line. Both settings
 * default to true, so a fresh install shows 24-hour times and the foreground notification.
 */
package com.smart.mobile.lin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.format.DateFormat;

import com.smart.mobile.lin.blinds.keypad.locker.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Settings and display helpers shared by the lock screen's views and services.
 */
public class SettingsUtil
{
  /**
   * Gives 24-hour times; for example, seven past three in the afternoon shows as 15:07.
   */
  public static final String TIME_FORMAT_24H = "HH:mm";

  /** Bitmap that a canvas can point at once its own bitmap is recycled. */
  public static final Bitmap DEFAULT_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

  public static boolean is24HourFormat(Context context)
  {
    return Preferences.getBoolean(context, "key_24_hours_format", true);
  }

  public static boolean isForegroundNotificationEnabled(Context context)
  {
    return Preferences.getBoolean(context, "key_foreground_notification", true);
  }

  public static Typeface getTypeface(Context context)
  {
    return Typeface.DEFAULT;
  }

  public static int getTextColor(Context context)
  {
    return context.getResources().getColor(R.color.lock_text);
  }

  /**
   * Weekday, month and day in the device's locale.
   */
  public static String formatDate(Calendar calendar, Context context)
  {
    // The best-pattern lookup lets the locale order and spell the fields, so the weekday, full
    // month name and day come out as that locale writes them.
    String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEMMMMd");
    return DateFormat.format(pattern, calendar).toString();
  }
}
