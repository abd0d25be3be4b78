/*
 * Stand-in for Google Play services' GoogleCloudMessaging, written from its callers: registration
 * answers an id derived from the app and the sender ids, and a received message intent is read
 * for its type.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Made offline from the package and sender ids, while the real register asks the service.
     */
    public String register(String... senderIds) throws IOException {
        String key = context.getPackageName() + ":" + TextUtils.join(",", senderIds);
        return "standin-" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /** The "message_type" extra of a received message; a message without one is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return (type != null) ? type : MESSAGE_TYPE_MESSAGE;
    }
}
