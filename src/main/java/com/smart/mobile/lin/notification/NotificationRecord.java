/*
 * Plain mutable holder with public fields. KeyguardHelper reads its icon, title, text and time to
 * build one list row.
 */
package com.smart.mobile.lin.notification;

import android.app.PendingIntent;
import android.graphics.drawable.Drawable;

/**
 * One posted notification, as the lock screen lists it.
 */
public class NotificationRecord
{
	public int id;
	public String packageName;
	public String time;
	public PendingIntent contentIntent;
	public Drawable icon;
	public String title;
	public CharSequence text;
}
