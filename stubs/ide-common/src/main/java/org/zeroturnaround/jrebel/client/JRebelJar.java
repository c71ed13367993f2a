// Stand-in for the maker's ide-common library: version information from an agent jar's manifest.
package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JRebelJar {
    private final Attributes attributes;

    public JRebelJar(File jar) throws IOException {
        try (JarFile jf = new JarFile(jar)) {
            Manifest m = jf.getManifest();
            attributes = m == null ? new Attributes() : m.getMainAttributes();
        }
    }

    /** Specification-Version, else Implementation-Version; null if neither is set. */
    public String getVersionString() {
        String v = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
        return v != null ? v : getImplementationVersionString();
    }

    public String getImplementationVersionString() {
        return attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
    }
}
