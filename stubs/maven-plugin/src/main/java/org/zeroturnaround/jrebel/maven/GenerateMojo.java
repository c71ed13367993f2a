// Stand-in for the maker's Maven build plugin: goal "generate" writes a rebel.xml for the project.
package org.zeroturnaround.jrebel.maven;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;

@Mojo(name = "generate", threadSafe = true)
public class GenerateMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    MavenProject project;

    @Parameter(property = "rebel.xml.dir", defaultValue = "${project.build.outputDirectory}")
    File rebelXmlDirectory;

    @Override
    public void execute() throws MojoExecutionException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<application xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.zeroturnaround.com\"")
            .append(" xsi:schemaLocation=\"http://www.zeroturnaround.com http://update.zeroturnaround.com/jrebel/rebel-2_1.xsd\">\n\n")
            .append("\t<classpath>\n\t\t<dir name=\"").append(esc(project.getBuild().getOutputDirectory())).append("\"/>\n\t</classpath>\n");
        if ("war".equals(project.getPackaging())) {
            sb.append("\n\t<web>\n\t\t<link target=\"/\">\n\t\t\t<dir name=\"").append(esc(webappDir(project).getAbsolutePath()))
                .append("\"/>\n\t\t</link>\n\t</web>\n");
        }
        sb.append("\n</application>\n");
        File file = new File(rebelXmlDirectory, "rebel.xml");
        try {
            Files.createDirectories(rebelXmlDirectory.toPath());
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new MojoExecutionException("Could not write " + file, e);
        }
        getLog().info("Wrote " + file.getAbsolutePath());
    }

    /** The maven-war-plugin's warSourceDirectory if set (relative to basedir), else src/main/webapp. */
    static File webappDir(MavenProject project) {
        Plugin war = project.getPlugin("org.apache.maven.plugins:maven-war-plugin");
        Xpp3Dom conf = war == null ? null : (Xpp3Dom) war.getConfiguration();
        Xpp3Dom dir = conf == null ? null : conf.getChild("warSourceDirectory");
        if (dir == null || dir.getValue() == null || dir.getValue().trim().isEmpty()) {
            return new File(project.getBasedir(), "src/main/webapp");
        }
        File f = new File(dir.getValue().trim());
        return f.isAbsolute() ? f : new File(project.getBasedir(), f.getPath());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
