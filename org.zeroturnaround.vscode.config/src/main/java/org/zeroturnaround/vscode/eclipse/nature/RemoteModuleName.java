/*
 * Builds the remote id string for an Eclipse project from build-tool coordinates and records which
 * source supplied them. getRemoteId tries Maven first, then Gradle, then falls back to the bare
 * project name. It passes the pieces to RebelRemoteModuleName.constructModuleName and sanitizes
 * the result. Each branch also writes four id-source preferences through storeRemoteIdMetrics. The
 * class keeps no state besides its logger.
 */
package org.zeroturnaround.vscode.eclipse.nature;

import org.eclipse.core.resources.IProject;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.remote.RebelRemoteModuleName;
import org.zeroturnaround.vscode.eclipse.actions.extension.IGradleProjectInfo;
import org.zeroturnaround.vscode.eclipse.actions.extension.IMavenProjectInfo;
import org.zeroturnaround.vscode.eclipse.gradle.RebelGradleProjectInfo;
import org.zeroturnaround.vscode.eclipse.maven.RebelMavenProjectInfo;

/**
 * A helper class for working with remote ids for eclipse projects
 *
 */
public class RemoteModuleName {
    private static final Log log = Log.getInstance(RemoteModuleName.class);

    /**
     * Generates a remote id for the given project by trying to use maven and gradle information
     * if possible and falling back to the project name
     *
     * @param project project for which to generate the remote id for
     * @return the remote id
     */
    @NotNull
    public static String getRemoteId(@NotNull IProject project) {
        String remoteId;

        // Both info providers are created on every call, even though at most one of them is used.
        IMavenProjectInfo mavenCtx = new RebelMavenProjectInfo();
        IGradleProjectInfo gradleCtx = new RebelGradleProjectInfo();
        // Maven is tested before Gradle, so a project that matches both gets a Maven-based id.
        if (ProjectHelper.isMavenProject(project)) {
            remoteId = getMavenRemoteId(mavenCtx, project);
        } else if (ProjectHelper.isGradleProject(project)) {
            remoteId = getGradleRemoteId(gradleCtx, project);
        } else {
            // Without build-tool data only the name is passed, group and artifact stay null, and
            // the recorded source is "none".
            remoteId = RebelRemoteModuleName.constructModuleName(project.getName(), null, null);
            storeRemoteIdMetrics(project.getName(), null, null, "none");
            log.info("Module {} is not detected as gradle or maven for remote id generation", project);
        }
        // Sanitizing happens once here, after whichever branch ran, so all three paths return a
        // sanitized name.
        return RebelRemoteModuleName.sanitizeName(remoteId);
    }

    private static String getMavenRemoteId(IMavenProjectInfo mavenCtx, IProject project) {
        String groupId = mavenCtx.getMavenGroupId(project);
        String artifactId = mavenCtx.getMavenArtifactId(project);
        log.info("Calculating remote id using maven from module name '{}', group '{}', artifactId '{}'",
            project.getName(), groupId, artifactId);
        storeRemoteIdMetrics(project.getName(), groupId, artifactId, "maven");
        return RebelRemoteModuleName.constructModuleName(project.getName(), groupId, artifactId);
    }

    private static String getGradleRemoteId(IGradleProjectInfo gradleCtx, IProject project) {
        String groupId = gradleCtx.getGroupId(project);
        String artifactId = gradleCtx.getArtifactId(project);
        log.info("Calculating remote id using gradle from module name '{}', group '{}', artifactId '{}'",
            project.getName(), groupId, artifactId);
        storeRemoteIdMetrics(project.getName(), groupId, artifactId, "gradle");
        return RebelRemoteModuleName.constructModuleName(project.getName(), groupId, artifactId);
    }

    /**
     * Writes four preference entries in one transaction run. Both "available" flags are true only
     * for a non-null, non-empty value. "match" compares the module name with the artifact id: a
     * project named "shop" with artifact "shop" stores "true", while a null artifact id stores
     * "false" because equals(null) is false.
     */
    private static void storeRemoteIdMetrics(String moduleName, String groupId, String artifactId, String idSource) {
        Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
        prefs.run(new PreferencesTransaction().put("ide.rebel-xml.id.source", idSource)
            .put("ide.rebel-xml.groupid.available", Boolean.toString(groupId != null && !groupId.isEmpty()))
            .put("ide.rebel-xml.artifactid.available", Boolean.toString(artifactId != null && !artifactId.isEmpty()))
            .put("ide.rebel-xml.artifactid.match", Boolean.toString(moduleName.equals(artifactId))));
    }
}
