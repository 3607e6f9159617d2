/*
 * Stand-in for the publisher's feed server, which can't be had here: a small static HTTP server
 * over a folder, bound to 127.0.0.1 only. It answers with Last-Modified and honours
 * If-Modified-Since with 304 Not Modified. It also stands in for the publisher's sign-in service:
 * POST /signin refuses every login with an error message.
 *
 * Run: java stubs/FeedServer.java PORT FOLDER   (the sample feed is stubs/feed)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FeedServer implements HttpHandler {
    private final File root;

    private FeedServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Port 0 takes any free port; the server's address tells which.
     */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new FeedServer(folder.getCanonicalFile()));
        server.createContext("/signin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 401, "{\"error\":\"Unknown email address or wrong password\"}".getBytes("UTF-8"), "application/json");
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String contentType(String name) {
        String[][] types = {{".xml", "application/atom+xml"}, {".html", "text/html; charset=utf-8"},
                {".manifest", "text/cache-manifest"}, {".css", "text/css"}, {".png", "image/png"},
                {".json", "application/json"}, {".zip", "application/zip"}, {".js", "application/javascript"}};
        for (String[] type : types) {
            if (name.endsWith(type[0])) {
                return type[1];
            }
        }
        return "application/octet-stream";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = new URI(exchange.getRequestURI().getRawPath()).getPath();
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
                send(exchange, 404, "Not found".getBytes("UTF-8"), "text/plain");
                return;
            }
            long modified = file.lastModified() / 1000 * 1000;
            exchange.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(modified)));
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null && modified <= parse(since)) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            send(exchange, 200, Files.readAllBytes(file.toPath()), contentType(file.getName()));
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes("UTF-8"), "text/plain");
        } finally {
            exchange.close();
        }
    }

    private static long parse(String date) {
        try {
            return httpDate().parse(date).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
