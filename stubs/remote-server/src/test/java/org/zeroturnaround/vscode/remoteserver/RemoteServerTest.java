package org.zeroturnaround.vscode.remoteserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteServerTest {

    private final HttpClient client = HttpClient.newHttpClient();

    private HttpResponse<String> send(RemoteServer server, String method, String path, String body, String password) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/app" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (password != null) {
            request.header("X-Rebel-Password", password);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void storesAndDeletesFilesPerModule(@TempDir Path storage) throws Exception {
        RemoteServer server = new RemoteServer(0, storage, "secret");
        try {
            assertEquals(401, send(server, "GET", "/agent/info", null, null).statusCode());
            assertEquals("1.0", send(server, "GET", "/agent/info", null, "secret").body());
            assertEquals(204, send(server, "PUT", "/agent/files/mod/classes/a/A.class", "data", "secret").statusCode());
            assertEquals("data", Files.readString(storage.resolve("mod/classes/a/A.class")));
            assertEquals(400, send(server, "PUT", "/agent/files/mod/../../x", "data", "secret").statusCode());
            assertEquals(204, send(server, "DELETE", "/agent/files/mod/classes/a/A.class", null, "secret").statusCode());
            assertFalse(Files.exists(storage.resolve("mod/classes/a/A.class")));
        } finally {
            server.stop();
        }
    }
}
