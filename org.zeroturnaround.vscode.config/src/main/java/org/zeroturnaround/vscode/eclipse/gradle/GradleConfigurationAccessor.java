/*
 * Obtains a project's resource roots, output class directories and webapp directory by querying a
 * custom Gradle tooling model through Buildship. Results are cached per project name in the
 * request context. On a miss, a temporary init script is written that puts a helper plugin on the
 * build's classpath and applies it to every project. The model is then fetched over a Buildship
 * connection, and the script file is deleted.
 */
package org.zeroturnaround.vscode.eclipse.gradle;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

import org.eclipse.buildship.core.GradleBuild;
import org.eclipse.buildship.core.GradleCore;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.ls.core.internal.ProjectUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.config.JRebelVSCodeConfigPlugin;
import org.zeroturnaround.vscode.config.RequestContext;
import org.zeroturnaround.vscode.gradle.ProjectInfoProvider;

public class GradleConfigurationAccessor {
    private static final Log log = Log.getInstance(GradleConfigurationAccessor.class);

    /**
     * Cache lookup comes first; a miss with a Buildship build writes the script, queries, deletes
     * the script and stores the result, which is null if the query failed. Without a build it logs
     * and returns null.
     */
    public static GradleProjectInfo getProjectInfo(IProject project, IProgressMonitor monitor) {
        String projectKey = getGradleProjectInfoKey(project);

        GradleProjectInfo gradleProjectInfo = RequestContext.get(projectKey);
        if (gradleProjectInfo != null) {
            return gradleProjectInfo;
        }

        Optional<GradleBuild> maybeBuild = GradleCore.getWorkspace().getBuild(project);
        if (maybeBuild.isPresent()) {
            String initScriptPath = createInitScript(JRebelVSCodeConfigPlugin.getDefault().getBundleLocation());
            File projectRootDir = ProjectUtils.getProjectRealFolder(project).toFile();
            gradleProjectInfo = getProjectInfoFromBuildConnection(maybeBuild.get(), initScriptPath, projectRootDir, monitor);
            // Runs even when the query failed, since getProjectInfoFromBuildConnection returns
            // null instead of throwing.
            new File(initScriptPath).delete();

            RequestContext.put(projectKey, gradleProjectInfo);
        } else {
            log.info("No Gradle build");
        }

        return gradleProjectInfo;
    }

    private static String getGradleProjectInfoKey(IProject project) {
        // Keyed by project name, e.g. project "web" gives "GradleProjectInfo:web".
        return "GradleProjectInfo:" + project.getName();
    }

    /**
     * The script adds a Maven repository at the plugin's bundle location plus "/repo", puts the
     * helper artifact on the init script classpath, and applies the helper plugin to all projects
     * so the custom model can be built.
     */
    private static String createInitScript(File pluginLocation) {
        // language=Groovy
        String initScriptContent = "\n initscript {\n     repositories {\n         maven {\n             url new File('"
                + pluginLocation.toURI().getPath()
                + "/repo').toURI().toURL()\n         }\n     }\n\n     dependencies {\n         classpath 'org.zeroturnaround.vscode:vscode-gradle-helper:1.0'\n     }\n }\n\n allprojects {\n    apply plugin: org.zeroturnaround.vscode.gradle.VSCodeHelperPlugin\n }";

        // Each call writes its own new file in the temp directory, readable by this user only; the
        // caller deletes it after the query.
        File initScript;
        try {
            initScript = Files.createTempFile("init", ".gradle").toFile();
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(initScript))) {
                writer.write(initScriptContent);
            }
        } catch (IOException e) {
            // An I/O failure becomes unchecked and leaves getProjectInfo before any query or
            // caching happens.
            throw new RuntimeException("Failed to store init script");
        }

        return initScript.getAbsolutePath();
    }

    /**
     * Asks the connection for the ProjectInfoProvider model with the init script and info logging,
     * capturing both output streams. Text on stderr is logged as an error but does not fail the
     * call. Paths are resolved against the project's real folder, and any exception is logged and
     * turned into null.
     */
    private static GradleProjectInfo getProjectInfoFromBuildConnection(GradleBuild gradleBuild, String initScriptPath, File projectRootDir,
            IProgressMonitor monitor) {
        try {
            return gradleBuild.withConnection(connection -> {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                ByteArrayOutputStream error = new ByteArrayOutputStream();
                ProjectInfoProvider projectInfoProvider = connection.model(ProjectInfoProvider.class)
                        .withArguments("--init-script", initScriptPath, "-i")
                        .setStandardOutput(output)
                        .setStandardError(error)
                        .get();
                String errors = error.toString();
                if (!errors.isEmpty()) {
                    log.error("Gradle error: {}", error);
                }
                log.info("Gradle output: {}", output.toString());
                return new GradleProjectInfo(projectInfoProvider.getMainResourceRootDirectories(projectRootDir),
                        projectInfoProvider.getOutputClassesDirectories(projectRootDir), projectInfoProvider.getWebappDir(projectRootDir));
            }, monitor);
        } catch (Exception e) {
            log.warn("Failed to query custom model", e);
            return null;
        }
    }

}
