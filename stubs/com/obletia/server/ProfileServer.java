/*
 * Stand-in for the Obletia measurement server, which cannot be had: a small HTTP server (the
 * JDK's com.sun.net.httpserver) on 127.0.0.1 that answers the library's two requests.
 *   GET  /profile?terminal=ID  -> 200 with the profile JSON it was given (the form
 *                                 ProfileLoader.load reads: PROFILE_ID, PROFILE_UPDATE_PERIOD,
 *                                 FLUSH_PERIOD, MAX_ACTIVITY, NET_LIST)
 *   POST /upload               -> keeps the body (a JSON array of reports) and answers 200;
 *                                 a body that is not a JSON array gets 400 and is not kept
 * Start by hand: java com.obletia.server.ProfileServer [port] [profile.json]
 * (port 8780 is MeasureConfig's default; received batches are printed.)
 */
package com.obletia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProfileServer {

    private final HttpServer server;
    private final String profileJson;
    /** The upload bodies received, oldest first. */
    public final List<String> batches = Collections.synchronizedList(new ArrayList<String>());
    /** The terminal ids of the profile requests, oldest first. */
    public final List<String> profileRequests = Collections.synchronizedList(new ArrayList<String>());

    /** Port 0 takes any free port; see getUrl(). */
    public ProfileServer(final int port, final String profileJson) throws IOException {
        this.profileJson = profileJson;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/profile", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                final String query = exchange.getRequestURI().getQuery();
                profileRequests.add(query != null && query.startsWith("terminal=") ? query.substring(9) : "");
                reply(exchange, 200, ProfileServer.this.profileJson);
            }
        });
        server.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                final String body = read(exchange.getRequestBody());
                if (!body.trim().startsWith("[") || !body.trim().endsWith("]")) {
                    reply(exchange, 400, "{}");
                    return;
                }
                batches.add(body);
                reply(exchange, 200, "{}");
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(final HttpExchange exchange, final int code, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
        final String profile = args.length > 1 ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)
                : "{\"PROFILE_ID\":\"default\",\"NET_LIST\":[{\"TYPE\":\"REGEXP\",\"ID\":\".*\",\"TIME_SAMPLING\":900}]}";
        final ProfileServer server = new ProfileServer(port, profile);
        System.out.println("Profile server on " + server.getUrl());
        while (true) {
            while (!server.batches.isEmpty())
                System.out.println(server.batches.remove(0));
            try {
                Thread.sleep(1000);
            } catch (final InterruptedException e) {
                server.stop();
                return;
            }
        }
    }
}
