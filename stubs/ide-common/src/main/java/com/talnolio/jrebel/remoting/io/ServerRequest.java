// Stand-in for the maker's ide-common library (remoting): the HTTP requests to the remote-server stand-in.
package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

/**
 * Wire format: GET {url}/agent/info answers the server version as text; PUT and DELETE
 * {url}/agent/files/{module id}/{remote path} store and delete one file. The server password goes
 * in the header X-Rebel-Password, HTTP basic authentication in Authorization.
 */
public class ServerRequest {

    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public static String filePath(String moduleId, String remotePath) {
        try {
            return new URI(null, null, "/agent/files/" + moduleId + "/" + remotePath, null).getRawPath();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the response body; a status other than 2xx is an IOException.
     */
    public static String send(RemoteServerConfiguration server, String method, String path, byte[] body,
            Map<String, String> headers) throws IOException, InterruptedException {
        String base = server.getUrl().toString().replaceAll("/+$", "");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(30))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (headers != null) {
            headers.forEach(request::header);
        }
        if (server.isUseServerAuthentication()) {
            request.header("X-Rebel-Password", server.getServerAuthenticationPassword());
        }
        if (server.isUseHttpBasicAuthentication()) {
            String user = server.getHttpBasicAuthenticationUser() + ":" + server.getHttpBasicAuthenticationPassword();
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode() + " from " + base + path + ": " + response.body());
        }
        return response.body();
    }
}
