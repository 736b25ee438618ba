package com.lorlalin.notification;

import android.service.notification.StatusBarNotification;

/** A notification held back from the logged-in user. */
public class NotificationObject {
    private final StatusBarNotification mSbn;

    public NotificationObject(StatusBarNotification sbn) {
        mSbn = sbn;
    }

    public StatusBarNotification getSbn() {
        return mSbn;
    }
}
