/*
 * Stand-in for the publisher's feed server, which can't be had here: a small static HTTP server
 * over a folder, bound to 127.0.0.1 only. It answers with Last-Modified and honours
 * If-Modified-Since with 304 Not Modified. It also stands in for the publisher's sign-in service:
 * POST /signin refuses every login with an error message.
 *
 * It also stands in for the publisher's remote-config server, over HTTPS on 127.0.0.1 with a
 * keystore it makes for itself at start (keytool, certificate for IP 127.0.0.1): a request for a
 * missing "<name>.zip" is answered with the folder "<name>" zipped.
 *
 * Run: java stubs/FeedServer.java PORT FOLDER [HTTPS_PORT HTTPS_FOLDER]
 *   e.g. java stubs/FeedServer.java 8321 stubs/feed 8443 stubs/remote-config
 * The keystore is target/stub-keystore.p12 (password "stubstub"); only the tests and the README's
 * run trust it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer implements HttpHandler {
    private final File root;

    private FeedServer(File root) {
        this.root = root;
    }

    public static final String KEYSTORE_PASSWORD = "stubstub";

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
        if (args.length >= 4) {
            File keyStore = new File("target/stub-keystore.p12");
            HttpsServer https = startHttps(Integer.parseInt(args[2]), new File(args[3]), keyStore);
            System.out.println("Serving " + args[3] + " on https://127.0.0.1:" + https.getAddress().getPort() + "/ (keystore " + keyStore + ")");
        }
    }

    /**
     * The same, over HTTPS, with a certificate for 127.0.0.1 kept in keyStore, which is made
     * with keytool where it does not exist.
     */
    public static HttpsServer startHttps(int port, File folder, File keyStore) throws Exception {
        if (!keyStore.isFile()) {
            keyStore.getAbsoluteFile().getParentFile().mkdirs();
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "365", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", KEYSTORE_PASSWORD)
                    .inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", new FeedServer(folder.getCanonicalFile()));
        server.start();
        return server;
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
            File zipped = new File(file.getPath().replaceFirst("\\.zip$", ""));
            boolean zip = !file.exists() && path.endsWith(".zip") && zipped.isDirectory();
            if (!file.getPath().startsWith(root.getPath()) || !(file.isFile() || zip)) {
                send(exchange, 404, "Not found".getBytes("UTF-8"), "text/plain");
                return;
            }
            long modified = (zip ? newest(zipped) : file.lastModified()) / 1000 * 1000;
            exchange.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(modified)));
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null && modified <= parse(since)) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            send(exchange, 200, zip ? zip(zipped) : Files.readAllBytes(file.toPath()), contentType(file.getName()));
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes("UTF-8"), "text/plain");
        } finally {
            exchange.close();
        }
    }

    private static long newest(File folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder.toPath())) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                if (Files.isRegularFile(file)) {
                    zip.putNextEntry(new ZipEntry(folder.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
                    zip.write(Files.readAllBytes(file));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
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
