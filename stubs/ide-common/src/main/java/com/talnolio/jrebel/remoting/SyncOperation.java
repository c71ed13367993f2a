// Stand-in for the maker's ide-common library (remoting): one sync of a module to one server.
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.ServerRequest;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

/**
 * Uploads the files whose content hash differs from the server's entry in the module's hash cache;
 * files in the cache that the module no longer has are deleted on the server when the settings say so.
 */
public class SyncOperation {

    public interface Listener {
        void onDone();
    }

    private final BaseRemoteModule module;
    private final RemoteServerConfiguration server;
    private final SyncOperationSettings settings;

    public SyncOperation(BaseRemoteModule module, RemoteServerConfiguration server, SyncOperationSettings settings) {
        this.module = module;
        this.server = server;
        this.settings = settings;
    }

    /**
     * Returns {uploaded, deleted}.
     */
    public int[] run() throws IOException, InterruptedException {
        Configuration conf = module.getConf();
        if (conf == null) {
            throw new IllegalStateException("remoting configuration of " + module.getName() + " is broken");
        }
        Map<String, String> cache = module.getHashCache(server.getUrl());
        Map<String, String> headers = module.getAdditionalHeaders();
        Set<String> present = new HashSet<>();
        int[] counts = new int[2];
        for (Dir dir : conf.getDirs()) {
            for (RebelFile file : module.getFileProvider(dir).getFiles()) {
                byte[] data;
                try (InputStream in = file.getSource().getInputStream()) {
                    data = in.readAllBytes();
                }
                String path = file.getRemotePath();
                String hash = hash(data);
                present.add(path);
                if (!hash.equals(cache.get(path))) {
                    ServerRequest.send(server, "PUT", ServerRequest.filePath(conf.getModuleId(), path), data, headers);
                    cache.put(path, hash);
                    counts[0]++;
                }
            }
        }
        if (settings.isDeleteFiles()) {
            for (String path : new ArrayList<>(cache.keySet())) {
                if (!present.contains(path)) {
                    ServerRequest.send(server, "DELETE", ServerRequest.filePath(conf.getModuleId(), path), null, headers);
                    cache.remove(path);
                    counts[1]++;
                }
            }
        }
        return counts;
    }

    public static String hash(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
