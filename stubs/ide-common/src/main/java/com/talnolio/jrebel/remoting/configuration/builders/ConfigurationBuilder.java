// Stand-in for the maker's ide-common library (remoting): builds a module's configuration from rebel.xml and rebel-remote.xml.
package com.talnolio.jrebel.remoting.configuration.builders;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * rebel-remote.xml gives the module id (&lt;rebel-remote&gt;&lt;id&gt;), rebel.xml the dirs: each
 * &lt;classpath&gt;&lt;dir name&gt; and each &lt;web&gt;&lt;link target&gt;&lt;dir name&gt;, with
 * &lt;include name&gt;/&lt;exclude name&gt; patterns. Dir names may use ${rebel.workspace.path} and
 * system properties; relative names are taken from the project root.
 */
public class ConfigurationBuilder {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private final ConfigurationSource rebelXml;
    private final ConfigurationSource rebelRemoteXml;
    private final File projectRoot;
    private final File workspaceRoot;

    public ConfigurationBuilder(ConfigurationSource rebelXml, ConfigurationSource rebelRemoteXml, File projectRoot, File workspaceRoot) {
        this.rebelXml = rebelXml;
        this.rebelRemoteXml = rebelRemoteXml;
        this.projectRoot = projectRoot;
        this.workspaceRoot = workspaceRoot;
    }

    public Configuration build() throws ConfigurationError {
        Element remote = parse(rebelRemoteXml, "rebel-remote");
        List<Element> ids = children(remote, "id");
        String id = ids.isEmpty() ? "" : ids.get(0).getTextContent().trim();
        if (id.isEmpty()) {
            throw new ConfigurationError("No module <id> in " + rebelRemoteXml.getDescription());
        }
        Element application = parse(rebelXml, "application");
        List<Dir> dirs = new ArrayList<>();
        for (Element classpath : children(application, "classpath")) {
            for (Element dir : children(classpath, "dir")) {
                dirs.add(dir(dir, "classes/"));
            }
        }
        for (Element web : children(application, "web")) {
            for (Element link : children(web, "link")) {
                String target = link.getAttribute("target").replaceFirst("^/*", "/");
                for (Element dir : children(link, "dir")) {
                    dirs.add(dir(dir, "web" + target));
                }
            }
        }
        return new Configuration(id, dirs);
    }

    private Dir dir(Element dir, String remotePrefix) throws ConfigurationError {
        String name = dir.getAttribute("name").trim();
        if (name.isEmpty()) {
            throw new ConfigurationError("A <dir> without name in " + rebelXml.getDescription());
        }
        Matcher m = PLACEHOLDER.matcher(name);
        StringBuilder resolved = new StringBuilder();
        while (m.find()) {
            String value = "rebel.workspace.path".equals(m.group(1)) ? workspaceRoot.getPath() : System.getProperty(m.group(1));
            if (value == null) {
                throw new ConfigurationError("Unknown property " + m.group() + " in " + rebelXml.getDescription());
            }
            m.appendReplacement(resolved, Matcher.quoteReplacement(value));
        }
        File file = new File(m.appendTail(resolved).toString());
        List<String> includes = new ArrayList<>();
        List<String> excludes = new ArrayList<>();
        children(dir, "include").forEach(e -> includes.add(e.getAttribute("name")));
        children(dir, "exclude").forEach(e -> excludes.add(e.getAttribute("name")));
        return new Dir(file.isAbsolute() ? file : new File(projectRoot, file.getPath()), projectRoot, remotePrefix, includes, excludes);
    }

    private static Element parse(ConfigurationSource source, String root) throws ConfigurationError {
        Element element;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            element = builder.parse(new InputSource(new StringReader(source.getContent()))).getDocumentElement();
        } catch (Exception e) {
            throw new ConfigurationError("Cannot read " + source.getDescription() + ": " + e.getMessage());
        }
        if (!root.equals(element.getTagName())) {
            throw new ConfigurationError("Root element of " + source.getDescription() + " is not <" + root + ">");
        }
        return element;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
