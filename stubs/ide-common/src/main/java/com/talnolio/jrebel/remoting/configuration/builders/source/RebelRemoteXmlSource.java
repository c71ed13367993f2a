// Stand-in for the maker's ide-common library (remoting): rebel-remote.xml from a file.
package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class RebelRemoteXmlSource implements ConfigurationSource {

    private final File file;

    public RebelRemoteXmlSource(File file) {
        this.file = file;
    }

    @Override
    public String getContent() throws IOException {
        return Files.readString(file.toPath());
    }

    @Override
    public String getDescription() {
        return file.getPath();
    }
}
