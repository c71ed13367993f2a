package org.zeroturnaround.vscode.eclipse.maven;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Determines if maven integration is supported.
 */
public class MavenIntegrationChecker {

  private static final Log log = Log.getInstance(MavenIntegrationChecker.class);

  /**
   * Checked once at class initialisation. m2e appearing later is not noticed.
   */
  private static final boolean IS_SUPPORTED = hasMavenPlugin();

  public static boolean isSupported() {
    return IS_SUPPORTED;
  }

  private static boolean hasMavenPlugin() {
    //this is enough to consider that m2e plugin is present
    if (!hasClass("org.eclipse.m2e.core.MavenPlugin")) {
      log.debug("Not found org.eclipse.m2e.core.MavenPlugin");
      return false;
    }
    return true;
  }

  private static boolean hasClass(String name) {
    try {
      // Resolves through this class's loader, so the m2e classes must be visible to this bundle.
      Class.forName(name);
      return true;
    } catch (ClassNotFoundException e) {
      // This also might be harmless. If not added, we won't get the
      // assistance of this plugin. Not sure, whether we should show
      // error msg...
      return false;
    }
  }

}
