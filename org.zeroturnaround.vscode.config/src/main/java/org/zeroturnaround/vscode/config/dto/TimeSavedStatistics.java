/*
 * Immutable holder of three statistics kept as preformatted strings and assigned once, with no
 * parsing or validation.
 */
package org.zeroturnaround.vscode.config.dto;

public class TimeSavedStatistics {

  public final String avgRedeployTime;

  public final String redeployCount;

  public final String timeSavedHours;

  public TimeSavedStatistics(String avgRedeployTime, String redeployCount, String timeSavedHours) {
    this.avgRedeployTime = avgRedeployTime;
    this.redeployCount = redeployCount;
    this.timeSavedHours = timeSavedHours;
  }

}
