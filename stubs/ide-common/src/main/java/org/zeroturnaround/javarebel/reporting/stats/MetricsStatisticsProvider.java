// Stand-in for the maker's agent statistics: events kept in the rebel base, one epoch-millisecond time a line,
// in stats/redeploys.txt and stats/remote-syncs.txt.
package org.zeroturnaround.javarebel.reporting.stats;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public final class MetricsStatisticsProvider implements MetricsStatistics {
    public static final String REDEPLOYS = "redeploys.txt";
    public static final String REMOTE_SYNCS = "remote-syncs.txt";

    private final File dir;

    private MetricsStatisticsProvider(File dir) {
        this.dir = dir;
    }

    public static MetricsStatistics getInstance() {
        return new MetricsStatisticsProvider(new File(JRebelConfiguration.getUserHomeDir(), "stats"));
    }

    /** Events in the file with from <= time <= to. */
    private long count(String file, long from, long to) {
        File f = new File(dir, file);
        if (!f.isFile()) {
            return 0;
        }
        try {
            return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).stream()
                .map(String::trim).filter(s -> s.matches("\\d+")).mapToLong(Long::parseLong)
                .filter(t -> t >= from && t <= to).count();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + f, e);
        }
    }

    private long lastDays(String file, int days) {
        long now = System.currentTimeMillis();
        return count(file, now - TimeUnit.DAYS.toMillis(days), now);
    }

    public long getRedeployCountLast30Days() {
        return lastDays(REDEPLOYS, 30);
    }

    public long getRedeployCountLast365Days() {
        return lastDays(REDEPLOYS, 365);
    }

    public long getRemoteSyncCountLast30Days() {
        return lastDays(REMOTE_SYNCS, 30);
    }

    public long getRemoteSyncCountLast365Days() {
        return lastDays(REMOTE_SYNCS, 365);
    }

    public long getTotalRedeployCount(long now) {
        return count(REDEPLOYS, 0, now);
    }

    public long getTotalRemoteSyncCount(long now) {
        return count(REMOTE_SYNCS, 0, now);
    }
}
