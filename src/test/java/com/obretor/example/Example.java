/*
 * End-to-end run under Robolectric that prints the result of each step. It registers the provider,
 * makes AsyncTasks run inline, and serves a stat plugin v2 jar while PushManager.init runs. It
 * then sends two states to this app as host, flushes them into the queue, and reports a result and
 * reads it back. Last, it replays the stored requests into a proxy that prints each RequestSender
 * call.
 */
package com.obretor.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.obretor.common.SdkUtil;
import com.obretor.event.cache.AppeaseState;
import com.obretor.provider.PushProvider;
import com.obretor.push.ProviderUtil;
import com.obretor.push.PushManager;
import com.obretor.push.RequestSender;
import com.obretor.push.StateQueue;
import com.obretor.stubs.UpdateServer;
import com.obretor.update.UpdateManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The library as an app runs it, under Robolectric: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Android's part: the provider from the manifest, and background tasks run on this thread
        Robolectric.setupContentProvider(PushProvider.class, ProviderUtil.getProviderUri(app).getAuthority());
        // Runnable::run makes AsyncTask work finish on this thread before the call that started it
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // the update server stand-in offers a newer stat plugin
        File updates = Files.createTempDirectory("updates").toFile();
        Files.write(new File(updates, "obretor_stat_plugin_v2.jar").toPath(), "stat plugin v2".getBytes("UTF-8"));
        UpdateServer server = UpdateServer.start(updates);
        PushManager.init(app);
        // The server runs only while init does, so no fetch later in this run can reach it.
        server.stop();
        System.out.println("installed stat plugin version: " + SdkUtil.getStatPluginVersion(app));

        ContentValues host = new ContentValues();
        host.put("service_host", app.getPackageName());
        // Setting the service host to this app sends the states below back to its own
        // PushReceiver.
        app.getContentResolver().insert(ProviderUtil.getQueryUri(app), host);
        System.out.println("sendStateToHost: " + AppeaseState.sendStateToHost(app, 1, "msg-1", 2, 3));
        System.out.println("sendStateToHost: " + AppeaseState.sendStateToHost(app, 1, "msg-2", 2, 4));
        // Delivers the two pending broadcasts, which writes the state files before
        // sendStateDataToServer flushes them.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("sendStateDataToServer: " + AppeaseState.sendStateDataToServer(new StateQueue()));
        System.out.println("queued: " + UpdateManager.dumpAll());

        AppeaseState.reportAppeaseResult(app, 7, "open", "from the example");
        Cursor reports = app.getContentResolver().query(
                Uri.withAppendedPath(ProviderUtil.getProviderUri(app), "report"), null, null, null, null);
        // toContentValues returns the first report row, or null if there is none, and closes the
        // cursor.
        System.out.println("report row: " + ProviderUtil.toContentValues(reports));

        // The dynamic proxy implements RequestSender without a class. Its handler prints the
        // method name and arguments and returns null, which suits every method because they all
        // return void.
        UpdateManager.replayRequests((RequestSender) Proxy.newProxyInstance(RequestSender.class.getClassLoader(),
                new Class[] { RequestSender.class }, (proxy, method, args) -> {
                    System.out.println("RequestSender." + method.getName() + " " + Arrays.toString(args));
                    return null;
                }));
    }
}
