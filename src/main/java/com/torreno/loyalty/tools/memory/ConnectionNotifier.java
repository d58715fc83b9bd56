/*
 * Posts one status notification under a fixed id, so each update replaces the last instead of
 * stacking. On Android O and later the channel is created before posting.
 */
package com.torreno.loyalty.tools.memory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torreno.loyalty.R;
import com.torreno.loyalty.uis.activitys.VpnActivity;

/**
 * The status notification: connected or disconnected; a tap opens the VPN screen.
 */
public class ConnectionNotifier {
    private static final ConnectionNotifier INSTANCE = new ConnectionNotifier();
    private static final String CHANNEL = "vpn_state";
    public static final int NOTIFICATION_ID = 1;

    public static ConnectionNotifier getInstance() {
        return INSTANCE;
    }

    public void update(Context context, boolean disconnected) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so doing it on every update
            // is allowed; IMPORTANCE_LOW shows it without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "VPN state", NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_IMMUTABLE is required for PendingIntents on apps targeting Android 12 and later.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                new Intent(context, VpnActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Ongoing only while connected: the connected notification cannot be swiped away, the
        // disconnected one can.
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(disconnected ? "Not connected" : "Connected")
                .setContentIntent(intent)
                .setOngoing(!disconnected)
                .build();
        // Reusing NOTIFICATION_ID replaces the earlier notification.
        manager.notify(NOTIFICATION_ID, notification);
    }
}
