/*
 * Starts one host on an Eclipse project and a plain folder and takes both through enabling,
 * rebel.xml generation, relative and custom paths, and builder regeneration. The tests run in
 * @Order sequence because each starts from the files and settings the previous one left. Two
 * clientAnswers handlers play the client side of the generation token: save stores the token by
 * folder URI, and load records which URI was asked for. names holds the project names the host
 * reports, in folder order, and output gives each project's expected class output folder.
 */
package org.zeroturnaround.vscode.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Enabling projects and generating rebel.xml, on an Eclipse project and a plain folder. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProjectEnablementTest {
    static final String P = "org.zeroturnaround.vscode.config.";
    static final String CONF = P + "configurationcommand";
    static Host host;
    /**
     * Project names in folder order; the plain folder's name also locates its project in the
     * workspace.
     */
    static List<String> names;
    /**
     * Tokens saved by the host, keyed by the folder URI in the first argument.
     */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /**
     * URIs the host asked to load; cleared right before each check.
     */
    static final List<String> loads = new CopyOnWriteArrayList<>();

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() throws Exception {
        host = Host.start("eclipse-project", "plain-folder");
        // Map.put returns the previous token or null, and that value becomes the answer sent back
        // to the host.
        host.clientAnswers.put("jrebel-vscode.saveRebelXmlGenerationToken", a -> tokens.put((String) a.get(0), (String) a.get(1)));
        host.clientAnswers.put("jrebel-vscode.loadRebelXmlGenerationToken", a -> {
            loads.add((String) a.get(0));
            return tokens.get(a.get(0));
        });
        host.request(P + "clientreadyfornotifications");
        // The tests assume that getAvailableProjects lists the projects in the order of these
        // folder URIs.
        List<String> uris = host.folders.stream().map(f -> f.toUri().toString()).collect(Collectors.toList());
        names = ((List<Map<String, Object>>) host.request(CONF, "getAvailableProjects", uris)).stream()
                .map(p -> (String) p.get("name")).collect(Collectors.toList());
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    static String rebelXml(int i, String dir) throws Exception {
        return Files.readString(host.folders.get(i).resolve(dir).resolve("rebel.xml"));
    }

    static String output(int i) {
        // The Eclipse project builds into bin inside its own folder, while the plain folder's
        // project lives in the workspace and builds into bin there.
        return (i == 0 ? host.folders.get(0) : host.dir.resolve("workspace").resolve(names.get(1))).resolve("bin").toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> conf(int i) throws Exception {
        return (Map<String, Object>) host.request(CONF, "getProjectJRebelConfiguration", names.get(i));
    }

    @Test
    @Order(1)
    void enableDisableAndIsEnabled() throws Exception {
        // Both projects go through the same sequence. notes is the count of notifications before
        // enabling, so only new ones are checked.
        for (int i = 0; i < 2; i++) {
            String name = names.get(i);
            Path description = i == 0 ? host.folders.get(0).resolve(".project") : host.dir.resolve("workspace/" + name + "/.project");
            int notes = host.notifications(P + "notification").size();
            assertEquals(false, host.request(P + "isenabled", name));

            assertEquals(true, host.request(P + "enabledisable", name, true));
            assertEquals(true, host.request(P + "isenabled", name));
            // Enabling adds the nature and builder to the project description and writes rebel.xml
            // into src with the output folder as a classpath dir.
            assertTrue(Files.readString(description).contains("jrebelNature") && Files.readString(description).contains("rebelXmlBuilder"));
            assertTrue(rebelXml(i, "src").contains("<dir name=\"" + output(i) + "\"/>"));
            assertEquals(notes + 1, host.notifications(P + "notification").size(), "redeploy notification");
            assertTrue(host.notifications(P + "notification").get(notes).toString().contains("Redeploy"));
            // Enabling again is accepted but sends no second redeploy notification.
            host.request(P + "enabledisable", name, true);
            assertEquals(notes + 1, host.notifications(P + "notification").size(), "only when it becomes enabled");

            // Remoting is switched on here so the check after disabling can show that disabling
            // switches it off too.
            host.request(P + "remotingcommand", "updateRemotingEnablement", name, true);
            assertEquals(true, conf(i).get("isJRebelRemotingProject"));
            assertEquals(true, host.request(P + "enabledisable", name, false));
            assertEquals(false, host.request(P + "isenabled", name));
            assertFalse(Files.readString(description).contains("jrebelNature"));
            assertFalse(Files.exists(host.folders.get(i).resolve("src/rebel.xml")));
            // Disabling moves rebel.xml under conf-backup in the rebel base, at a path that
            // repeats the file's absolute path. For example,
            // /tmp/e2e1/eclipse-project/src/rebel.xml is backed up as
            // rebel-base/conf-backup/tmp/e2e1/eclipse-project/src/rebel.xml.
            assertTrue(Files.exists(host.rebelBase.resolve("conf-backup" + host.folders.get(i).resolve("src/rebel.xml"))));
            assertEquals(false, conf(i).get("isJRebelRemotingProject"));

            // updateJRebelEnablement re-enables the project and answers with its configuration,
            // naming src as the default rebel.xml folder.
            Map<String, Object> c = (Map<String, Object>) host.request(CONF, "updateJRebelEnablement", name, true);
            assertEquals(true, c.get("isJRebelProject"));
            assertEquals("src", c.get("defaultXmlDirectory"));
            assertTrue(Files.exists(host.folders.get(i).resolve("src/rebel.xml")));
        }
        // enabledisable without its boolean argument is refused.
        assertTrue(String.valueOf(host.answer(P + "enabledisable", names.get(0)).get("error")).startsWith("Unsupported command"));
        // An unknown project is reported as not enabled rather than as an error.
        assertEquals(false, host.request(P + "isenabled", "no-such-project"));
    }

    @Test
    @Order(2)
    void generationTokenDecidesWhetherBackupIsRestored() throws Exception {
        for (int i = 0; i < 2; i++) {
            // The key is the folder's file URI, the same value the load handler records.
            String uri = host.folders.get(i).toFile().toURI().toString();
            // The token saved at generation holds the generated XML, including the output folder's
            // dir element.
            assertTrue(tokens.get(uri).contains("<dir name=\"" + output(i) + "\">"), "saved at generation");
            Path xml = host.folders.get(i).resolve("src/rebel.xml");
            // Editing the file makes it differ from the saved token, so disabling backs up an
            // edited file.
            Files.writeString(xml, rebelXml(i, "src").replace("<classpath>", "<classpath><dir name=\"/mine\"/>"));
            loads.clear();
            host.request(P + "enabledisable", names.get(i), false);
            host.request(P + "enabledisable", names.get(i), true);
            // Re-enabling loads the token exactly once, for this folder only.
            assertEquals(List.of(uri), loads);
            assertTrue(rebelXml(i, "src").contains("/mine"), "an edited backup is restored");

            // Regenerating saves a new token matching the file, so the next disable backs up an
            // unedited file and enabling writes a fresh one without /mine.
            host.request(CONF, "generateRebelXml", names.get(i), conf(i));
            host.request(P + "enabledisable", names.get(i), false);
            host.request(P + "enabledisable", names.get(i), true);
            assertFalse(rebelXml(i, "src").contains("/mine"), "an unedited backup is generated anew");
        }
    }

    @Test
    @Order(3)
    void projectConfigurationAndCustomDirectory() throws Exception {
        for (int i = 0; i < 2; i++) {
            Path folder = host.folders.get(i);
            Map<String, Object> c = conf(i);
            // The configuration map from the host is changed and sent back whole.
            c.put("useRelativePaths", true);
            assertEquals(true, ((Map<?, ?>) host.request(CONF, "updateJRebelProjectConfiguration", names.get(i), c)).get("useRelativePaths"));
            // only paths inside the real folder become relative; the plain folder builds into the workspace
            assertTrue(rebelXml(i, "src").contains("<dir name=\"" + (i == 0 ? "bin" : output(1)) + "\"/>"));
            c.put("useRelativePaths", false);
            host.request(CONF, "updateJRebelProjectConfiguration", names.get(i), c);
            assertTrue(rebelXml(i, "src").contains("<dir name=\"" + output(i) + "\"/>"));

            // conf is the folder that will be accepted, and notdir is a plain file that triggers
            // the not-a-directory message.
            Files.createDirectories(folder.resolve("conf"));
            Files.writeString(folder.resolve("notdir"), "");
            host.request("host.build");
            c.put("hasCustomXmlDirectory", true);
            // Paths are relative to the project folder. bin is the Eclipse project's output folder
            // and is refused as cleaned, while the plain folder has no bin of its own and gets the
            // not-exist message.
            for (String[] bad : new String[][] {{"nope", "Specified folder does not exist!"},
                    {"notdir", "Specified path does not point to directory!"},
                    {"bin", i == 0 ? "Cleaned folders should not be used for JRebel configuration files." : "Specified folder does not exist!"}}) {
                c.put("customXmlDirectoryPath", bad[0]);
                // A refused path is answered with the message string instead of the configuration
                // map.
                assertEquals(bad[1], host.request(CONF, "updateJRebelProjectConfiguration", names.get(i), c));
            }
            c.put("customXmlDirectoryPath", "conf");
            assertEquals("conf", ((Map<?, ?>) host.request(CONF, "updateJRebelProjectConfiguration", names.get(i), c)).get("customXmlDirectoryPath"));
            // Moving to the custom folder removes the old src/rebel.xml.
            assertFalse(Files.exists(folder.resolve("src/rebel.xml")));
            assertEquals(folder.resolve("conf/rebel.xml").toString(), host.request(CONF, "getRebelXmlPath", names.get(i)));
        }
    }

    @Test
    @Order(4)
    void generateRebelXmlAndPaths() throws Exception {
        for (int i = 0; i < 2; i++) {
            Path folder = host.folders.get(i);
            Map<String, Object> c = conf(i);
            // Turning off the custom folder in the map passed to generateRebelXml moves generation
            // back to the default folder.
            c.put("hasCustomXmlDirectory", false);
            // A hand-written file in conf must be removed when generation moves back to src.
            Files.writeString(folder.resolve("conf/rebel.xml"), "<application/>");
            Map<?, ?> r = (Map<?, ?>) host.request(CONF, "generateRebelXml", names.get(i), c);
            assertEquals("Successfully regenerated rebel.xml.", r.get("message"));
            assertFalse(Files.exists(folder.resolve("conf/rebel.xml")));
            assertTrue(rebelXml(i, "src").contains(output(i)), "generated anew into the default folder");
            assertEquals(folder.resolve("src/rebel.xml").toString(), host.request(CONF, "getRebelXmlPath", names.get(i)));
            // Project-relative paths come back with forward slashes, as in conf/a.xml.
            assertEquals("conf/a.xml", host.request(CONF, "getProjectRelativePath", names.get(i), folder.resolve("conf/a.xml").toString()));
        }
    }

    @Test
    @Order(5)
    void builderRegeneratesUnlessUserEdited() throws Exception {
        Path folder = host.folders.get(0);
        Files.createDirectories(folder.resolve("gen"));
        // Adds a second source folder with its own output folder, and the next build must add
        // bin-gen to the rebel.xml classpath.
        Files.writeString(folder.resolve(".classpath"), "<classpath><classpathentry kind=\"src\" path=\"src\"/>"
                + "<classpathentry kind=\"src\" path=\"gen\" output=\"bin-gen\"/><classpathentry kind=\"output\" path=\"bin\"/></classpath>");
        host.request("host.build");
        assertTrue(rebelXml(0, "src").contains(folder.resolve("bin-gen").toString()));

        // The user edit makes the file differ from what was generated. The builder therefore
        // leaves it as it is, even though bin-gen is removed from .classpath and a source file
        // changes before the build.
        Files.writeString(folder.resolve("src/rebel.xml"), rebelXml(0, "src").replace("<classpath>", "<classpath><dir name=\"/mine\"/>"));
        Files.writeString(folder.resolve(".classpath"), "<classpath><classpathentry kind=\"src\" path=\"src\"/>"
                + "<classpathentry kind=\"output\" path=\"bin\"/></classpath>");
        Files.writeString(folder.resolve("src/demo/Hello.java"), "package demo; public class Hello { int x; }");
        host.request("host.build");
        assertTrue(rebelXml(0, "src").contains("/mine") && rebelXml(0, "src").contains("bin-gen"), "kept as the user left it");
    }
}
