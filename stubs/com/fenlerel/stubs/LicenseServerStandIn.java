/*
 * Stand-in for the licence server (outside the app, not available here). It answers every
 * activation or verification request that ActivationThread posts with a refusal: result code 1
 * on the first line of the reply. It accepts no key. Run it on this machine's loopback at the
 * port of the licence server setting (AppConfig.getString("licence_server_url")):
 *   java -cp target/classes com.fenlerel.stubs.LicenseServerStandIn [port]
 */
package com.fenlerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenseServerStandIn {

    /** The result code of every answer: the key is refused. */
    public static final int REFUSED = 1;

    private final HttpServer server;
    private volatile int requestCount;

    public LicenseServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[1024];
                while (in.read(buffer) > 0) {
                }
                in.close();
                requestCount++;
                byte[] answer = (REFUSED + "\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getRequestCount() {
        return requestCount;
    }

    public static void main(String[] args) throws IOException {
        new LicenseServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8470).start();
    }
}
