/*
 * Listens for posted status bar notifications and turns each one into a NotificationRecord holding
 * its id, package, formatted time, tap intent, icon, title and text. It hands the record to the
 * single registered NotificationListener. The running service is kept in a static field that is
 * set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service is
 * not alive.
 */
package com.smart.mobile.lin.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;

import com.smart.mobile.lin.util.SettingsUtil;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("NewApi")
public class NotificationService extends NotificationListenerService
{
	private static NotificationService instance;
	private ArrayList<NotificationRecord> notifications = new ArrayList<NotificationRecord>();
	private NotificationListener listener;
	private Calendar calendar;

	public final void setListener(NotificationListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn)
	{
		// Any exception while building the record is printed and swallowed, so one malformed
		// notification cannot stop the listener service; in that case the listener is not called.
		try
		{
			Notification current = sbn.getNotification();
			sbn.getPackageName().toString();
			NotificationRecord record = createRecord(current.extras, sbn);

			// With no listener registered, the record is built and then dropped.
			if (listener != null)
				listener.onNotificationRecord(record);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates notification from Bundle object.
	 * 
	 * @param extras
	 *            - object containing notification parts.
	 * @param current
	 *            - posted status bar notification.
	 * @return notification record.
	 */
	private NotificationRecord createRecord(Bundle extras, StatusBarNotification current)
	{
		NotificationRecord record = new NotificationRecord();
		// The Calendar is created lazily on the first posted notification and reused for later
		// ones.
		if (calendar == null)
		{
			calendar = Calendar.getInstance();
		}
		
		calendar.setTimeInMillis(System.currentTimeMillis());
		record.id = current.getId();
		record.packageName = current.getPackageName();
		// The time comes from the notification's own when timestamp, not from the current clock;
		// in 12-hour mode "h:mm" has no AM/PM marker, so a notification posted at 14:05 shows as
		// "2:05".
		record.time = DateFormat.format(SettingsUtil.is24HourFormat(this) ? SettingsUtil.TIME_FORMAT_24H : "h:mm", current.getNotification().when).toString();
		record.contentIntent = current.getNotification().contentIntent;
		record.icon = NotificationIconResolver.getInstance().resolve(this, current.getPackageName());
		
		record.title = extras.getString(Notification.EXTRA_TITLE);
		// When the notification carries no title, the posting app's label from PackageManager is
		// used instead; if that lookup fails, the title stays null.
		if (record.title == null)
		{
			try
			{
				PackageManager pm = getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(current.getPackageName(), PackageManager.GET_META_DATA);
				record.title = pm.getApplicationLabel(appInfo).toString();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// The text is read as a CharSequence so any styling spans are kept; it is null when the
		// notification has no text.
		record.text = extras.getCharSequence(Notification.EXTRA_TEXT);
		
		return record;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification notification)
	{}

	public static NotificationService getInstance()
	{
		return instance;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The stored records are dropped together with the static instance, so nothing survives a
		// service restart.
		notifications.clear();
		instance = null;
	}
	
	public final void clearNotifications()
	{
		notifications.clear();
	}
}
