/*
 * Sends a PushMessage as a JSON string in an explicit broadcast. PushReceiver matches the same
 * action and extra name and parses the message back.
 */
package com.obretor.push;

import android.content.Context;
import android.content.Intent;

public final class PushDispatcher {
    public static final String ACTION_MESSAGE = "com.obretor.action.MESSAGE";
    public static final String EXTRA_MESSAGE  = "message";

    private PushDispatcher() {
    }

    public static void send(Context context, PushMessage message, String host) {
        Intent intent = new Intent(ACTION_MESSAGE);
        // setPackage limits delivery to receivers in the host package.
        intent.setPackage(host);
        intent.putExtra(EXTRA_MESSAGE, message.toJsonString());
        context.sendBroadcast(intent);
    }
}
