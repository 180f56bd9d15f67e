/*
 * Stand-in for the app's remote hosts (the file host, the live stream with its status page and the
 * playlist host), which cannot be reached here. A small static HTTP server on 127.0.0.1 that serves
 * the files under stubs/www; the app's resource arrays point their remote entries at it.
 *
 * Run: java stubs/server/StubServer.java [port] [root]   (defaults: 8632, stubs/www)
 * Tests start it in-process with StubServer.start(port, root).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubServer {

    public static HttpServer start(int port, final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        // A folder stands for the live stream that it holds.
        if (file.isDirectory()) {
            file = new File(file, "stream");
        }
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) {
            return "text/html";
        }
        if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return "audio/ogg";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8632;
        File root = new File(args.length > 1 ? args[1] : "stubs/www");
        start(port, root);
        System.out.println("Stub server on http://127.0.0.1:" + port + "/ serving " + root);
    }
}
