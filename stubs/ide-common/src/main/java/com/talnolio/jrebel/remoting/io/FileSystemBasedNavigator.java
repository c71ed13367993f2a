// Stand-in for the maker's ide-common library (remoting): lists a dir's files from disk.
package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.configuration.Dir;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileSystemBasedNavigator implements FileNavigator {

    private final Dir dir;

    public FileSystemBasedNavigator(Dir dir) {
        this.dir = dir;
    }

    /**
     * The dir's regular files that match its patterns; a missing dir is an error.
     */
    @Override
    public List<RebelFile> getFiles() {
        Path root = Paths.get(dir.getAbsolutePath());
        if (!Files.isDirectory(root)) {
            throw new IllegalStateException("Folder '" + root + "' does not exist.");
        }
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile)
                    .map(f -> new RebelFile(() -> Files.newInputStream(f), dir.calculateRemotePath(root.relativize(f).toString().replace('\\', '/')), dir))
                    .filter(f -> dir.matchesPattern(f.getRemotePath()))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
