/*
 * Stands in for the app's update server: a small local HTTP service, JDK only, that serves
 * /update.json as UpdateManager reads it (versionCode, versionName, apkUrl, sha256, releaseNotes)
 * and the APK it names, a zip archive it builds for that version, with the real SHA-256 of the
 * bytes it serves.
 */
package com.garvidex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The update server. Layout: /update.json, /garvidex-{versionName}.apk. */
public final class UpdateServerStub {
    private final HttpServer server;
    private volatile int versionCode;
    private volatile String versionName;
    private volatile byte[] apk;

    private UpdateServerStub(HttpServer server, int versionCode) throws IOException {
        this.server = server;
        announce(versionCode);
    }

    /**
     * Publishes a build: [versionCode], a name derived from it (27 gives 1.13.27) and its APK; 0
     * publishes nothing, and update.json answers 404 as a server with no release does.
     */
    public synchronized void announce(int versionCode) throws IOException {
        this.versionCode = versionCode;
        this.versionName = "1.13." + versionCode;
        this.apk = buildApk();
    }

    /** Starts the server on 127.0.0.1 at port (0 picks a free one), announcing [versionCode]. */
    public static UpdateServerStub start(int port, int versionCode) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        UpdateServerStub stub = new UpdateServerStub(server, versionCode);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    /** e.g. http://127.0.0.1:41234/update.json, the value for the garvidex.update.url property. */
    public String updateUrl() { return baseUrl() + "/update.json"; }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private synchronized void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.equals("/update.json") && versionCode > 0) {
                send(x, "application/json", manifest().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/garvidex-" + versionName + ".apk")) {
                send(x, "application/vnd.android.package-archive", apk);
            } else {
                x.sendResponseHeaders(404, -1);
            }
        } finally {
            x.close();
        }
    }

    private String manifest() {
        return "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName + "\","
            + "\"apkUrl\":\"" + baseUrl() + "/garvidex-" + versionName + ".apk\","
            + "\"sha256\":\"" + sha256(apk) + "\","
            + "\"releaseNotes\":\"Build " + versionCode + "\"}";
    }

    /** An archive shaped like an APK: a manifest entry and a dex entry naming the version. */
    private byte[] buildApk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"com.garvidex.app\" android:versionCode=\"" + versionCode
                + "\" android:versionName=\"" + versionName + "\"/>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(("dex\n035\0" + versionName).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange x, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
