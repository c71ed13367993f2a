/*
 * Computes how much redeploy time was saved over a period. A newly given average redeploy time is
 * first stored in the configuration. Then redeploys plus remote syncs are counted for the
 * requested window, and the total seconds are converted to rounded hours. The average, the count
 * and the hours are all returned as strings.
 */
package org.zeroturnaround.vscode.config.utils;

import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.vscode.config.dto.TimeSavedStatistics;

public class TimeSavedCalculatorUtils {

  /**
   * Returns statistics for the given period.
   */
  public static TimeSavedStatistics getTimeSavedStatistics(Number givenAvgDeployTime, Number timePeriod) {
    int avgDeployTimeIntValue = givenAvgDeployTime.intValue();
    JRebelConfiguration jrebelConf = JRebelConfiguration.getDefault();
    Option<Integer> avgRedeployTime = jrebelConf.avgRedeployTime();

    // Values of 0 or 1 leave the stored average alone, and a different, larger value is saved; the
    // value read back afterwards is the one used below.
    if (avgDeployTimeIntValue > 1 && avgDeployTimeIntValue != avgRedeployTime.getValue().intValue()) {
      avgRedeployTime.setValue(avgDeployTimeIntValue);
      jrebelConf.save();
    }
    avgDeployTimeIntValue = avgRedeployTime.getValue().intValue();

    MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();

    long redeployCount = 0;

    // Only 30 and 365 select windowed counts; any other period falls through to the totals up to
    // the current time.
    switch (timePeriod.intValue()) {
      case 30:
        redeployCount = statistics.getRedeployCountLast30Days() + statistics.getRemoteSyncCountLast30Days();
        break;

      case 365:
        redeployCount = statistics.getRedeployCountLast365Days() + statistics.getRemoteSyncCountLast365Days();
        break;

      default:
        long now = System.currentTimeMillis();
        redeployCount = statistics.getTotalRedeployCount(now) + statistics.getTotalRemoteSyncCount(now);
    }

    // Adding 1800 rounds to the nearest hour: 60 s times 90 redeploys is 5400 s, and (5400 + 1800)
    // / 3600 gives 2 hours.
    long hoursSaved = (avgDeployTimeIntValue * redeployCount + 1800) / 3600;

    return new TimeSavedStatistics(
      Integer.toString(avgDeployTimeIntValue),
      Long.toString(redeployCount),
      Long.toString(hoursSaved)
    );
  }
}
