// Stand-in for the maker's ide-common library: a nightly build found by the lookup (a zip in the nightly folder).
package org.zeroturnaround.jrebel.client.nightly;

import java.io.File;

public class NightlyDto {
    public final File build;
    public final String version;

    public NightlyDto(File build) {
        this.build = build;
        this.version = build.getName().replaceFirst("(?i)\\.zip$", "");
    }
}
