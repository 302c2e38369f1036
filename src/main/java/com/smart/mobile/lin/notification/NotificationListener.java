/*
 * Callback through which NotificationService hands over each posted notification as a record.
 */
package com.smart.mobile.lin.notification;

/**
 * Receives a record for each notification that NotificationService sees posted.
 */
public interface NotificationListener
{
	void onNotificationRecord(NotificationRecord record);
}
