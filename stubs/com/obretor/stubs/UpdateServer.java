/*
 * Binds port 8095 on the loopback address until stop is called. Each check lists the folder again
 * and keeps, per kind, the highest version found. The url is built from the request's Host header,
 * and the sign is Base64 of StringCodec.encode of the hex MD5. A kind with no matching file
 * answers version 0 and no url or sign.
 */
package com.obretor.stubs;

import android.util.Base64;

import com.obretor.common.SdkUtil;
import com.obretor.util.StringCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the update server update.acme.example:8095 (stubs/hosts points that name at this
 * machine). It serves the files of a folder under /files/ and answers /update/check_update.php with
 * the version, url and sign of the newest file of each kind, named like obretor_stat_plugin_v2.jar.
 */
public final class UpdateServer {
    private static final Pattern NAME = Pattern.compile("(obretor_plugin|obretor_stat_plugin|libixintui)_v(\\d+)\\.(jar|so)");
    // kind, then the keys of its url, sign and version in the answer
    private static final String[][] KINDS = {
            { "obretor_plugin", "url", "sign", "version" },
            { "obretor_stat_plugin", "stat_plugin_url", "stat_plugin_sign", "stat_plugin_version" },
            { "libixintui", "obretor_so_url", "obretor_so_sign", "obretor_so_version" } };

    private final HttpServer server;
    private final File       folder;

    private UpdateServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8095), 0);
        server.createContext("/update/check_update.php", this::check);
        server.createContext("/files/", this::download);
        server.start();
    }

    public static UpdateServer start(File folder) throws IOException {
        return new UpdateServer(folder);
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            for (String[] kind : KINDS) {
                answer.put(kind[3], 0);
                for (File file : folder.listFiles()) {
                    Matcher m = NAME.matcher(file.getName());
                    int version = m.matches() && m.group(1).equals(kind[0]) ? Integer.parseInt(m.group(2)) : 0;
                    if (version > answer.getInt(kind[3])) {
                        String md5 = SdkUtil.md5Hex(Files.readAllBytes(file.toPath()));
                        answer.put(kind[1], "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + file.getName());
                        answer.put(kind[2], Base64.encodeToString(StringCodec.encode(md5).getBytes("UTF-8"), Base64.NO_WRAP));
                        answer.put(kind[3], version);
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, answer.toString().getBytes("UTF-8"));
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        send(exchange, Files.readAllBytes(new File(folder, name).toPath()));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
