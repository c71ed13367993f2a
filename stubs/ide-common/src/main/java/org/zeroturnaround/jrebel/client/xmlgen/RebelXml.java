// Stand-in for the maker's ide-common library: builds the text of a rebel.xml.
package org.zeroturnaround.jrebel.client.xmlgen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RebelXml {
    public enum Product { VSCODE }

    /** A folder with optional comma-separated include and exclude patterns. */
    public static class Dir {
        final String name;
        final String includes;
        final String excludes;

        public Dir(String name) {
            this(name, null, null);
        }

        public Dir(String name, String includes, String excludes) {
            this.name = name;
            this.includes = includes;
            this.excludes = excludes;
        }
    }

    private final Product product;
    private final List<Dir> classpath = new ArrayList<>();
    private final Map<String, List<Dir>> web = new LinkedHashMap<>();

    public RebelXml(Product product) {
        this.product = product;
    }

    public void addToClassPath(Dir dir) {
        classpath.add(dir);
    }

    /** A null or empty context path links the folder to the web root "/". */
    public void addToWeb(String contextPath, Dir dir) {
        web.computeIfAbsent(StringUtils.isEmpty(contextPath) ? "/" : contextPath, k -> new ArrayList<>()).add(dir);
    }

    public String build() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<application generated-by=\"").append(product.name().toLowerCase())
            .append("\" xmlns=\"http://www.zeroturnaround.com\">\n\n\t<classpath>\n");
        for (Dir d : classpath) {
            dir(sb, d, "\t\t");
        }
        sb.append("\t</classpath>\n");
        if (!web.isEmpty()) {
            sb.append("\n\t<web>\n");
            for (Map.Entry<String, List<Dir>> e : web.entrySet()) {
                sb.append("\t\t<link target=\"").append(esc(e.getKey())).append("\">\n");
                for (Dir d : e.getValue()) {
                    dir(sb, d, "\t\t\t");
                }
                sb.append("\t\t</link>\n");
            }
            sb.append("\t</web>\n");
        }
        return sb.append("\n</application>\n").toString();
    }

    private static void dir(StringBuilder sb, Dir d, String indent) {
        sb.append(indent).append("<dir name=\"").append(esc(d.name)).append('"');
        if (StringUtils.isBlank(d.includes) && StringUtils.isBlank(d.excludes)) {
            sb.append("/>\n");
            return;
        }
        sb.append(">\n");
        patterns(sb, "include", d.includes, indent + "\t");
        patterns(sb, "exclude", d.excludes, indent + "\t");
        sb.append(indent).append("</dir>\n");
    }

    private static void patterns(StringBuilder sb, String tag, String list, String indent) {
        if (list != null) {
            for (String p : list.split(",")) {
                if (!p.trim().isEmpty()) {
                    sb.append(indent).append('<').append(tag).append(" name=\"").append(esc(p.trim())).append("\"/>\n");
                }
            }
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
