// Stand-in helper for the local stub servers (no production counterpart): one HTTP exchange of the
// JDK HttpServer with the body, query, form, cookie and answer helpers the stub services share.
package com.beltenex.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubRequest {

    private static long lastStamp;

    final HttpExchange exchange;
    final String method;
    final String path;
    final Map<String, String> query;
    final byte[] body;
    Matcher match;

    StubRequest(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase(Locale.US);
        this.path = exchange.getRequestURI().getRawPath();
        this.query = decodePairs(exchange.getRequestURI().getRawQuery());
        this.body = readAll(exchange.getRequestBody());
    }

    /** True when the method matches and the whole path matches the pattern; groups via group(n). */
    boolean is(String wantedMethod, Pattern pattern) {
        if (!method.equals(wantedMethod)) return false;
        Matcher m = pattern.matcher(path);
        if (!m.matches()) return false;
        match = m;
        return true;
    }

    String group(int n) {
        return decode(match.group(n));
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String cookie(String name) {
        String all = header("Cookie");
        if (all == null) return null;
        for (String part : all.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
        }
        return null;
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as JSON, or null when it is empty or not JSON. */
    Object json() {
        try {
            return Json.parse(text());
        } catch (RuntimeException e) {
            return null;
        }
    }

    Map<String, String> form() {
        return decodePairs(text());
    }

    void addHeader(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    void json(int status, Object value) throws IOException {
        send(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    void text(int status, String contentType, String value) throws IOException {
        send(status, contentType, value.getBytes(StandardCharsets.UTF_8));
    }

    /** The server's own scheme, host and port, e.g. http://127.0.0.1:40123. */
    String base() {
        return "http://" + exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort();
    }

    /** A UTC time stamp yyyy-MM-ddTHH:mm:ss.SSSZ that grows with every call, so "gt" queries never miss a write. */
    static synchronized String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(lastStamp));
    }

    static String decode(String s) {
        try {
            return s == null ? null : URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static Map<String, String> decodePairs(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) m.put(decode(pair), "");
            else m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
