/*
 * Stand-in for the dictionary download server (outside the app, not available here). It serves
 * the files of one folder by name over HTTP with Content-Length and Last-Modified, and answers a
 * "Range: bytes=N-" request with the rest of the file (206, Content-Range); a name it does not
 * have gets 404. dropNextAfter(n) cuts the next answer after n bytes, as a lost connection does;
 * sendLastModified(false) leaves Last-Modified out, as some servers do.
 * Run it on this machine's loopback at the port of the download setting
 * (AppConfig.getString("download_url")):
 *   java -cp target/classes com.fenlerel.stubs.DownloadServerStandIn [port] [folder]
 */
package com.fenlerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DownloadServerStandIn {

    private final HttpServer server;
    private final File folder;
    private volatile long dropAfter = -1;
    private volatile long bytesSent;
    private volatile boolean lastModified = true;

    public DownloadServerStandIn(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Whether answers carry a Last-Modified header. */
    public void sendLastModified(boolean send) {
        lastModified = send;
    }

    /** The next answer stops after this many bytes of the file. */
    public void dropNextAfter(long bytes) {
        dropAfter = bytes;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (lastModified)
            exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(file.lastModified())));

        int start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            if (start > data.length) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            exchange.sendResponseHeaders(206, data.length - start);
        } else {
            exchange.sendResponseHeaders(200, data.length);
        }

        int length = data.length - start;
        long drop = dropAfter;
        dropAfter = -1;
        if (drop >= 0 && drop < length)
            length = (int) drop;
        bytesSent += length;
        OutputStream out = exchange.getResponseBody();
        out.write(data, start, length);
        out.flush();
    }

    /** Bytes of files sent so far (counted as each answer starts). */
    public long getBytesSent() {
        return bytesSent;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new DownloadServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 47102,
                new File(args.length > 1 ? args[1] : "src/main/assets")).start();
    }
}
