// Stand-in for the maker's client library: usage figures of rebel.xml generation. There is no
// metrics service here; the figures go to the log.
package org.zeroturnaround.jrebel.client.feature.external;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class SharedRebelXmlGenerationMetrics {
    private static final Log log = Log.getInstance(SharedRebelXmlGenerationMetrics.class);

    public static class BuildToolCount {
        final int maven;
        final int gradle;

        public BuildToolCount(int maven, int gradle) {
            this.maven = maven;
            this.gradle = gradle;
        }
    }

    /** The project counts per build tool, computed now through counter. */
    public static Map<String, Object> getAvailableProjectCounts(Supplier<BuildToolCount> counter) {
        BuildToolCount c = counter.get();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("maven", c.maven);
        m.put("gradle", c.gradle);
        return m;
    }

    public void sendConvertMessage(RebelXmlAction action, int changedModules, Supplier<BuildToolCount> counter) {
        log.info("rebel.xml generation {}: {} module(s) changed, projects {}", action, changedModules, getAvailableProjectCounts(counter));
    }

    public void scheduleStatusMessage(Supplier<BuildToolCount> counter) {
        SharedScheduler.getExecutor().execute(() -> log.info("rebel.xml generation status: projects {}", getAvailableProjectCounts(counter)));
    }
}
