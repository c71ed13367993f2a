/*
 * Runs the host subprocess on a copied Gradle sample, enables projects with the enable command,
 * and checks two things: the rebel.xml files written into the project folders, and the module
 * lines written to jrebel-ide.log under the host's rebel base. Each test owns its host in
 * try-with-resources, so the host is shut down even when an assertion fails. Every check for one
 * build stays inside that one block.
 */
package org.zeroturnaround.vscode.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Enabling Gradle projects (Buildship stand-in, the Gradle helper plugin, jrPrintArtifact) on a war build and a multi-project
 * build. Gradle is slow: one host per build, all checks in it.
 */
class GradleProjectsTest {
    /**
     * Command ids go in the command field of a request. For ENABLE the arguments are the project
     * name and the new enabled state.
     */
    static final String ENABLE = "org.zeroturnaround.vscode.config.enabledisable";
    static final String CONF = "org.zeroturnaround.vscode.config.configurationcommand";

    /**
     * Reads the whole log again on each call, so a check sees everything written up to that
     * moment. The file lives in the rebel base that the host gets as -Drebel.base.
     */
    static String log(Host host) throws Exception {
        return Files.readString(host.rebelBase.resolve("jrebel-ide.log"));
    }

    @Test
    void warProjectGetsWebAppDirAndDefaultClasspath() throws Exception {
        try (Host host = Host.start("gradle-war")) {
            Path dir = host.folders.get(0);
            // request blocks until the host answers, so the rebel.xml below is only read after
            // enabling has been answered with true.
            assertEquals(true, host.request(ENABLE, "gradle-war", true));
            String xml = Files.readString(dir.resolve("src/main/resources/rebel.xml"));
            // Without the classpath option the classpath dir is bin/main, and the war build adds a
            // link from the root target to src/main/webapp. The expected text also fixes the
            // newline and tab indentation of the generated XML.
            assertTrue(xml.contains("<dir name=\"" + dir.resolve("bin/main") + "\"/>"), xml);
            assertTrue(xml.contains("<link target=\"/\">\n\t\t\t<dir name=\"" + dir.resolve("src/main/webapp") + "\"/>"), xml);
            assertTrue(log(host).contains("from module name 'gradle-war', group 'com.example', artifactId 'store'"), "from jrPrintArtifact");
        }
    }

    @Test
    void multiProjectWithGradleClassesDirs() throws Exception {
        // The system property makes the classpath use Gradle's class folders, which show up as
        // build/classes/java/main in both projects below.
        try (Host host = new Host(List.of("-Drebel.ide.vscode.use_gradle_classpath_in_conf_file=true"), "gradle-multi")) {
            Path web = host.folders.get(0).resolve("web");
            Path lib = host.folders.get(0).resolve("lib");
            assertEquals(true, host.request(ENABLE, "web", true));
            assertEquals(true, host.request(ENABLE, "lib", true));

            assertEquals(web.resolve("res/rebel.xml").toString(), host.request(CONF, "getRebelXmlPath", "web"),
                    "in the resource folder of Gradle's model, not in the src/main/resources folder beside it");
            String xml = Files.readString(web.resolve("res/rebel.xml"));
            assertTrue(xml.contains("<classpath>\n\t\t<dir name=\"" + web.resolve("build/classes/java/main") + "\"/>\n\t</classpath>"), xml);
            assertTrue(xml.contains("<link target=\"/\">\n\t\t\t<dir name=\"" + web.resolve("site") + "\"/>"), xml);

            // The lib project's rebel.xml is read from src/main/resources, while web's is under
            // res, so the place is chosen per project.
            xml = Files.readString(lib.resolve("src/main/resources/rebel.xml"));
            assertTrue(xml.contains("<classpath>\n\t\t<dir name=\"" + lib.resolve("build/classes/java/main") + "\"/>\n\t</classpath>"), xml);
            assertFalse(xml.contains("<web>"), "no web part without the war plugin");
            // Each of the two enabled projects must leave its own module line in the same log
            // file.
            assertTrue(log(host).contains("module name 'web', group 'org.demo', artifactId 'web'"));
            assertTrue(log(host).contains("module name 'lib', group 'org.demo', artifactId 'lib'"));
        }
    }
}
