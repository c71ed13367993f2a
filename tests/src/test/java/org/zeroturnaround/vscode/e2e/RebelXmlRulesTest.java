/*
 * Checks where rebel.xml is written when a project is enabled, how an existing one is reused, and
 * how a folder nested in a source folder is split out of it in .classpath. One host is started
 * before all tests with three project folders and closed after them. Each test takes its own
 * folder by index, matching the order of names given to Host.start, so the tests share the host
 * but not the projects.
 */
package org.zeroturnaround.vscode.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Where rebel.xml goes, and when a project counts as enabled. */
class RebelXmlRulesTest {
    /**
     * Prefix shared by the command ids sent to the host; CONF names the configuration command,
     * whose first argument is the sub-command.
     */
    static final String P = "org.zeroturnaround.vscode.config.";
    static final String CONF = P + "configurationcommand";
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start("source-folders", "maven-nested-resources", "plain-folder");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void bestSourceFolder() throws Exception {
        // Empty folders zz and aa exist before the build and before enabling; with no
        // src/main/resources present, the file goes to aa, the first by name.
        Path folder = host.folders.get(0);
        Files.createDirectories(folder.resolve("zz"));
        Files.createDirectories(folder.resolve("aa"));
        host.request("host.build");
        host.request(P + "enabledisable", "source-folders", true);
        assertTrue(Files.exists(folder.resolve("aa/rebel.xml")), "alphabetically first source folder");

        // After aa/rebel.xml is deleted and src/main/resources is added, a build alone recreates
        // the file, so an enabled project gets a missing rebel.xml back and src/main/resources
        // ranks above aa.
        Files.delete(folder.resolve("aa/rebel.xml"));
        Files.createDirectories(folder.resolve("src/main/resources"));
        host.request("host.build");
        assertTrue(Files.exists(folder.resolve("src/main/resources/rebel.xml")), "src/main/resources is preferred");

        // Moving the file into zz shows that an existing rebel.xml beats both rules: the default
        // XML directory and the reported path follow it to zz after the next build.
        Files.move(folder.resolve("src/main/resources/rebel.xml"), folder.resolve("zz/rebel.xml"));
        host.request("host.build");
        assertEquals("zz", ((Map<?, ?>) host.request(CONF, "getProjectJRebelConfiguration", "source-folders")).get("defaultXmlDirectory"));
        assertEquals(folder.resolve("zz/rebel.xml").toString(), host.request(CONF, "getRebelXmlPath", "source-folders"));
    }

    @Test
    void folderInsideSourceFolderIsExcludedFromIt() throws Exception {
        Path folder = host.folders.get(1);
        host.request(P + "enabledisable", "maven-nested-resources", true);
        // Enabling puts rebel.xml in src/main/java/conf; .classpath must then exclude conf/ from
        // src/main/java and list src/main/java/conf as its own source entry, and the preferences
        // must record maven as the id source.
        assertTrue(Files.exists(folder.resolve("src/main/java/conf/rebel.xml")));
        String classpath = Files.readString(folder.resolve(".classpath"));
        assertTrue(classpath.contains("excluding=\"conf/\" kind=\"src\" path=\"src/main/java\""), classpath);
        assertTrue(classpath.contains("kind=\"src\" path=\"src/main/java/conf\""), classpath);
        assertTrue(Files.readString(host.rebelBase.resolve("preferences.properties")).contains("ide.rebel-xml.id.source=maven"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void existingRebelXmlMeansEnabledAndIsKept() throws Exception {
        Path folder = host.folders.get(2);
        // getAvailableProjects takes folder URIs and answers a list of maps; the name is read from
        // it because isenabled looks the project up by name.
        List<Map<String, Object>> projects = (List<Map<String, Object>>) host.request(CONF, "getAvailableProjects", List.of(folder.toUri().toString()));
        String name = (String) projects.get(0).get("name");
        String mine = "<application xmlns=\"http://www.zeroturnaround.com\"><classpath><dir name=\"/mine\"/></classpath></application>";
        // A hand-written rebel.xml in src, with no enable request, must make the project count as
        // enabled, and the next build must leave its text unchanged.
        Files.writeString(folder.resolve("src/rebel.xml"), mine);
        assertEquals(true, host.request(P + "isenabled", name));
        host.request("host.build");
        assertEquals(mine, Files.readString(folder.resolve("src/rebel.xml")));
    }
}
