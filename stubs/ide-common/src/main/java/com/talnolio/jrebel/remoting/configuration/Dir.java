// Stand-in for the maker's ide-common library (remoting): one dir of rebel.xml with its remote path.
package com.talnolio.jrebel.remoting.configuration;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Files of a classpath dir go to "classes/" on the server, files of a web link with target T to
 * "web" + T. Include and exclude patterns are Ant style and apply to the path inside the dir.
 */
public class Dir {

    private final File dir;
    private final File projectRoot;
    private final String remotePrefix;
    private final List<Pattern> includes;
    private final List<Pattern> excludes;

    public Dir(File dir, File projectRoot, String remotePrefix, List<String> includes, List<String> excludes) {
        this.dir = dir;
        this.projectRoot = projectRoot;
        this.remotePrefix = remotePrefix.endsWith("/") ? remotePrefix : remotePrefix + "/";
        this.includes = includes.stream().map(Dir::antPattern).collect(Collectors.toList());
        this.excludes = excludes.stream().map(Dir::antPattern).collect(Collectors.toList());
    }

    public String getAbsolutePath() {
        return dir.getAbsolutePath();
    }

    public boolean isInsideProject() {
        return dir.toPath().normalize().startsWith(projectRoot.toPath().normalize());
    }

    /**
     * The dir's path relative to the project root, with forward slashes.
     */
    public String getProjectRelativePath() {
        return projectRoot.toPath().normalize().relativize(dir.toPath().normalize()).toString().replace('\\', '/');
    }

    public String calculateRemotePath(String pathInDir) {
        return remotePrefix + pathInDir.replaceFirst("^/+", "");
    }

    public boolean matchesPattern(String remotePath) {
        String path = remotePath.startsWith(remotePrefix) ? remotePath.substring(remotePrefix.length()) : remotePath;
        return (includes.isEmpty() || includes.stream().anyMatch(p -> p.matcher(path).matches()))
                && excludes.stream().noneMatch(p -> p.matcher(path).matches());
    }

    static Pattern antPattern(String pattern) {
        StringBuilder regex = new StringBuilder();
        String p = pattern.trim().replace('\\', '/').replaceFirst("^/+", "");
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (p.startsWith("**/", i)) {
                regex.append("(.*/)?");
                i += 2;
            } else if (p.startsWith("**", i)) {
                regex.append(".*");
                i++;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }
}
