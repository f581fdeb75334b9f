// Stand-in for all of the app's outside servers at once: one JDK HttpServer on 127.0.0.1 (free port)
// whose root context hands each request to the registration/profile, PapiX, photo, invitation/
// collaboration and update/article stand-ins. Every service answers under the path the app appends to
// its production host, so the app can be pointed at baseUrl() for all of them.
package com.beltenex.stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServers {

    /** One stand-in service; returns false when the request is not one of its paths. */
    interface Service {
        boolean handle(StubRequest r) throws IOException;
    }

    public final AccountService accounts = new AccountService();
    public final InviteService invites = new InviteService(accounts);
    public final PapiXService papix = new PapiXService(accounts, invites);
    public final PhotoService photos = new PhotoService(accounts, invites);
    public final UpdateService updates = new UpdateService();

    private final List<Service> services = new ArrayList<Service>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private ExecutorService executor;

    private StubServers() {
        services.add(accounts);
        services.add(papix);
        services.add(photos);
        services.add(invites);
        services.add(updates);
    }

    /** Starts every stand-in on loopback at a free port. */
    public static StubServers start() {
        StubServers s = new StubServers();
        try {
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", exchange -> {
            try {
                StubRequest r = new StubRequest(exchange);
                s.requests.add(r.method + " " + exchange.getRequestURI());
                for (Service service : s.services) {
                    if (service.handle(r)) return;
                }
                r.json(404, Json.map("code", -1, "status", "No stub for " + r.method + " " + r.path));
            } catch (RuntimeException e) {
                byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, msg.length);
                exchange.getResponseBody().write(msg);
            } finally {
                exchange.close();
            }
        });
        s.server.start();
        return s;
    }

    /** For example http://127.0.0.1:40123, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** "METHOD /path?query" of every request so far, in arrival order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Runs the stand-ins until killed. Arguments register data: account=EMAIL:PASSWORD,
     * content=VER:ZIPFILE, legal=VER:TYPE:ZIPFILE, notifications=VER:ZIPFILE, article=ID:XMLFILE,
     * update=VER:MINAPPVERSION.
     */
    public static void main(String[] args) throws Exception {
        StubServers s = start();
        for (String arg : args) {
            String[] p = arg.substring(arg.indexOf('=') + 1).split(":");
            if (arg.startsWith("account=")) s.accounts.createAccount(p[0], p[1], "01/01/1990");
            else if (arg.startsWith("content=")) s.updates.setContent(p[0], read(p[1]));
            else if (arg.startsWith("legal=")) s.updates.setLegal(p[0], p[1], read(p[2]));
            else if (arg.startsWith("notifications=")) s.updates.setNotifications(p[0], read(p[1]));
            else if (arg.startsWith("article=")) s.updates.putArticle(p[0], new String(read(p[1]), StandardCharsets.UTF_8));
            else if (arg.startsWith("update=")) s.updates.setAppUpdate(p[0], "A new version is available.", "Please update to continue.", p.length > 1 ? p[1] : null);
            else throw new IllegalArgumentException("unknown argument " + arg);
        }
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    private static byte[] read(String file) throws IOException {
        return Files.readAllBytes(new File(file).toPath());
    }
}
