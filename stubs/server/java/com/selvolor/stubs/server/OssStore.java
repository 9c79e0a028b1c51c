/*
 * Stand-in for Alibaba OSS object storage (the app keeps the real OSS Android SDK): the objects of
 * bucket "watch-l310" kept as files under a folder, served on its own port as the bucket's own domain
 * (the SDK's custom-domain form for a host that is no OSS host and no IP): http://localhost:<port>/<key>. GET reads publicly; PUT needs the STS token
 * the watch server handed out (x-oss-security-token, and its access key in "Authorization: OSS
 * <ak>:<signature>"; the signature itself is not checked). A PUT with an x-oss-callback header
 * posts the callback body to its (loopback) callbackUrl and answers with that reply, as OSS does.
 */
package com.selvolor.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

final class OssStore {
    static final String BUCKET = "watch-l310";
    private final File dir;
    private final WatchServer server;

    OssStore(File dir, WatchServer server) {
        this.dir = new File(dir, BUCKET);
        this.server = server;
    }

    synchronized void put(String key, byte[] data) throws IOException {
        File f = new File(dir, key);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    synchronized byte[] get(String key) throws IOException {
        File f = new File(dir, key);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    void handle(HttpExchange ex) throws IOException {
        String key = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(1), "UTF-8");
        String method = ex.getRequestMethod();
        if (key.isEmpty() || key.contains("..")) {
            error(ex, 400, "InvalidObjectName");
        } else if (method.equals("GET")) {
            byte[] data = get(key);
            String type = URLConnection.guessContentTypeFromName(key);
            if (data == null) error(ex, 404, "NoSuchKey");
            else {
                ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
                WatchServer.send(ex, 200, type == null ? "application/octet-stream" : type, data);
            }
        } else if (!method.equals("PUT")) {
            error(ex, 405, "MethodNotAllowed");
        } else {
            String denied = server.ossAuthError(ex.getRequestHeaders().getFirst("x-oss-security-token"), ex.getRequestHeaders().getFirst("Authorization"));
            if (denied != null) {
                error(ex, 403, denied);
                return;
            }
            byte[] data = WatchServer.readAll(ex.getRequestBody());
            put(key, data);
            String etag = md5(data), cb = ex.getRequestHeaders().getFirst("x-oss-callback");
            ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
            if (cb == null) {
                WatchServer.send(ex, 200, "application/xml", new byte[0]);
                return;
            }
            JSONObject p = JSON.parseObject(new String(Base64.getDecoder().decode(cb), StandardCharsets.UTF_8));
            String body = p.getString("callbackBody").replace("${bucket}", BUCKET).replace("${object}", key)
                    .replace("${etag}", etag).replace("${size}", String.valueOf(data.length));
            byte[] reply = callback(p.getString("callbackUrl"), body, p.getString("callbackBodyType"));
            if (reply == null) error(ex, 203, "CallbackFailed");
            else WatchServer.send(ex, 200, "application/json", reply);
        }
    }

    /** Posts the callback to its URL (loopback only); null unless it answers 200. */
    private static byte[] callback(String url, String body, String type) {
        try {
            URL u = new URL(url.split(";")[0].trim());
            if (!u.getHost().equals("127.0.0.1") && !u.getHost().equals("localhost")) return null;
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type == null ? "application/x-www-form-urlencoded" : type);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                return WatchServer.readAll(in);
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static void error(HttpExchange ex, int status, String code) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + code
                + "</Message><RequestId>" + Long.toHexString(System.nanoTime()) + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        WatchServer.send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
