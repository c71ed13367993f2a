package com.talnolio.jrebel.remoting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncOperationTest {

    @Test
    void uploadsOnlyChangedFilesAndDeletesRemovedOnes(@TempDir Path project) throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        http.start();
        try {
            Path classes = Files.createDirectories(project.resolve("bin/a"));
            Files.writeString(classes.resolve("A.class"), "a");
            Files.writeString(classes.resolve("B.class"), "b");
            Dir dir = new Dir(project.resolve("bin").toFile(), project.toFile(), "classes", List.of(), List.of());
            Map<String, String> cache = new HashMap<>();
            BaseRemoteModule module = new BaseRemoteModule(null, null) {
                public String getName() { return "p"; }
                public Configuration getConf() { return new Configuration("mod", List.of(dir)); }
                public FileNavigator getFileProvider(Dir d) { return new FileSystemBasedNavigator(d); }
                public Map<String, String> getHashCache(URI url) { return cache; }
                public Map<String, String> getAdditionalHeaders() { return Map.of(); }
                public boolean getDeleteFilesOnSync() { return true; }
                public void setDeleteFilesOnSync(boolean delete) { }
            };
            RemoteServerConfiguration server = new RemoteServerConfiguration();
            server.setUrl(URI.create("http://127.0.0.1:" + http.getAddress().getPort() + "/app"));
            SyncOperation sync = new SyncOperation(module, server, new SyncOperationSettings(true));

            assertArrayEquals(new int[] {2, 0}, sync.run());
            assertArrayEquals(new int[] {0, 0}, sync.run());
            Files.writeString(classes.resolve("A.class"), "a2");
            Files.delete(classes.resolve("B.class"));
            requests.clear();
            assertArrayEquals(new int[] {1, 1}, sync.run());
            assertEquals(List.of("PUT /app/agent/files/mod/classes/a/A.class", "DELETE /app/agent/files/mod/classes/a/B.class"), requests);
        } finally {
            http.stop(0);
        }
    }
}
