/*
 * Immutable holder of two module counts and an autoconvert flag, all set once in the constructor.
 * The counts are stored as given, with no range check.
 */
package org.zeroturnaround.vscode.config.dto;

public class RebelXmlGenerationSettingsData {

  public final int ideGenerationModulesCount;

  public final int externalGenerationModulesCount;

  public final boolean externalAutoconvertDisabled;

  public RebelXmlGenerationSettingsData(int ideGenerationModulesCount, int externalGenerationModulesCount, boolean externalAutoconvertDisabled) {
    this.ideGenerationModulesCount = ideGenerationModulesCount;
    this.externalGenerationModulesCount = externalGenerationModulesCount;
    this.externalAutoconvertDisabled = externalAutoconvertDisabled;
  }

}
