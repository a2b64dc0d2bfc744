/*
 * Receives whether notifications are pending; NotificationIndicatorCallback implements it.
 */
package com.jaltatia.vantage.avenger.service;

public interface INotificationIndicatorCallback {

    void onNotificationIndicatorChanged(boolean pendingNotifications);
}
