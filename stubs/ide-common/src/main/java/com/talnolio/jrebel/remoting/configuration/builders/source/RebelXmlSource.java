// Stand-in for the maker's ide-common library (remoting): rebel.xml from a file or from saved text.
package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class RebelXmlSource implements ConfigurationSource {

    private final File file;
    private final String content;

    public RebelXmlSource(File file) {
        this.file = file;
        this.content = null;
    }

    public RebelXmlSource(String content) {
        this.file = null;
        this.content = content;
    }

    @Override
    public String getContent() throws IOException {
        return file != null ? Files.readString(file.toPath()) : content;
    }

    @Override
    public String getDescription() {
        return file != null ? file.getPath() : "saved rebel.xml";
    }
}
