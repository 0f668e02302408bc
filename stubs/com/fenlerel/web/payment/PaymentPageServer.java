package com.fenlerel.web.payment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the web payment host, which lives outside the app and cannot be had here: a tiny
 * HTTP server on this machine's loopback that serves the plain card payment page and the bulk
 * promotion page the app's settings point at (string payment_url_card, setting
 * bulk_notification_url). The card page answers unpaid: whatever the query, it sends the web view
 * on to its answer page with a result that holds no transaction (fragment #//result, read by the
 * app as host "result"), which the app takes as a failed payment. Tests start it; no run reaches a
 * real payment host.
 */
public final class PaymentPageServer {

    public static final String CARD_PATH = "/card";
    public static final String ANSWER_PATH = "/card/answer";
    public static final String PROMO_PATH = "/promo";
    public static final String UNPAID_ANSWER = "#//result";

    private final HttpServer server;

    /** Serves on the loopback at the given port (0 for any free one) until stop. */
    public PaymentPageServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (CARD_PATH.equals(path)) {
            exchange.getResponseHeaders().set("Location", ANSWER_PATH + UNPAID_ANSWER);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else if (ANSWER_PATH.equals(path)) {
            send(exchange, 200, "<html><body><p>The payment was not made.</p></body></html>");
        } else if (PROMO_PATH.equals(path)) {
            send(exchange, 200, "<html><body><p>Promotion</p></body></html>");
        } else {
            send(exchange, 404, "<html><body><p>Not found</p></body></html>");
        }
    }

    private static void send(HttpExchange exchange, int status, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
