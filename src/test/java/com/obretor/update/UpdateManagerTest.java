/*
 * Robolectric tests of UpdateManager. The update check run by PushManager.init fetches the newest
 * plugin, stat plugin and so file from a local UpdateServer and stores version, path and sign for
 * each in the settings preferences. It also schedules an alarm that kills the process and runs at
 * most once a day. The request store holds records that replayRequests hands to a RequestSender,
 * captured here by a proxy, and dumpAll and restoreAll round-trip it.
 */
package com.obretor.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import com.obretor.push.PushManager;
import com.obretor.push.RequestSender;
import com.obretor.push.model.AddAppBody;
import com.obretor.push.model.AliasBody;
import com.obretor.push.model.AppEntry;
import com.obretor.push.model.ClickMessage;
import com.obretor.push.model.JsonModel;
import com.obretor.push.model.Packet;
import com.obretor.push.model.RequestType;
import com.obretor.push.model.StatLog;
import com.obretor.stubs.UpdateServer;
import com.obretor.util.StringCodec;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context        ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work inline on the calling thread, so work started by PushManager.init or
        // checkUpdate is done before the following asserts read its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Writes "bytes of <name>" into the served folder under that name and returns the bytes. The
     * name gives kind and version, so obretor_plugin_v3.jar offers plugin version 3.
     */
    private byte[] serve(String name) throws Exception {
        byte[] bytes = ("bytes of " + name).getBytes("UTF-8");
        Files.write(new File(folder.getRoot(), name).toPath(), bytes);
        return bytes;
    }

    /**
     * For kind "plugin" it reads plugin_version, plugin_path and plugin_sign, and requires the
     * stored file to hold the served bytes and the sign to verify them.
     */
    private static void assertInstalled(SharedPreferences settings, String kind, int version, byte[] bytes)
            throws Exception {
        assertEquals(version, settings.getInt(kind + "_version", 0));
        assertArrayEquals(bytes, Files.readAllBytes(new File(settings.getString(kind + "_path", "")).toPath()));
        assertTrue(UpdateManager.verifyMd5(settings.getString(kind + "_sign", ""), bytes));
    }

    @Test
    public void startInstallsNewerPluginsOncePerDay() throws Exception {
        byte[] plugin = serve("obretor_plugin_v3.jar");
        byte[] stat = serve("obretor_stat_plugin_v2.jar");
        byte[] so = serve("libixintui_v4.so");
        // The server must be up before PushManager.init, which runs the check; the finally block
        // stops it so port 8095 is free again.
        UpdateServer server = UpdateServer.start(folder.getRoot());
        try {
            PushManager.init(ctx);
            SharedPreferences settings = ctx.getSharedPreferences("com.obretor.settings", Context.MODE_PRIVATE);
            assertInstalled(settings, "plugin", 3, plugin);
            assertInstalled(settings, "stat_plugin", 2, stat);
            assertInstalled(settings, "so", 4, so);
            assertTrue(StringCodec.isSameDay(settings.getLong("last_update_check", 0), System.currentTimeMillis()));
            ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
            // The next alarm must fall between two hours, less a minute of slack, and four hours
            // from now; firing it and running the main looper kills this process.
            ShadowAlarmManager.ScheduledAlarm kill = alarms.peekNextScheduledAlarm();
            assertTrue(kill.triggerAtTime >= System.currentTimeMillis() + 2 * 3600000L - 60000);
            assertTrue(kill.triggerAtTime <= System.currentTimeMillis() + 4 * 3600000L);
            alarms.fireAlarm(kill);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));

            // A newer stat plugin v5 appears, but the check already recorded for today installs
            // nothing, so the stored version stays 2.
            serve("obretor_stat_plugin_v5.jar");
            UpdateManager.checkUpdate(false);
            assertEquals(2, settings.getInt("stat_plugin_version", 0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void verifyMd5ChecksSign() throws Exception {
        // A sign is Base64 of StringCodec.encode applied to the hex MD5; this hex is the MD5 of
        // "abc", so "abc" passes and "abd" fails.
        String sign = Base64.getEncoder().encodeToString(
                StringCodec.encode("900150983cd24fb0d6963f7d28e17f72").getBytes("UTF-8"));
        assertTrue(UpdateManager.verifyMd5(sign, "abc".getBytes("UTF-8")));
        assertFalse(UpdateManager.verifyMd5(sign, "abd".getBytes("UTF-8")));
        assertFalse(UpdateManager.verifyMd5("bm90IGEgc2lnbg==", "abc".getBytes("UTF-8")));
    }

    /**
     * Records each RequestSender call as the method name, then the first argument when there are
     * two or more, then the last argument. A Packet is shown as its type and body JSON, and any
     * other JsonModel as its JSON, so bindAlias("5", "al") becomes "bindAlias 5 al". A set is
     * returned, so order and repeats don't count.
     */
    private static Set<String> replay() {
        List<String> calls = new ArrayList<String>();
        UpdateManager.replayRequests((RequestSender) Proxy.newProxyInstance(RequestSender.class.getClassLoader(),
                new Class[] { RequestSender.class }, (proxy, method, args) -> {
                    Object arg = args[args.length - 1];
                    if (arg instanceof Packet) {
                        arg = ((Packet) arg).getType() + " " + ((Packet) arg).getBody().toJsonString();
                    } else if (arg instanceof JsonModel) {
                        arg = ((JsonModel) arg).toJsonString();
                    }
                    // args is null for a method without parameters, so every sender method reached
                    // here must take at least one.
                    calls.add(method.getName() + " " + (args.length > 1 ? args[0] + " " : "") + arg);
                    return null;
                }));
        return new HashSet<String>(calls);
    }

    /**
     * restoreAll("{}") replaces the whole store with an empty one, so records saved by earlier
     * tests do not show up in replay.
     */
    private void clearStore() {
        PushManager.init(ctx);
        UpdateManager.restoreAll("{}");
    }

    private static AppEntry app(int appId) {
        AppEntry app = new AppEntry();
        app.appId = appId;
        return app;
    }

    @Test
    public void replayHandsEachSavedRequestToSender() {
        clearStore();
        UpdateManager.saveApp(app(5));
        UpdateManager.deleteApp(6);
        UpdateManager.addTags("5", new HashSet<Short>(Arrays.asList((short) 1, (short) 2)));
        UpdateManager.deleteTags("5", new HashSet<Short>(Arrays.asList((short) 3)));
        ClickMessage click = new ClickMessage();
        click.appId = 5;
        click.messageId = "m1";
        UpdateManager.saveClick(click);
        StatLog stat = new StatLog();
        stat.statId = "s1";
        UpdateManager.saveStat(stat);
        UpdateManager.bindAlias("5", "al");
        UpdateManager.unbindAlias("5", "old");
        // eventKey("7") gives the key event_7, which replay turns into sendEvent with that key and
        // the stored JSON.
        UpdateManager.putPref(UpdateManager.eventKey("7"), "{\"ts\":7}");

        assertEquals(new HashSet<String>(Arrays.asList(
                "addApp {\"appId\":5}",
                "deleteApp 6",
                "addTags 5 [1, 2]",
                "deleteTags 5 [3]",
                "sendClick {\"appId\":5,\"messageId\":\"m1\"}",
                "sendStat {\"statId\":\"s1\"}",
                "bindAlias 5 al",
                "unbindAlias 5 old",
                "sendEvent event_7 {\"ts\":7}")), replay());
    }

    @Test
    public void packetReplacesItsRecordsUntilRemoved() {
        clearStore();
        UpdateManager.saveApp(app(5));
        UpdateManager.saveApp(app(6));
        UpdateManager.bindAlias("5", "al");
        AddAppBody body = new AddAppBody();
        body.apps.add(app(5));
        body.apps.add(app(6));
        Packet packet = Packet.create(RequestType.AddAppRequest, body);
        UpdateManager.saveRequest(packet);

        // The saved AddApp packet takes the place of the addApp records for apps 5 and 6, while
        // the unrelated alias record still replays.
        assertEquals(new HashSet<String>(Arrays.asList(
                "sendPacket AddAppRequest {\"apps\":[{\"appId\":5},{\"appId\":6}]}",
                "bindAlias 5 al")), replay());
        // Removing the packet does not bring the two addApp records back; only the alias remains.
        UpdateManager.removeRequest(packet);
        assertEquals(new HashSet<String>(Arrays.asList("bindAlias 5 al")), replay());
    }

    @Test
    public void dumpAllRestoresIntoClearedStore() {
        clearStore();
        UpdateManager.saveApp(app(5));
        UpdateManager.bindAlias("5", "al");
        AliasBody alias = new AliasBody();
        alias.appId = 5;
        alias.alias = "al";
        UpdateManager.saveRequest(Packet.create(RequestType.BindAliasRequest, alias));
        String dump = UpdateManager.dumpAll();

        // An empty store dumps as "{}", and restoring the earlier dump yields the very same
        // string.
        UpdateManager.restoreAll("{}");
        assertEquals("{}", UpdateManager.dumpAll());
        UpdateManager.restoreAll(dump);
        assertEquals(dump, UpdateManager.dumpAll());
    }
}
