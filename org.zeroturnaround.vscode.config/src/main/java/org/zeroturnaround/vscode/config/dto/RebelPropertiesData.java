/*
 * Snapshot of the console-log flag taken from the settings at construction; later changes to the
 * settings are not seen.
 */
package org.zeroturnaround.vscode.config.dto;

import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class RebelPropertiesData {

  public final boolean ideConsoleLog;

  public RebelPropertiesData(JRebelClientSettings settings) {
    this.ideConsoleLog = settings.isConsoleLogEnabled();
  }

}
