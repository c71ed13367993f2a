/*
 * Contributes rebel.xml entries from the queried Gradle model for projects that Gradle can be
 * asked about. It always tries a single webapp entry mapped to the root context. Classpath entries
 * from Gradle's output class directories are added only when a JRebel configuration switch is on,
 * and in that case it also claims the default classpath entries. Errors are logged and yield empty
 * lists.
 */
package org.zeroturnaround.vscode.eclipse.gradle;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.eclipse.actions.extension.IRebelXmlContributor;
import org.zeroturnaround.vscode.eclipse.actions.extension.RebelClasspathEntry;
import org.zeroturnaround.vscode.eclipse.actions.extension.RebelWebEntry;

public class GradleRebelXmlContributor implements IRebelXmlContributor {
    private static final Log log = Log.getInstance(GradleRebelXmlContributor.class);

    /**
     * Read once at class load from the JRebel configuration, false unless set.
     */
    private static final boolean USE_GRADLE_CLASSPATH_IN_CONF_FILE = RebelConf.getBooleanOrDefault("rebel.ide.vscode.use_gradle_classpath_in_conf_file", false);

    /**
     * Non-empty only when Gradle is queryable, the switch is on and the model lists output
     * directories; each directory becomes one entry with no include or exclude patterns.
     */
    @Override
    public List<RebelClasspathEntry> getClasspathEntries(IProject project) {
        if (GradleIntegrationChecker.canQueryGradleForProject(project)) {
            if(USE_GRADLE_CLASSPATH_IN_CONF_FILE) {
              try {
                  GradleProjectInfo gradleProjectInfo = GradleConfigurationAccessor.getProjectInfo(project, new NullProgressMonitor());
                  if (gradleProjectInfo != null && gradleProjectInfo.outputClassesDirectories != null) {
                      List<RebelClasspathEntry> rebelClasspathEntries = new ArrayList<>();
                      for (String path : gradleProjectInfo.outputClassesDirectories) {
                          rebelClasspathEntries.add(new RebelClasspathEntry(Path.fromOSString(path)));
                      }
  
                      return rebelClasspathEntries;
                  }
              } catch (Exception e) {
                  log.error("Error reading Gradle info to find rebel.xml location:", e);
              }
              return Collections.emptyList();
            }
        } else {
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }

    @Override
    public List<RebelWebEntry> getWebPathEntries(IProject project) {
        if (!GradleIntegrationChecker.canQueryGradleForProject(project)) {
            return Collections.emptyList();
        }

        try {
            GradleProjectInfo gradleProjectInfo =
                    GradleConfigurationAccessor.getProjectInfo(project, new NullProgressMonitor());
            if (gradleProjectInfo != null && gradleProjectInfo.webappDir != null) {
                RebelWebEntry webEntry = new RebelWebEntry(Path.fromOSString(gradleProjectInfo.webappDir));
                webEntry.contextPath("/");

                return Collections.singletonList(webEntry);
            }
        } catch (Exception e) {
            log.error("Error reading Gradle info to find rebel.xml location:", e);
        }

        return Collections.emptyList();
    }
    
    @Override
    public boolean isHandlingDefaultClassPathEntries(IProject project) {
        if(GradleIntegrationChecker.canQueryGradleForProject(project) && USE_GRADLE_CLASSPATH_IN_CONF_FILE) {
            return true;
        } else {
            return false;
        }
    }

}
