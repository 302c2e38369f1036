package com.a.a.a.a.a.a.a;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's settings.
 */
public class a_2
{
  /**
   * The boolean setting under key in the app's default preferences, or defaultValue when unset.
   */
  public static boolean a(Context context, String key, boolean defaultValue)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
  }
}
