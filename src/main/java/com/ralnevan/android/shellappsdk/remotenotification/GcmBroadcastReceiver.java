package com.ralnevan.android.shellappsdk.remotenotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives push messages (com.google.android.c2dm.intent.RECEIVE) and hands each one, extras
 * unchanged, to GcmIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The copy keeps the message's action and extras, and setClass points it explicitly at
        // GcmIntentService.
        context.startService(new Intent(intent).setClass(context, GcmIntentService.class));
    }
}
