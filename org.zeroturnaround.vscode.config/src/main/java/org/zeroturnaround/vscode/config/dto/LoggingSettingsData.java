/*
 * Mutable holder of logging settings as public fields, with no behaviour.
 */
package org.zeroturnaround.vscode.config.dto;

public class LoggingSettingsData {

  public String currentLevelValue;

  public boolean performanceLoggingEnabled;

  public String urlSendingLog;

  public String logFilePath;

}
