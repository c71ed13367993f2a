// Stand-in for the Java language server's resource helpers (org.eclipse.jdt.ls.core).
package org.eclipse.jdt.ls.core.internal;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Collection;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static IPath canonicalFilePathFromURI(String uri) {
        try {
            // A non-file URI throws here, while the language server's version returns null.
            return Path.fromOSString(new File(URI.create(uri)).getCanonicalPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean isContainedIn(IPath location, Collection<IPath> paths) {
        return location != null && paths.stream().anyMatch(p -> p.isPrefixOf(location));
    }
}
