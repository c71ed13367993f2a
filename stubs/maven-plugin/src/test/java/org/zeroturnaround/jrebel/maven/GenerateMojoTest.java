package org.zeroturnaround.jrebel.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.apache.maven.model.Plugin;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.junit.jupiter.api.Test;

class GenerateMojoTest {

    @Test
    void webappDirIsWarSourceDirectoryElseDefault() {
        assertEquals(new File("/p/src/main/webapp"), GenerateMojo.webappDir(war(null, false)));
        assertEquals(new File("/p/src/main/webapp"), GenerateMojo.webappDir(war(null, true)));
        assertEquals(new File("/p/web"), GenerateMojo.webappDir(war("web", true)));
        assertEquals(new File("/abs/web"), GenerateMojo.webappDir(war("/abs/web", true)));
    }

    private static MavenProject war(String warSourceDirectory, boolean declared) {
        MavenProject project = new MavenProject();
        project.setFile(new File("/p/pom.xml"));
        if (declared) {
            Plugin war = new Plugin();
            war.setArtifactId("maven-war-plugin");
            Xpp3Dom conf = new Xpp3Dom("configuration");
            Xpp3Dom dir = new Xpp3Dom("warSourceDirectory");
            dir.setValue(warSourceDirectory);
            conf.addChild(dir);
            war.setConfiguration(conf);
            project.getBuild().addPlugin(war);
        }
        return project;
    }
}
