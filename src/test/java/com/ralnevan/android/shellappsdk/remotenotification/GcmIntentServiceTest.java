/*
 * Drives push messages into the app and checks what the player sees in each app state. While the
 * game is in front, the message is only logged under the GameActivity tag and no notification
 * appears. Once the app is paused, the message becomes a system notification. Tapping that
 * notification reopens the game activity with the payload, and notifications that share a collapse
 * key replace one another. Notifications are read from Robolectric's shadow NotificationManager,
 * and log output from ShadowLog.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationPayload;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTest;

/** Push messages through the manifest's receiver into GcmIntentService. */
public class GcmIntentServiceTest extends AppTest {

    /**
     * Lists every notification currently posted through the shadowed NotificationManager, so a
     * replaced notification is counted only once.
     */
    private List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Matches on a substring, so the text only has to appear somewhere in a GameActivity log
     * message.
     */
    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameActivity")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void inFrontTheGameGetsTheMessageAndNoNotificationShows() throws Exception {
        phone.push("{\"message\":\"Stamina full\"}");
        phone.idle();
        // In the foreground, the payload only shows up in the log, in its toString form, and
        // nothing is posted to the tray.
        assertTrue(logged("Received Remote Notification at foreground: RemoteNotificationPayload message[Stamina full]"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void inBackgroundANotificationShowsAndItsTapOpensTheGameWithThePayload() throws Exception {
        phone.pause();
        // The extras field is itself a JSON string inside the message, hence the doubled escaping.
        // The test expects it to be parsed into a map in which page maps to quest.
        phone.push("{\"message\":\"Stamina full\",\"collapseKey\":\"stamina\",\"extras\":\"{\\\"page\\\":\\\"quest\\\"}\"}");
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Stamina full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification's PendingIntent must target the game activity. Delivering it with
        // newIntent and then resuming is what lets the activity find the payload in its intent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(phone.activity.getComponentName(), tap.getComponent());
        phone.controller.newIntent(tap);
        phone.resume();
        RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(phone.activity.getIntent());
        assertEquals("Stamina full", payload.getMessage());
        assertEquals("quest", payload.getExtras().get("page"));
        assertTrue(logged("Received Remote Notification payload via intent"));
    }

    @Test
    public void aSecondMessageWithTheSameCollapseKeyReplacesTheFirst() throws Exception {
        phone.pause();
        phone.push("{\"message\":\"Stamina 50%\",\"collapseKey\":\"stamina\"}");
        phone.push("{\"message\":\"Stamina full\",\"collapseKey\":\"stamina\"}");
        phone.push("{\"message\":\"Event started\",\"collapseKey\":\"event\"}");
        // Three pushes carry two distinct collapse keys, stamina and event. The second stamina
        // message replaces the first, so two notifications remain, and the older text is gone.
        assertEquals(2, notifications().size());
        String texts = "";
        for (Notification n : notifications()) {
            texts += n.extras.getCharSequence(Notification.EXTRA_TEXT) + ";";
        }
        assertTrue(texts, texts.contains("Stamina full;") && !texts.contains("Stamina 50%"));
    }

    @Test
    public void aMessageOfAnotherTypeShowsNothing() throws Exception {
        phone.pause();
        // A message whose message_type is deleted_messages is ignored even though it carries
        // message text.
        phone.push("{\"message_type\":\"deleted_messages\",\"message\":\"lost\"}");
        assertEquals(0, notifications().size());
    }
}
