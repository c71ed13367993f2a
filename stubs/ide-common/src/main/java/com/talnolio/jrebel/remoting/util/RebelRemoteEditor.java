// Stand-in for the maker's ide-common library (remoting): writes rebel-remote.xml.
package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.io.Source;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RebelRemoteEditor {

    private static final Pattern ID = Pattern.compile("<id>\\s*(.*?)\\s*</id>", Pattern.DOTALL);

    private final String moduleId;

    public RebelRemoteEditor(String moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Keeps the module id of an existing rebel-remote.xml.
     */
    public RebelRemoteEditor(Source source) throws IOException {
        try (InputStream in = source.getInputStream()) {
            Matcher m = ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) {
                throw new IOException("No <id> in rebel-remote.xml");
            }
            this.moduleId = m.group(1);
        }
    }

    public byte[] generateXml() {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rebel-remote>\n  <id>" + moduleId
                + "</id>\n</rebel-remote>\n").getBytes(StandardCharsets.UTF_8);
    }
}
