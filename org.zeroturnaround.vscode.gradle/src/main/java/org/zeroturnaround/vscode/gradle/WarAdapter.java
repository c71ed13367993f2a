package org.zeroturnaround.vscode.gradle;

import java.io.File;

import org.gradle.api.Project;
import org.gradle.api.plugins.WarPluginConvention;

/**
 * Reads the web app dir of a project that applies the war plugin.
 */
class WarAdapter {

  private final Project project;

  WarAdapter(Project project) {
    this.project = project;
  }

  /**
   * Returns null when the war plugin is not applied.
   */
  File getWebAppDir() {
    WarPluginConvention war = project.getConvention().findPlugin(WarPluginConvention.class);
    return war == null ? null : war.getWebAppDir();
  }
}
