// Stand-in for the remote application server's agent endpoint that remoting syncs to.
package org.zeroturnaround.vscode.remoteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Listens on 127.0.0.1. GET .../agent/info answers the version; PUT and DELETE
 * .../agent/files/{module id}/{remote path} store and delete a file under {storage}/{module id}.
 * With a password every request needs the header X-Rebel-Password.
 * Usage: java -jar remote-server-1.0.jar PORT STORAGE_DIR [PASSWORD]
 */
public class RemoteServer {

    public static final String VERSION = "1.0";

    private final HttpServer server;
    private final Path storage;
    private final String password;

    public RemoteServer(int port, Path storage, String password) throws IOException {
        this.storage = storage.toAbsolutePath().normalize();
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        RemoteServer server = new RemoteServer(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("Remote server " + VERSION + " at http://127.0.0.1:" + server.getPort() + "/ storing into " + server.storage);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String rest = path.contains("/agent/") ? path.substring(path.indexOf("/agent/") + 7) : "";
            System.out.println(method + " " + path);
            if (password != null && !password.equals(exchange.getRequestHeaders().getFirst("X-Rebel-Password"))) {
                reply(exchange, 401, "Wrong or missing password");
            } else if (rest.equals("info") && method.equals("GET")) {
                reply(exchange, 200, VERSION);
            } else if (rest.startsWith("files/") && (method.equals("PUT") || method.equals("DELETE"))) {
                Path file = storage.resolve(rest.substring(6)).normalize();
                if (!file.startsWith(storage) || storage.relativize(file).getNameCount() < 2) {
                    reply(exchange, 400, "Bad file path");
                    return;
                }
                if (method.equals("PUT")) {
                    Files.createDirectories(file.getParent());
                    Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.deleteIfExists(file);
                }
                reply(exchange, 204, null);
            } else {
                reply(exchange, 404, "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
