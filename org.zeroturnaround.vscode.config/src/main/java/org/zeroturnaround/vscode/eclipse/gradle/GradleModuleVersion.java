/*
 * Finds a Gradle project's name and group by running a one-off printing task through Buildship and
 * parsing its output. A small init script defines that task in every project and is written to a
 * temp file for the run. Results are cached in a static map keyed by the Gradle project path, and
 * both public getters share the same lookup.
 */
package org.zeroturnaround.vscode.eclipse.gradle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.eclipse.gradle.ext.Buildship;

public class GradleModuleVersion {

    private static final Log log = Log.getInstance(GradleModuleVersion.class);

    private static final String GAV_TASK = "jrPrintArtifact";

    /**
     * Each project gets a task whose first action prints two lines, "name: " and "group: "
     * followed by the project's values, which computeModuleVersion parses.
     */
    private static final String GAV_INIT_SCRIPT =
          "allprojects {\n" +
          "  task " + GAV_TASK + " {\n" +
          "    doFirst {\n" +
          "      println \"name: ${project.name}\"\n" +
          "      println \"group: ${project.group}\"\n" +
          "    }\n" +
          "  }\n" +
          "}";

    private static final String NAME = "name: ";
    private static final String GROUP = "group: ";

    /**
     * Static and never evicted; a failed computation stores null, which HashMap.get also returns
     * for a missing key, so that project is retried on the next call.
     */
    private static final Map<String, ModuleInfo> moduleInfoCache = new HashMap<>();

    static class ModuleInfo {
        private final String group;
        private final String name;
        ModuleInfo(String group, String name) { this.group = group; this.name = name; }
        public String getGroup() { return group; }
        public String getName() { return name; }
    }

    public static String getGroup(IProject project) {
        final ModuleInfo moduleInfo = getOrComputeModuleVersion(project);
        if (moduleInfo == null) {
            return null;
        }
        return moduleInfo.getGroup();
    }

    public static String getName(IProject project) {
        final ModuleInfo moduleInfo = getOrComputeModuleVersion(project);
        if (moduleInfo == null) {
            return null;
        }
        return moduleInfo.getName();
    }

    /**
     * Null when Buildship has no build for the project or the Gradle project cannot be found;
     * otherwise the cached or freshly computed info for that project path.
     */
    private static ModuleInfo getOrComputeModuleVersion(IProject project) {
        final Buildship.BuildWrapper build = GradleBuildshipIntegration.getGradleBuild(project);
        if (build == null)
            return null;

        final Buildship.ProjectWrapper gradleProject = build.findGradleProject(project);
        if (gradleProject == null)
            return null;

        final String projectPath = gradleProject.getProjectPath();
        ModuleInfo moduleInfo = moduleInfoCache.get(projectPath);
        if (moduleInfo == null) {
            moduleInfo = computeModuleVersion(build, gradleProject);
            moduleInfoCache.put(projectPath, moduleInfo);
        }
        return moduleInfo;
    }

    /**
     * Output is split on newlines, and lines starting with a prefix keep the rest, e.g. "name:
     * app" and "group: com.example" give group com.example and name app. A later matching line
     * overrides an earlier one, and a missing line leaves that field null. Any failure logs and
     * returns null, and the temp script is deleted in every case.
     */
    private static ModuleInfo computeModuleVersion(Buildship.BuildWrapper build, Buildship.ProjectWrapper project) {
        Path initScript = null;
        try {
            initScript = Files.createTempFile("gradle-init", "groovy");
            Files.write(initScript, GAV_INIT_SCRIPT.getBytes(StandardCharsets.UTF_8));
            final String output = GradleBuildshipIntegration.runGradleTask(GAV_TASK, project, build, Arrays.asList("--init-script", initScript.toString()));
            String name = null;
            String group = null;
            for (String line : output.split("\n")) {
                if (line.startsWith(NAME)) {
                    name = line.substring(NAME.length());
                } else if (line.startsWith(GROUP)) {
                    group = line.substring(GROUP.length());
                }
            }
            return new ModuleInfo(group, name);
        } catch (Exception e) {
            log.error("Failed to get project group, id & version", e);
            return null;
        } finally {
            if (initScript != null) {
                try { Files.deleteIfExists(initScript); } catch (IOException e) {}
            }
        }
    }

}
