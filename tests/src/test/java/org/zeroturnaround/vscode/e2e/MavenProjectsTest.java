/*
 * Starts one host on two Maven samples, enables both before any test, and checks the rebel.xml and
 * rebel-remote.xml files written for them. Both tests share the host and rely on the enabling done
 * in start. Their order is not fixed by any annotation.
 */
package org.zeroturnaround.vscode.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Enabling Maven projects (m2e stand-in): rebel.xml place, web part from the war plugin, remote id. */
class MavenProjectsTest {
    static final String P = "org.zeroturnaround.vscode.config.";
    /**
     * Shared by both tests. folders.get(0) is maven-war and folders.get(1) is maven-jar, in the
     * order passed to start.
     */
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start("maven-war", "maven-jar");
        // The tests read the generated files without waiting, so enabling must be finished when
        // these answers arrive.
        assertEquals(true, host.request(P + "enabledisable", "maven-war", true));
        assertEquals(true, host.request(P + "enabledisable", "maven-jar", true));
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void rebelXmlInResourceFolderWithWebResourcesAndWarSourceDir() throws Exception {
        Path war = host.folders.get(0);
        String xml = Files.readString(war.resolve("src/main/resources/rebel.xml"));
        // A webResources entry becomes a link with its own target path, its directory, and its
        // include and exclude patterns; the default webapp link is written as well.
        assertTrue(xml.contains("<link target=\"static/\">\n\t\t\t<dir name=\"" + war.resolve("web-extra") + "\">\n\t\t\t\t"
                + "<include name=\"**/*.css\"/>\n\t\t\t\t<exclude name=\"old/**\"/>"), xml);
        assertTrue(xml.contains("<link target=\"/\">\n\t\t\t<dir name=\"" + war.resolve("src/main/webapp") + "\"/>"), xml);
        assertFalse(xml.contains("missing"), "a webResources directory that does not exist is left out");

        Path jar = host.folders.get(1);
        // maven-jar has no src/main/resources, so its rebel.xml goes to conf, its first resource
        // folder.
        assertTrue(Files.exists(jar.resolve("conf/rebel.xml")), "the first resource folder when there is no src/main/resources");
        assertEquals(jar.resolve("conf/rebel.xml").toString(), host.request(P + "configurationcommand", "getRebelXmlPath", "maven-jar"),
                "the POM's resource folders are source folders");
        assertFalse(Files.exists(jar.resolve("src/main/resources")));
        assertFalse(Files.readString(jar.resolve("conf/rebel.xml")).contains("<web>"), "no web part without war packaging");
    }

    @Test
    void remoteIdFromGroupAndArtifactId() throws Exception {
        // Adds one remote server. The configuration below selects servers by INSTANCE with an
        // empty id list and no deletion on sync.
        host.request(P + "remotingcommand", "addRemoteServerConfiguration", Map.of("name", "s", "url", "http://b.example:9/",
                "useServerAuthentication", false, "useHttpBasicAuthentication", false));
        Map<String, Object> remoting = Map.of("serverSelection", "INSTANCE", "selectedServerIds", java.util.List.of(), "deleteFilesOnSync", false);
        for (String name : new String[] {"maven-war", "maven-jar"}) {
            // Turning remoting on writes rebel-remote.xml next to each project's rebel.xml, with
            // an id that joins groupId and artifactId with a dot, as in com.example.shop.
            host.request(P + "configurationcommand", "updateJRebelProjectConfiguration", name, Map.of("isJRebelProject", true,
                    "isJRebelRemotingProject", true, "useRelativePaths", false, "isIdeRebelXmlGenerationType", true,
                    "hasCustomXmlDirectory", false, "remotingConf", remoting));
        }
        assertTrue(Files.readString(host.folders.get(0).resolve("src/main/resources/rebel-remote.xml")).contains("<id>com.example.shop</id>"));
        assertTrue(Files.readString(host.folders.get(1).resolve("conf/rebel-remote.xml")).contains("<id>com.example.tools</id>"));
    }
}
