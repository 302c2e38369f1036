/*
 * Looks up the launcher icon of the app that posted a notification, through the package manager
 * and one shared instance.
 */
package com.smart.mobile.lin.notification;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Finds the icon of the app that posted a notification.
 */
public class NotificationIconResolver
{
	/**
	 * The class holds no state, so one eager instance serves every caller.
	 */
	private static final NotificationIconResolver instance = new NotificationIconResolver();

	public static NotificationIconResolver getInstance()
	{
		return instance;
	}

	/**
	 * The package's icon, or null when the package is unknown.
	 */
	public Drawable resolve(Context context, String packageName)
	{
		try
		{
			return context.getPackageManager().getApplicationIcon(packageName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// An unknown package gives a row with an empty icon rather than an error.
			return null;
		}
	}
}
