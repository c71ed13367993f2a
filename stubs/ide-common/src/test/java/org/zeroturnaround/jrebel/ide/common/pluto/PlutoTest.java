package org.zeroturnaround.jrebel.ide.common.pluto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PlutoTest {
    static final String DATA = String.join("\n",
        "// comment", "# Java 8 | Java 17", "## Tomcat", "### Windows", "#### Step one", "text", "$ run.bat",
        "### macOS | Linux", "#### Step one", "$ ./run.sh", "#### Step two", "## Jetty", "### Linux", "#### Only step", "");

    @Test
    void recordLookupAndUniqueNames() {
        PlutoInfoContainer c = new PlutoInfoContainer(DATA);
        assertEquals(List.of("Java 8", "Java 17"), c.extractUniqueNames(c.getRoot(), 1));
        assertEquals(List.of("Windows", "macOS", "Linux"), c.extractUniqueNames(c.getRoot(), 3));
        assertEquals(List.of("Tomcat", "Jetty"), c.extractUniqueNames(c.findForPath("Java 17"), 1));
        PlutoInfoContainer.Record linux = c.findForPath("Java 8", "Tomcat", "Linux");
        assertNull(linux.getParsed());
        assertEquals(2, linux.getRecords().size());
        PlutoInfoContainer.Record step = linux.getRecords().get(0);
        assertEquals(StepParser.Type.LEVEL4, step.getParsed().getType());
        assertEquals("Step one", step.getParsed().getText());
        assertEquals(StepParser.Type.CODE, step.getItems().get(0).getType());
        assertEquals("./run.sh", step.getItems().get(0).getText());
        assertEquals(StepParser.Type.TEXT, c.findForPath("Java 8", "Tomcat", "Windows").getRecords().get(0).getItems().get(0).getType());
        assertNull(c.findForPath("Java 8", "Jetty", "Windows"));
        assertNull(c.findForPath("Java 5"));
    }

    @Test
    void macroDefaultsAndProperties() {
        assertEquals("C:\\jrebel\\lib\\jrebel64.dll", PlutoMacro.REBEL_AGENT.getDefault("Windows", "Java 17"));
        assertEquals("/opt/jrebel/lib/libjrebel64.dylib", PlutoMacro.REBEL_AGENT.getDefault("macOS", "Java 17"));
        assertEquals("/usr/lib/jvm/java-17-openjdk-amd64", PlutoMacro.JAVA_HOME.getDefault("Linux", "Java 17"));
        assertEquals("C:\\Program Files\\Java\\jdk1.8.0", PlutoMacro.JAVA_HOME.getDefault("Windows", "Java 8"));
        Properties remote = PlutoUtils.createPropertiesRemote("Linux");
        assertEquals("/opt/jrebel/lib/libjrebel64.so", remote.getProperty("REBEL_AGENT"));
        File jar = new File("/x/jrebel/jrebel.jar");
        Properties cli = PlutoUtils.createPropertiesCli(jar);
        assertEquals(jar.getAbsoluteFile().getParent(), cli.getProperty("REBEL_HOME"));
        assertTrue(cli.getProperty("REBEL_AGENT").contains("jrebel64"));
    }

    @Test
    void procSectionsQuoteOnlyWithSpaces() {
        assertEquals("\"C:\\Program Files\\java\" -jar a.jar", PlutoUtils.processProcSections("{{q:C:\\Program Files\\java}} -jar a.jar"));
        assertEquals("/usr/bin/java x", PlutoUtils.processProcSections("{{q:/usr/bin/java}} x"));
    }

    @Test
    void missingResourceFails() {
        assertThrows(IllegalArgumentException.class, () -> PlutoUtils.readResource("no-such-manual.txt"));
    }
}
