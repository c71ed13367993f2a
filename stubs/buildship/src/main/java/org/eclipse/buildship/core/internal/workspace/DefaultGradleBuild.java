// Stand-in for the Gradle integration's build (org.eclipse.buildship.core): connections through the Gradle Tooling
// API to the Gradle installed at -Dgradle.home, else GRADLE_HOME, else /usr/share/gradle.
package org.eclipse.buildship.core.internal.workspace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;

public class DefaultGradleBuild implements InternalGradleBuild {
    private static File installation;
    private final File root;
    private final DefaultModelProvider modelProvider = new DefaultModelProvider(this);

    public DefaultGradleBuild(File root) {
        this.root = root;
    }

    @Override
    public <T> T withConnection(Function<ProjectConnection, ? extends T> action, IProgressMonitor monitor) {
        GradleConnector connector = GradleConnector.newConnector().forProjectDirectory(root);
        // Unlike Buildship, which connects with the Gradle distribution set in the build's
        // configuration, this stub passes the folder found by installation() to the connector
        // whenever that folder exists, whatever the project's settings say.
        File home = installation();
        if (home.isDirectory()) {
            connector.useInstallation(home);
        }
        try (ProjectConnection connection = connector.connect()) {
            return action.apply(connection);
        }
    }

    /**
     * The Tooling API loads only the jars in the installation's lib/. Debian's gradle keeps the third-party jars its
     * modules name (in their *-classpath.properties) in /usr/share/java, so for it a home is made whose lib/ links both.
     */
    private static synchronized File installation() {
        if (installation == null) {
            String env = System.getenv("GRADLE_HOME");
            File home = new File(System.getProperty("gradle.home", env != null ? env : "/usr/share/gradle"));
            installation = home;
            try {
                Path lib = home.toPath().resolve("lib");
                Path made = Files.createTempDirectory("gradle-home");
                Files.createDirectories(made.resolve("lib/plugins"));
                boolean linked = false;
                for (String dir : new String[] {"lib", "lib/plugins"}) {
                    File[] jars = home.toPath().resolve(dir).toFile().listFiles((d, n) -> n.endsWith(".jar"));
                    for (File jar : jars == null ? new File[0] : jars) {
                        Files.createSymbolicLink(made.resolve(dir).resolve(jar.getName()), jar.toPath().toRealPath());
                        try (JarFile jf = new JarFile(jar)) {
                            for (JarEntry e : java.util.Collections.list(jf.entries())) {
                                if (!e.getName().endsWith("-classpath.properties")) {
                                    continue;
                                }
                                Properties p = new Properties();
                                try (InputStream in = jf.getInputStream(e)) {
                                    p.load(in);
                                }
                                for (String name : p.getProperty("runtime", "").split(",")) {
                                    Path shared = Path.of("/usr/share/java", name.trim());
                                    Path link = made.resolve("lib").resolve(name.trim());
                                    if (!name.isBlank() && !Files.exists(lib.resolve(name.trim())) && Files.exists(shared) && !Files.exists(link)) {
                                        Files.createSymbolicLink(link, shared.toRealPath());
                                        linked = true;
                                    }
                                }
                            }
                        }
                    }
                }
                if (linked) {
                    installation = made.toFile();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return installation;
    }

    @Override
    public ModelProvider getModelProvider() {
        return modelProvider;
    }
}
