/*
 * Process-wide state. init keeps the application context, stores a PushConfig holding the current
 * network type under the app's own package name, and then starts the update. getContext returns
 * null until init has run. The configs map is read and written only inside synchronized methods,
 * but the context field is read without a lock.
 */
package com.obretor.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obretor.update.UpdateManager;

import java.util.HashMap;
import java.util.Map;

public final class PushManager {
    private static final Map<String, PushConfig> configs = new HashMap<String, PushConfig>();
    private static Context context;

    private PushManager() {
    }

    public static synchronized void init(Context ctx) {
        // The application context is kept in place of ctx, so the static field never holds a
        // shorter-lived Activity or Service context.
        context = ctx.getApplicationContext();
        PushConfig config = new PushConfig();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network != null) {
            config.networkType = network.getType();
        }
        configs.put(context.getPackageName(), config);
        // The update starts only after the context and config are set.
        UpdateManager.startUpdate();
    }

    public static Context getContext() {
        return context;
    }

    public static long getToken() {
        return PushSettings.getToken(context);
    }

    public static synchronized PushConfig getConfig(String packageName) {
        return configs.get(packageName);
    }
}
