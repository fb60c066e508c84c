/*
 * Wraps a single Notification.Builder so callers can set a notification's fields through plain
 * setters and then call build. Each setter forwards straight to the builder, and the wrapper holds
 * no other state.
 */
package com.telbenex.launcher.notify;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Notification.Builder with the calls that need a newer API level kept behind this class.
 */
@SuppressWarnings("deprecation")
public class NotificationBuilderCompat {
    private final Notification.Builder mBuilder;

    public NotificationBuilderCompat(Context context) {
        mBuilder = new Notification.Builder(context);
    }

    public void setAutoCancel(boolean autoCancel) {
        mBuilder.setAutoCancel(autoCancel);
    }

    public void setTicker(CharSequence ticker) {
        mBuilder.setTicker(ticker);
    }

    public void setSmallIcon(int icon) {
        mBuilder.setSmallIcon(icon);
    }

    @TargetApi(16)
    public void setPriority(int priority) {
        mBuilder.setPriority(priority);
    }

    public void setContentTitle(CharSequence title) {
        mBuilder.setContentTitle(title);
    }

    public void setContentText(CharSequence text) {
        mBuilder.setContentText(text);
    }

    public void setLargeIcon(Bitmap icon) {
        mBuilder.setLargeIcon(icon);
    }

    public void setContentIntent(PendingIntent intent) {
        mBuilder.setContentIntent(intent);
    }

    public void setDeleteIntent(PendingIntent intent) {
        mBuilder.setDeleteIntent(intent);
    }

    @TargetApi(16)
    public void setStyle(Notification.Style style) {
        mBuilder.setStyle(style);
    }

    /**
     * Notification.Builder.setChannelId exists only from API 26, so callers on lower levels must
     * skip it. From API 26 on, a notification posted without a valid channel is not shown.
     */
    @TargetApi(26)
    public void setChannelId(String channelId) {
        mBuilder.setChannelId(channelId);
    }

    /**
     * Notification.Builder.build exists only from API 16; older levels had getNotification
     * instead.
     */
    @TargetApi(16)
    public Notification build() {
        return mBuilder.build();
    }
}
