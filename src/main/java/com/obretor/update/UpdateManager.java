package com.obretor.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import com.obretor.common.SdkUtil;
import com.obretor.event.cache.EventStateCache;
import com.obretor.push.PushManager;
import com.obretor.push.PushSettings;
import com.obretor.push.RequestSender;
import com.obretor.push.model.AddAppBody;
import com.obretor.push.model.AliasBody;
import com.obretor.push.model.AppEntry;
import com.obretor.push.model.ClickMessage;
import com.obretor.push.model.DeleteAppBody;
import com.obretor.push.model.JsonModel;
import com.obretor.push.model.Packet;
import com.obretor.push.model.RequestType;
import com.obretor.push.model.StatLog;
import com.obretor.push.model.TagBody;
import com.obretor.util.StringCodec;
import com.obretor.util.TaskExecutor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
    private static UpdateManager instance;
    private SharedPreferences    prefs;

    public static void startUpdate() {
        TaskExecutor.execute(new UpdateTask());
    }

    private UpdateManager() {
    }

    private static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public static String dumpAll() {
        JSONObject json = new JSONObject();

        Map<String, ?> all = null;
        try {
            all = getPrefs().getAll();
        } catch (Exception e) {
            // ignore
            return "";
        }

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String k = entry.getKey();
            try {
                json.putOpt(k, (String) entry.getValue());
            } catch (Exception e) {
                SdkUtil.logException(e);
            }
        }
        return json.toString();
    }

    public static void checkUpdate(boolean force) {
        try {
            boolean needCheck = true;
            SdkUtil.logDebug("update_sdk", "checkUpdate force=" + force);
            long latest = PushSettings.getLastUpdateCheck(PushManager.getContext());
            if (latest == 0) {
                SdkUtil.logDebug("update_sdk", "needCheckUpdate latest=null need check");
            } else {
                long now = System.currentTimeMillis();
                if (StringCodec.isSameDay(latest, now)) {
                    needCheck = false;
                }
                SdkUtil.logDebug("update_sdk", "needCheckUpdate latest=" + formatTime(latest) + " now="
                        + formatTime(now) + " needCheck=" + needCheck);
            }
            if (needCheck) {
                Context ctx = PushManager.getContext();
                long token = PushManager.getToken();
                int version = PushSettings.getPluginVersion(ctx);

                Map<String, String> params = new HashMap<String, String>();
                params.put("token", String.valueOf(token));
                params.put("version", String.valueOf(version));

                int stat_version = SdkUtil.getStatPluginVersion(ctx);
                params.put("stat_plugin_version", String.valueOf(stat_version));

                int obretor_so_version = PushSettings.getSoVersion(ctx);
                params.put("obretor_so_version", String.valueOf(obretor_so_version));

                String json = StringCodec.fetch(
                        "http://update.acme.example:8095/update/check_update.php",
                        params);
                SdkUtil.logDebug("update_sdk", "checkUpdate json=" + json);
                if (!TextUtils.isEmpty(json)) {
                    PushSettings.markUpdateChecked(ctx);

                    JSONObject response = new JSONObject(json);

                    String stat_plugin_url = response.optString("stat_plugin_url");
                    String stat_plugin_sign = response.optString("stat_plugin_sign");
                    int stat_new_version = response.optInt("stat_plugin_version");
                    int stat_current_version = SdkUtil.getStatPluginVersion(ctx);
                    if (stat_new_version > stat_current_version) {
                        try {
                            URL url = new URL(stat_plugin_url);
                            URLConnection conn = url.openConnection();
                            byte[] buf = StringCodec
                                    .readBytes(conn);
                            if (!verifyMd5(stat_plugin_sign, buf)) {
                                SdkUtil.logDebug("update_sdk", "stat plugin md5 check failed.");
                            } else {
                                String file_name = resolveFileName(conn, stat_plugin_url,
                                        "obretor_stat_plugin_vx.jar");
                                File f = writeFile(file_name, buf);

                                PushSettings.setStatPluginSign(ctx, stat_plugin_sign);
                                PushSettings.setStatPluginPath(ctx, f.getAbsolutePath());
                                PushSettings.setStatPluginVersion(ctx, stat_new_version);

                                long killTime = StringCodec.randomTime(2, 4);
                                SdkUtil.logDebug(
                                        "update_sdk",
                                        "download stat plugin succeeded, process will be killed at "
                                                + formatTime(killTime));
                                StringCodec.setAlarm(killTime - System.currentTimeMillis(), 0, "com.obretor.action.KILL_ALARM");
                            }
                        } catch (Exception e) {
                            SdkUtil.logException(e);
                        }
                    }

                    String obretor_so_url = response.optString("obretor_so_url");
                    String obretor_so_sign = response.optString("obretor_so_sign");
                    int obretor_so_new_version = response.optInt("obretor_so_version");
                    int obretor_so_current_version = PushSettings.getSoVersion(ctx);
                    if (obretor_so_new_version > obretor_so_current_version) {
                        try {
                            URL url = new URL(obretor_so_url);
                            URLConnection conn = url.openConnection();
                            byte[] buf = StringCodec
                                    .readBytes(conn);
                            if (!verifyMd5(obretor_so_sign, buf)) {
                                SdkUtil.logDebug("update_sdk", "stat plugin md5 check failed.");
                            } else {
                                String file_name = resolveFileName(conn, obretor_so_url,
                                        "libixintui.so");
                                File f = writeFile(file_name, buf);

                                PushSettings.setSoSign(ctx, obretor_so_sign);
                                PushSettings.setSoPath(ctx, f.getAbsolutePath());
                                PushSettings.setSoVersion(ctx, obretor_so_new_version);

                                long killTime = StringCodec.randomTime(2, 4);
                                SdkUtil.logDebug(
                                        "update_sdk",
                                        "download acme so succeeded, process will be killed at "
                                                + formatTime(killTime));
                                StringCodec.setAlarm(killTime - System.currentTimeMillis(), 0, "com.obretor.action.KILL_ALARM");
                            }
                        } catch (Exception e) {
                            SdkUtil.logException(e);
                        }
                    }

                    int newVersion = response.getInt("version");
                    SdkUtil.logDebug("update_sdk",
                            "checkUpdate newVersion=" + newVersion + "\tversion=" + version);
                    if (newVersion > version) {
                        String plugin_url = response.getString("url");
                        String sign = response.getString("sign");
                        URL url = new URL(plugin_url);
                        URLConnection conn = url.openConnection();
                        byte[] buf = StringCodec
                                .readBytes(conn);
                        if (!verifyMd5(sign, buf)) {
                            SdkUtil.logDebug("update_sdk", "acme plugin md5 check failed.");
                        } else {
                            String file_name = resolveFileName(conn, plugin_url,
                                    "obretor_plugin_vx.jar");
                            File f = writeFile(file_name, buf);

                            PushSettings.setPluginSign(ctx, sign);
                            PushSettings.setPlugin(ctx, newVersion, f.getAbsolutePath());

                            long killTime = StringCodec.randomTime(2, 4);
                            SdkUtil.logDebug("update_sdk",
                                    "download sdk plugin succeeded, process will be killed at "
                                            + formatTime(killTime));
                            StringCodec.setAlarm(killTime - System.currentTimeMillis(), 0, "com.obretor.action.KILL_ALARM");
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
    }

    public static void restoreAll(String content) {
        try {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.clear();

            JSONObject json = new JSONObject(content);
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (key != null) {
                    editor.putString(key, json.getString(key));
                }
            }
            editor.commit();
        } catch (JSONException e) {
            SdkUtil.logException(e);
        }
    }

    public static void replayRequests(RequestSender poster) {
        Map<String, ?> all;
        try {
            all = getPrefs().getAll();
            if (all == null || all.isEmpty()) {
                return;
            }
        } catch (Exception e) {
            SdkUtil.logException(e);
            return;
        }

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            try {
                String key = entry.getKey();
                String value = (String) entry.getValue();
                if (key.startsWith("add_app_")) {
                    AppEntry app = new AppEntry();
                    app.parse(value);
                    poster.addApp(app);
                } else if (key.startsWith("delete_app_")) {
                    poster.deleteApp(Integer.parseInt(value));
                } else if (key.startsWith("add_tag_")) {
                    poster.addTags(key.substring("add_tag_".length()),
                            StringCodec.parseShortSet(value));
                } else if (key.startsWith("delete_tag_")) {
                    poster.deleteTags(key.substring("delete_tag_".length()),
                            StringCodec
                                    .parseShortSet(value));
                } else if (key.startsWith("click_")) {
                    ClickMessage click = new ClickMessage();
                    click.parse(value);
                    poster.sendClick(click);
                } else if (key.startsWith("stat_")) {
                    StatLog stat = new StatLog();
                    stat.parse(value);
                    poster.sendStat(stat);
                } else if (key.startsWith("bind_alias_")) {
                    poster.bindAlias(key.substring("bind_alias_".length()),
                            value);
                } else if (key.startsWith("unbind_alias_")) {
                    poster.unbindAlias(key.substring("unbind_alias_".length()),
                            value);
                } else if (key.startsWith("packet_")) {
                    int type = Integer.parseInt(key.substring("packet_".length()));
                    JsonModel model = JsonModel.forType(type);
                    if (model != null) {
                        model.parse(value);

                        Packet packet = Packet.create(RequestType.fromOrdinal(type), model);

                        poster.sendPacket(packet);
                    }
                } else if (key.startsWith("event_")) {
                    poster.sendEvent(key, value);
                }
            } catch (Exception e) {
                SdkUtil.logException(e);
            }
        }
    }

    private static String formatTime(long time) {
        Time t = new Time();
        t.set(time);
        return t.format("%F %T");
    }

    private static File writeFile(String file_name, byte[] buf) throws IOException {
        File f = PushManager.getContext()
                .getFileStreamPath(file_name);
        BufferedOutputStream bufos = new BufferedOutputStream(new FileOutputStream(f));
        try {
            bufos.write(buf);
        } finally {
            bufos.close();
        }
        return f;
    }

    private static String resolveFileName(URLConnection conn, String url, String def) {
        String file_name = null;
        String disposition = conn.getHeaderField("Content-Disposition");
        if (disposition != null) {
            file_name = disposition.replaceAll("\\s|attachment;|filename=", "");
        }
        if (TextUtils.isEmpty(file_name)) {
            String[] segments = url.split("/");
            file_name = segments[segments.length - 1];
        }
        if (TextUtils.isEmpty(file_name)) {
            file_name = def;
        }
        return file_name;
    }

    public static boolean verifyMd5(String sign, byte[] buf) {
        try {
            String expected = StringCodec.decode(Base64.decode(sign, Base64.DEFAULT));
            String actual = SdkUtil.md5Hex(buf);
            if (expected != null && expected.equalsIgnoreCase(actual)) {
                return true;
            } else {
                SdkUtil.logDebug("update_sdk", "md5 check failed. expected: " + expected
                        + " actual: " + actual);
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static SharedPreferences getPrefs() {
        UpdateManager m = getInstance();
        if (m.prefs == null) {
            Context ctx = PushManager.getContext();
            m.prefs = ctx == null ? null : ctx.getSharedPreferences("com.obretor.requests",
                    Context.MODE_PRIVATE);
        }
        return m.prefs;
    }

    private static String addAppKey(String id) {
        return "add_app_" + id;
    }

    public static void saveApp(AppEntry app) {
        try {
            getPrefs().edit().putString(addAppKey("" + app.appId), app.toJsonString())
                    .commit();
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
    }

    private static String deleteAppKey(int id) {
        return "delete_app_" + id;
    }

    public static void deleteApp(int id) {
        try {
            getPrefs().edit().putString(deleteAppKey(id), id + "").commit();
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
    }

    private static String addTagKey(String id) {
        return "add_tag_" + id;
    }

    private static void putShortSet(String key, Set<Short> value) {
        try {
            getPrefs().edit().putString(key, StringCodec.formatShortSet(value)).commit();
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
    }

    public static void addTags(String appId, Set<Short> value) {
        putShortSet(addTagKey(appId), value);
    }

    private static String deleteTagKey(String id) {
        return "delete_tag_" + id;
    }

    public static void deleteTags(String appId, Set<Short> value) {
        putShortSet(deleteTagKey(appId), value);
    }

    private static String clickKey(ClickMessage click) {
        return "click_" + click.appId + "_" + click.messageId;
    }

    public static void saveClick(ClickMessage click) {
        try {
            getPrefs().edit().putString(clickKey(click), click.toJsonString()).commit();
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
    }

    private static String statKey(StatLog stat) {
        return "stat_" + stat.statId;
    }

    public static void saveStat(StatLog stat) {
        try {
            getPrefs().edit().putString(statKey(stat), stat.toJsonString()).commit();
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
    }

    private static String bindAliasKey(String appId) {
        return "bind_alias_" + appId;
    }

    public static void bindAlias(String appId, String value) {
        putString(bindAliasKey(appId), value);
    }

    private static void putString(String key, String value) {
        try {
            getPrefs().edit().putString(key, value).commit();
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
    }

    private static String unbindAliasKey(String appId) {
        return "unbind_alias_" + appId;
    }

    public static void unbindAlias(String appId, String value) {
        putString(unbindAliasKey(appId), value);
    }

    public static String eventKey(String id) {
        return "event_" + id;
    }

    public static long parseId(String fileName) {
        return Long.parseLong(fileName);
    }

    public static boolean putPref(String key, String value) {
        try {
            return getPrefs().edit().putString(key, value).commit();
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
        return false;
    }

    private static String packetKey(RequestType type) {
        return "packet_" + type.ordinal();
    }

    public static void saveRequest(Packet packet) {
        try {
            SharedPreferences.Editor editor = getPrefs().edit();
            RequestType type = packet.getType();
            if (type == RequestType.AddAppRequest) {
                for (AppEntry app : ((AddAppBody) packet.getBody()).apps) {
                    editor.remove(addAppKey("" + app.appId));
                }
            } else if (type == RequestType.DeleteAppRequest) {
                for (Integer id : ((DeleteAppBody) packet.getBody()).appIds) {
                    editor.remove(deleteAppKey(id.intValue()));
                }
            } else if (type == RequestType.AddTagRequest) {
                editor.remove(addTagKey("" + ((TagBody) packet.getBody()).appId));
            } else if (type == RequestType.DeleteTagRequest) {
                editor.remove(deleteTagKey("" + ((TagBody) packet.getBody()).appId));
            } else if (type == RequestType.BindAliasRequest) {
                editor.remove(bindAliasKey("" + ((AliasBody) packet.getBody()).appId));
            } else if (type == RequestType.UnbindAliasRequest) {
                editor.remove(unbindAliasKey("" + ((AliasBody) packet.getBody()).appId));
            } else if (type == RequestType.ClickMessageRequest) {
                editor.remove(clickKey((ClickMessage) packet.getBody()));
            } else if (type == RequestType.LogStatisticsRequest) {
                editor.remove(statKey((StatLog) packet.getBody()));
            } else if (type == RequestType.EventStateRequest) {
                editor.remove(eventKey(String.valueOf(((EventStateCache) packet.getBody()).getTimestamp())));
            }
            editor.putString(packetKey(type), packet.getBody().toJsonString())
                    .commit();
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
    }

    public static void removeRequest(Packet packet) {
        if (packet != null) {
            try {
                getPrefs().edit().remove(packetKey(packet.getType())).commit();
            } catch (Exception e) {
                SdkUtil.logException(e);
            }
        }
    }
}
