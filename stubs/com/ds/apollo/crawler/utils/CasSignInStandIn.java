/*
 * Stand-in for a CAS sign-in server, which cannot be had here: one account and the one service
 * URL it may enter, served on a free loopback port for CASAuth to log in and out.
 */
package com.ds.apollo.crawler.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /login?action=get_auth_params hands out a login ticket; POST /login with a ticket and the
 * account opens a session cookie; GET /login?service=... answers 200 for that session and service;
 * GET /logout ends the session.
 */
public class CasSignInStandIn implements AutoCloseable {

    private static final String SESSION_COOKIE = "CASTGC";

    private final String username;
    private final String password;
    private final String serviceUrl;
    private final Set<String> loginTickets = ConcurrentHashMap.newKeySet();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public CasSignInStandIn(final String username, final String password, final String serviceUrl) throws IOException {
        this.username = username;
        this.password = password;
        this.serviceUrl = serviceUrl;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/login", this::login);
        this.server.createContext("/logout", this::logout);
        this.server.start();
    }

    /**
     * @return the address to give CASAuth as its passport URL
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static Map<String, String> decode(final String form) {
        final Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (final String field : form.split("&")) {
                final String[] nameAndValue = field.split("=", 2);
                fields.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private String session(final HttpExchange exchange) {
        final String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (final String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith(SESSION_COOKIE + "=") && sessions.contains(cookie.substring(SESSION_COOKIE.length() + 1))) {
                    return cookie.substring(SESSION_COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    private static void answer(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void login(final HttpExchange exchange) throws IOException {
        final Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            final Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (form.containsKey("lt") && loginTickets.remove(form.get("lt")) && username.equals(form.get("username")) && password.equals(form.get("password"))) {
                final String session = UUID.randomUUID().toString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
                exchange.getResponseHeaders().add("Location", getUrl() + "/login");
                answer(exchange, 302, "");
            } else {
                answer(exchange, 401, "");
            }
        } else if ("get_auth_params".equals(query.get("action"))) {
            final String loginTicket = "LT-" + UUID.randomUUID();
            loginTickets.add(loginTicket);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            answer(exchange, 200, "{\"lt\": \"" + loginTicket + "\"}");
        } else if (session(exchange) != null && serviceUrl.equals(query.get("service"))) {
            answer(exchange, 200, "");
        } else {
            // A real CAS server shows its login form for a request without a session, where this
            // stub answers 400.
            answer(exchange, 400, "");
        }
    }

    private void logout(final HttpExchange exchange) throws IOException {
        final String session = session(exchange);
        if (session != null) {
            sessions.remove(session);
        }
        answer(exchange, 200, "");
    }
}
