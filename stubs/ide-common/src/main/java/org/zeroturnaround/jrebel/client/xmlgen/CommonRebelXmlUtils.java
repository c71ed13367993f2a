// Stand-in for the maker's ide-common library: path helpers for rebel.xml.
package org.zeroturnaround.jrebel.client.xmlgen;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class CommonRebelXmlUtils {
    private CommonRebelXmlUtils() {
    }

    /**
     * A path inside projectPath becomes relative to rootPath, with '/' separators ("." for the root itself);
     * any other path is returned as given.
     */
    public static String getPortablePath(String path, Path projectPath, Path rootPath, String projectName) {
        Path p = Paths.get(path).toAbsolutePath().normalize();
        if (!p.startsWith(projectPath.toAbsolutePath().normalize())) {
            return path;
        }
        String rel = rootPath.toAbsolutePath().normalize().relativize(p).toString().replace('\\', '/');
        return rel.isEmpty() ? "." : rel;
    }
}
