// Stand-in for the maker's agent statistics: redeploy and remote-sync counts.
package org.zeroturnaround.javarebel.reporting.stats;

public interface MetricsStatistics {
    long getRedeployCountLast30Days();

    long getRedeployCountLast365Days();

    long getRemoteSyncCountLast30Days();

    long getRemoteSyncCountLast365Days();

    long getTotalRedeployCount(long now);

    long getTotalRemoteSyncCount(long now);
}
