// Stand-in for the maker's ide-common library: an agent installation (its jar, or a native library in its lib/ folder).
package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.util.Locale;

import org.zeroturnaround.common.Maybe;

public class JRebel {
    private final File agent;

    public JRebel(File agent) {
        this.agent = agent;
    }

    public NativeAgent getNativeAgent() {
        File parent = agent.getAbsoluteFile().getParentFile();
        File lib = agent.getName().endsWith(".jar") ? new File(parent, "lib") : parent;
        return new NativeAgent(lib);
    }

    /** The native agent libraries of the installation's lib/ folder. */
    public static class NativeAgent {
        private final File libDir;

        NativeAgent(File libDir) {
            this.libDir = libDir;
        }

        /**
         * The library for this OS and the given architecture: [lib]jrebel{32|64}[-arch].{dll|dylib|so},
         * the architecture-specific name first.
         */
        public Maybe<File> agentLibForCurrentOS(String osArch) {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String arch = osArch == null ? "" : osArch.toLowerCase(Locale.ROOT);
            String prefix = os.contains("win") ? "" : "lib";
            String ext = os.contains("win") ? ".dll" : os.contains("mac") ? ".dylib" : ".so";
            String base = prefix + "jrebel" + (arch.contains("64") ? "64" : "32");
            for (String name : new String[] {base + "-" + arch + ext, base + ext}) {
                File f = new File(libDir, name);
                if (f.isFile()) {
                    return Maybe.some(f);
                }
            }
            return Maybe.none();
        }
    }
}
