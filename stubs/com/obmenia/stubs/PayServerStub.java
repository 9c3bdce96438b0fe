/*
 * Stand-in for the maker's pay server and log-report server, which can't be had: a small HTTP
 * server on 127.0.0.1. POST /pay with op=Payquery answers {"info":{"success":"1"}} for an order
 * that a test marked paid and "0" for every other; POST /report keeps each pay report it receives.
 */
package com.obmenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PayServerStub {
    /** The form of each Payquery received, in order. */
    public final List<Map<String, String>> queries = new CopyOnWriteArrayList<>();
    /** The form of each pay report received, in order. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public PayServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pay", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = readForm(exchange);
                queries.add(form);
                String success = paidOrders.contains(form.get("oi")) ? "1" : "0";
                answer(exchange, "{\"info\":{\"success\":\"" + success + "\"}}");
            }
        });
        server.createContext("/report", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reports.add(readForm(exchange));
                answer(exchange, "{}");
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Only a test's own call marks an order paid. */
    public void markPaid(String orderId) {
        paidOrders.add(orderId);
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
