package org.zeroturnaround.jrebel.client.xmlgen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.common.xml.XmlUtil;

class RebelXmlTest {

    @Test
    void buildsClasspathAndWebWithPatterns() {
        RebelXml xml = new RebelXml(RebelXml.Product.VSCODE);
        xml.addToClassPath(new RebelXml.Dir("/p/bin"));
        xml.addToClassPath(new RebelXml.Dir("/p/res", "**/*.xml", "a&b, c"));
        xml.addToWeb(null, new RebelXml.Dir("/p/web"));
        xml.addToWeb("/ctx", new RebelXml.Dir("/p/static"));
        String text = xml.build();
        assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application generated-by=\"vscode\""));
        assertTrue(text.contains("\t<classpath>\n\t\t<dir name=\"/p/bin\"/>\n\t\t<dir name=\"/p/res\">\n"
            + "\t\t\t<include name=\"**/*.xml\"/>\n\t\t\t<exclude name=\"a&amp;b\"/>\n\t\t\t<exclude name=\"c\"/>\n\t\t</dir>\n\t</classpath>"));
        assertTrue(text.contains("<link target=\"/\">\n\t\t\t<dir name=\"/p/web\"/>\n\t\t</link>\n\t\t<link target=\"/ctx\">"));
        assertFalse(new RebelXml(RebelXml.Product.VSCODE).build().contains("<web>"));
    }

    @Test
    void tokenIgnoresFormattingButNotContent() {
        String a = new RebelXml(RebelXml.Product.VSCODE) {{ addToClassPath(new Dir("/x")); }}.build();
        String b = "<application xmlns=\"http://www.zeroturnaround.com\"   generated-by=\"vscode\"><!-- c --><classpath><dir name=\"/x\" /></classpath></application>";
        assertEquals(XmlUtil.convertXMLToTextToken(a), XmlUtil.convertXMLToTextToken(b));
        assertNotEquals(XmlUtil.convertXMLToTextToken(a), XmlUtil.convertXMLToTextToken(b.replace("/x", "/y")));
        assertThrows(IllegalArgumentException.class, () -> XmlUtil.convertXMLToTextToken("<a>"));
    }

    @Test
    void portablePathIsRelativeInsideTheProjectOnly() {
        Path project = Paths.get("/work/proj").toAbsolutePath();
        String inside = project.resolve("target/classes").toString();
        assertEquals("target/classes", CommonRebelXmlUtils.getPortablePath(inside, project, project, "proj"));
        assertEquals(".", CommonRebelXmlUtils.getPortablePath(project.toString(), project, project, "proj"));
        String outside = project.resolveSibling("proj2/bin").toString();
        assertEquals(outside, CommonRebelXmlUtils.getPortablePath(outside, project, project, "proj"));
    }

    @Test
    void groovyParameterIsFoundAndUnquoted(@TempDir Path dir) throws Exception {
        File f = dir.resolve("BuildConfig.groovy").toFile();
        Files.writeString(f.toPath(), "// x\n grails.project.class.dir = \"target/classes\"\nother = 'y'\n");
        assertEquals("target/classes", IdeStringUtils.unquoteString(
            IdeStringUtils.extractSingleStringGroovyParameterValue(f, "grails.project.class.dir")));
        assertEquals("y", IdeStringUtils.unquoteString(IdeStringUtils.extractSingleStringGroovyParameterValue(f, "other")));
        assertNull(IdeStringUtils.extractSingleStringGroovyParameterValue(f, "missing"));
    }
}
