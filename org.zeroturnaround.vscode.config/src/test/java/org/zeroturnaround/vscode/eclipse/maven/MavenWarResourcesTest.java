/*
 * Tests the private resolveWebPathEntries on a project model built in memory, with the war plugin
 * configured from an XML fragment and the POM placed in a temp folder. Each entry is printed as
 * context path, path relative to the temp folder, includes and excludes. The expected lists
 * therefore show both the order and the filtering of webResources and the war source directory.
 */
package org.zeroturnaround.vscode.eclipse.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.model.Build;
import org.apache.maven.model.Model;
import org.apache.maven.model.Plugin;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.vscode.eclipse.actions.extension.RebelWebEntry;

/** Web entries from the war plugin's webResources. */
class MavenWarResourcesTest {
    @TempDir
    Path dir;

    @SuppressWarnings("unchecked")
    List<String> entries(String packaging, String configuration) throws Exception {
        Model model = new Model();
        model.setPackaging(packaging);
        Plugin war = new Plugin();
        war.setArtifactId("maven-war-plugin");
        war.setConfiguration(Xpp3DomBuilder.build(new StringReader("<configuration>" + configuration + "</configuration>")));
        model.setBuild(new Build());
        model.getBuild().addPlugin(war);
        MavenProject project = new MavenProject(model);
        // Relative and basedir-based directories resolve against this folder.
        project.setFile(dir.resolve("pom.xml").toFile());
        Method m = MavenRebelXmlContributor.class.getDeclaredMethod("resolveWebPathEntries", MavenProject.class);
        m.setAccessible(true);
        // The canonical form makes the prefix match the entry paths so it can be stripped. The
        // trailing separator removes the slash as well.
        String base = dir.toFile().getCanonicalPath() + File.separator;
        return ((List<RebelWebEntry>) m.invoke(new MavenRebelXmlContributor(), project)).stream()
                .map(e -> e.getContextPath() + " " + e.getPath().toOSString().replace(base, "") + " " + e.getIncludes() + " " + e.getExcludes())
                .collect(Collectors.toList());
    }

    @Test
    void existingWebResourcesLastFirstWithNormalizedTargetPathThenWarSourceDir() throws Exception {
        // Only a and b exist, so the resource naming a missing directory is dropped.
        Files.createDirectories(dir.resolve("a"));
        Files.createDirectories(dir.resolve("b"));
        String resources = "<webResources>"
                + "<resource><directory>a</directory></resource>"
                + "<resource><directory>${basedir}/b</directory><targetPath>css</targetPath>"
                + "<includes><include>*.css</include><include>x</include></includes><excludes><exclude>old/**</exclude></excludes></resource>"
                + "<resource><directory>a</directory><targetPath>WEB-INF/classes</targetPath></resource>"
                + "<resource><directory>missing</directory></resource>"
                + "<resource><targetPath>t</targetPath></resource>"
                + "</webResources>";
        // Resources are taken last to first. The one without a directory, the missing one and the
        // one that targets WEB-INF/classes are dropped. b maps to css/ with a slash added and only
        // its first include kept, and a maps to /. The war source directory comes last and is kept
        // even though site does not exist.
        assertEquals(List.of("css/ b *.css old/**", "/ a null null", "/ site null null"),
                entries("war", "<warSourceDirectory>${project.basedir}/site</warSourceDirectory>" + resources));
        // An empty warSourceDirectory falls back to src/main/webapp.
        assertEquals(List.of("/ src/main/webapp null null"), entries("war", "<warSourceDirectory/>"));
        assertEquals(List.of("/ site null null"), entries("war", "<warSourceDirectory>site</warSourceDirectory>"), "relative to the POM");
        // Packaging other than war gives no entries.
        assertEquals(List.of(), entries("jar", resources));
    }
}
