/*
 * Handles two broadcasts. A kill alarm ends the current process. A PushDispatcher message carrying
 * an "appease_state" payload is passed to AppeaseState.serializeStateData. Messages of any other
 * type are parsed and then ignored.
 */
package com.obretor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.obretor.event.cache.AppeaseState;

public final class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.obretor.action.KILL_ALARM".equals(intent.getAction())) {
            // the updated plugins are loaded when the process starts again
            Process.killProcess(Process.myPid());
        } else if (PushDispatcher.ACTION_MESSAGE.equals(intent.getAction())) {
            // type starts as "" and optString returns "" for a missing key, so the check below
            // never meets null.
            PushMessage message = new PushMessage();
            message.parse(intent.getStringExtra(PushDispatcher.EXTRA_MESSAGE));
            if ("appease_state".equals(message.type)) {
                AppeaseState.serializeStateData(context, message);
            }
        }
    }
}
