/*
 * Feeds the workspace's Maven and Gradle project counts into shared metrics code. Each public
 * method passes getBuildToolCount as a callback, so the counting runs when the shared code calls
 * it.
 */
package org.zeroturnaround.vscode.eclipse.nature.rebelconf;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.zeroturnaround.jrebel.client.feature.external.RebelXmlAction;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGenerationMetrics;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGenerationMetrics.BuildToolCount;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;
import org.zeroturnaround.vscode.eclipse.util.EclipseUtil;

public class RebelXmlGenerationMetrics {

    public static Map<String, Object> getAvailableProjectCounts() {
        return SharedRebelXmlGenerationMetrics.getAvailableProjectCounts(RebelXmlGenerationMetrics::getBuildToolCount);
    }

    /**
     * Counts every workspace project once. Gradle is tested first, so a project matching both
     * counts as Gradle, and one matching neither is not counted. Two Gradle projects and one Maven
     * project give BuildToolCount(1, 2), with Maven first.
     */
    static BuildToolCount getBuildToolCount() {
        int gradle = 0;
        int maven = 0;
        for (IProject p : EclipseUtil.getAllProjects())
        {
            if (ProjectHelper.isGradleProject(p))
            {
                gradle++;
            } else if (ProjectHelper.isMavenProject(p))
            {
                maven++;
            }
        }
        return new BuildToolCount(maven, gradle);
    }

    public static void sendConvertMessage(RebelXmlAction action, int changedModules) {
        new SharedRebelXmlGenerationMetrics().sendConvertMessage(action, changedModules, RebelXmlGenerationMetrics::getBuildToolCount);
    }

    public static void scheduleStatusMessage() {
        new SharedRebelXmlGenerationMetrics().scheduleStatusMessage(RebelXmlGenerationMetrics::getBuildToolCount);

    }
}
