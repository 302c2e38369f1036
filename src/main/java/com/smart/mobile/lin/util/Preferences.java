/*
 * Thin wrapper over the default shared preferences, the store that a PreferenceActivity's XML
 * preferences write to.
 */
package com.smart.mobile.lin.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's settings.
 */
public class Preferences
{
  /**
   * The boolean setting under key in the app's default preferences, or defaultValue when unset.
   */
  public static boolean getBoolean(Context context, String key, boolean defaultValue)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
  }
}
