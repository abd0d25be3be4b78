/*
 * Turns each push message into either a listener callback or a status bar notification.
 * GcmBroadcastReceiver starts this IntentService for every message, and onHandleIntent runs on the
 * service's worker thread. It drops messages that have no payload, then reads the static listener
 * once to choose where the message goes. With no listener set, displayStatusBarNotification builds
 * the notification and copies the message's extras into the app's launch intent, so the opened
 * activity sees the same payload. The listener and client fields are static and shared by every
 * instance; only the two setters change them.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralnevan.android.shellappsdk.R;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationClient;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationListener;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationPayload;
import com.ralnevan.android.shellappsdk.util.Logger;

/**
 * Handles the push messages GcmBroadcastReceiver hands over, one at a time on a worker thread.
 * While a RemoteNotificationListener is set the message goes to it; otherwise it is shown as a
 * status bar notification whose tap opens the app's launcher activity with the message's extras.
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = "GcmIntentService";
    private static final String CHANNEL_ID = "ralnevan_remote_notification";

    /**
     * Static, so a setter called without any service instance still reaches whichever instance the
     * system creates for the next message.
     */
    private static RemoteNotificationListener listener = null;
    private static RemoteNotificationClient client = null;

    public GcmIntentService() {
        // Names the worker thread on which IntentService calls onHandleIntent.
        super("GcmIntentService");
    }

    public static void setRemoteNotificationListener(RemoteNotificationListener l) {
        listener = l;
    }

    public static void setRemoteNotificationClient(RemoteNotificationClient c) {
        client = c;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getMessageType classifies the intent; deleted-message and send-error notices give other
        // types and are dropped below.
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
        // Only messages with a payload are handled; other message types are only logged.
        if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) || intent.getExtras() == null) {
            Logger.debug(TAG, "Ignored message of type " + messageType);
            return;
        }
        // Copied to a local so the null check and the call use the same listener, even if
        // setRemoteNotificationListener runs on another thread in between.
        RemoteNotificationListener currentListener = listener;
        if (currentListener != null) {
            // The listener then owns the message; no notification is posted.
            currentListener.handleReceive(this, intent);
        } else {
            displayStatusBarNotification(this, intent);
        }
    }

    /**
     * Messages with the same collapse key replace each other's notification.
     */
    public static void displayStatusBarNotification(Context context, Intent intent) {
        RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);
        Logger.debug(TAG, "Showing " + payload);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's label is used both as the notification title and, on Android O and later, as
        // the channel name.
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Every extra of the push message is copied, so the launcher activity can read the payload
        // from its own intent.
        launch.putExtras(intent.getExtras());
        // The request code is the collapse key's hash, so messages that share a key reuse one
        // PendingIntent, and FLAG_UPDATE_CURRENT swaps in the newest message's extras; different
        // keys get separate PendingIntents unless their hashes collide.
        PendingIntent tap = PendingIntent.getActivity(context, payload.getCollapseKey().hashCode(), launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        // The Builder(Context, String) constructor exists only from API 26, where a notification
        // must name a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(payload.getMessage())
                .setTicker(payload.getMessage())
                .setContentIntent(tap)
                .setAutoCancel(true);
        // Only the large-icon style adds a large icon, decoded from the same launcher drawable as
        // the small icon.
        if (RemoteNotificationPayload.STYLE_LARGEICON.equals(payload.getStyle())) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        }
        // Any non-empty sound value turns on the default sound; the value is not used as a sound
        // name.
        if (!payload.getSound().isEmpty()) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        // The tag is the collapse key and the id is fixed at 0, so a new message with the same key
        // replaces the earlier notification instead of stacking beside it.
        manager.notify(payload.getCollapseKey(), 0, builder.build());
    }
}
