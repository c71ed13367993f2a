/*
 * Reports and changes how rebel.xml files are produced for the workspace's projects. Every public
 * method makes its change first and then calls the private builder. That builder counts the
 * projects in the left (IDE-generated) and right (externally generated) lists from the generation
 * source and reads the auto-convert flag. Callers therefore always get the settings as they stand
 * after the change.
 */
package org.zeroturnaround.vscode.config.utils;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.zeroturnaround.vscode.config.dto.RebelXmlGenerationSettingsData;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.nature.rebelconf.RebelXmlGenerationSource;

public class RebelXmlGenerationSetupUtils {

  /**
   * Get current rebel xml generation settings
   */
  public static RebelXmlGenerationSettingsData getRebelXmlGenerationSettings() {
    return internalGetRebelXmlGenerationSettings();
  }

  private static RebelXmlGenerationSettingsData internalGetRebelXmlGenerationSettings() {
    // The pair holds the two groups as left and right lists, and the counts are just their sizes:
    // three IDE projects and one external project give counts 3 and 1.
    Pair<List<EclipseIdeProject>, List<EclipseIdeProject>> ideExternalGenerationModules = RebelXmlGenerationSource.getIdeExternalGenerationModules();
    int ideGenerationCount = ideExternalGenerationModules.getLeft().size();
    int externalGenerationCount = ideExternalGenerationModules.getRight().size();
    return new RebelXmlGenerationSettingsData(ideGenerationCount, externalGenerationCount, IdeInstance.getInstance().isExternalAutoconvertDisabled());
  }

  /**
   * Convert all to ide generation
   */
  public static RebelXmlGenerationSettingsData switchToIdeRebelXmlGeneration() {
    RebelXmlGenerationSource.convertAllToIdeGenerationBulk();

    return internalGetRebelXmlGenerationSettings();
  }

  /**
   * Convert all to external generation
   */
  public static RebelXmlGenerationSettingsData switchToExternalRebelXmlGeneration() {
    // Only projects in the left (IDE-generated) group are candidates; projects already in the
    // external group are left untouched.
    List<EclipseIdeProject> modulesToConvert = RebelXmlGenerationSource.getIdeExternalGenerationModules().getLeft();

    // With no candidates the client is never asked, and the current settings are returned
    // unchanged.
    if (!modulesToConvert.isEmpty()) {
      List<String> moduleNames = modulesToConvert.stream().map(m -> RebelProjectUtils.getProjectDisplayName(m.getEclipseProject())).collect(Collectors.toList());

      // Asks the client to confirm, passing the display names of the candidates; the call returns
      // the client's reply, which is cast to Boolean.
      boolean result = (Boolean) JavaLanguageServerPlugin.getInstance().getClientConnection().executeClientCommand(
          "jrebel-vscode.confirmSwitchToExternalRebelXmlGeneration",
          moduleNames
      );

      if (result) {
        // Converts exactly the list that was shown to the user, not a fresh query, and only when
        // the reply was true.
        RebelXmlGenerationSource.convertToExternalGenerationBlockingBulk(modulesToConvert);
      }
    }

    return internalGetRebelXmlGenerationSettings();
  }

  /**
   * Set externalAutoconvertDisabled
   */
  public static RebelXmlGenerationSettingsData setExternalAutoconvertDisabled(boolean externalAutoconvertDisabled) {
    IdeInstance.getInstance().setExternalAutoconvertDisabled(externalAutoconvertDisabled);

    return internalGetRebelXmlGenerationSettings();
  }
}
