/*
 * Shows the settings screen loaded from XML and makes sure the lock service is running. The
 * preview row asks that same service to show the lock at once, by adding an extra to the start
 * intent.
 */
package com.smart.mobile.lin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.smart.mobile.lin.blinds.keypad.locker.R;
import com.smart.mobile.lin.service.KeyguardManagerService;

/**
 * Launcher screen: the lock screen's settings, and a preview of the lock.
 */
public class MainActivity extends PreferenceActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.settings);
    // Calling this on every create is harmless: when the service already runs, Android hands the
    // intent to the existing instance through onStartCommand.
    startService(new Intent(this, KeyguardManagerService.class));
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference)
  {
    // Only the preview key is handled here; every other preference keeps the default click
    // handling.
    if (!"key_preview".equals(preference.getKey()))
      return super.onPreferenceTreeClick(screen, preference);
    startService(new Intent(this, KeyguardManagerService.class).putExtra("extra_start_preview", true));
    return true;
  }
}
