package com.talnolio.jrebel.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationBuilderTest {

    private static final String REBEL_XML = "<application xmlns=\"http://www.zeroturnaround.com\">"
            + "<classpath><dir name=\"target/classes\"><exclude name=\"**/*Test.class\"/></dir></classpath>"
            + "<web><link target=\"/static\"><dir name=\"${rebel.workspace.path}/web\"><include name=\"**/*.css\"/></dir></link></web>"
            + "</application>";

    @Test
    void buildsDirsAndRemotePaths(@TempDir Path project) throws Exception {
        File remote = project.resolve("rebel-remote.xml").toFile();
        Files.writeString(remote.toPath(), "<rebel-remote><id>my-module</id></rebel-remote>");
        Configuration conf = new ConfigurationBuilder(new RebelXmlSource(REBEL_XML), new RebelRemoteXmlSource(remote),
                project.toFile(), new File("/ws")).build();
        assertEquals("my-module", conf.getModuleId());
        Dir classes = conf.getDirs().get(0);
        assertTrue(classes.isInsideProject());
        assertEquals("target/classes", classes.getProjectRelativePath());
        assertEquals("classes/a/B.class", classes.calculateRemotePath("a/B.class"));
        assertTrue(classes.matchesPattern("classes/B.class"));
        assertFalse(classes.matchesPattern("classes/a/BTest.class"));
        Dir web = conf.getDirs().get(1);
        assertFalse(web.isInsideProject());
        assertEquals(new File("/ws/web").getAbsolutePath(), web.getAbsolutePath());
        assertEquals("web/static/css/a.css", web.calculateRemotePath("css/a.css"));
        assertTrue(web.matchesPattern("web/static/css/a.css"));
        assertFalse(web.matchesPattern("web/static/index.html"));
    }

    @Test
    void brokenFileIsConfigurationError(@TempDir Path project) throws Exception {
        File remote = project.resolve("rebel-remote.xml").toFile();
        Files.writeString(remote.toPath(), "<rebel-remote><id>");
        assertThrows(ConfigurationError.class, () -> new ConfigurationBuilder(new RebelXmlSource(REBEL_XML),
                new RebelRemoteXmlSource(remote), project.toFile(), project.toFile()).build());
    }
}
