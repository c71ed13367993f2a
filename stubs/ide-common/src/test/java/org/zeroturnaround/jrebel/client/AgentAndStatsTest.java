package org.zeroturnaround.jrebel.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;

class AgentAndStatsTest {

    @Test
    void nativeLibraryIsFoundInTheAgentLibFolder(@TempDir Path dir) throws Exception {
        String os = System.getProperty("os.name").toLowerCase();
        String name = os.contains("win") ? "jrebel64.dll" : os.contains("mac") ? "libjrebel64.dylib" : "libjrebel64.so";
        File lib = dir.resolve("lib").resolve(name).toFile();
        assertFalse(new JRebel(dir.resolve("jrebel.jar").toFile()).getNativeAgent().agentLibForCurrentOS("amd64").isDefined());
        lib.getParentFile().mkdirs();
        lib.createNewFile();
        Maybe<File> found = new JRebel(dir.resolve("jrebel.jar").toFile()).getNativeAgent().agentLibForCurrentOS("amd64");
        assertEquals(lib.getAbsoluteFile(), found.get());
        assertEquals(lib.getAbsoluteFile(), new JRebel(lib).getNativeAgent().agentLibForCurrentOS("x86_64").get());
        assertFalse(new JRebel(lib).getNativeAgent().agentLibForCurrentOS("x86").isDefined());
    }

    @Test
    void countsUseThe30And365DayWindows(@TempDir Path dir) throws Exception {
        String old = System.getProperty("rebel.base");
        System.setProperty("rebel.base", dir.toString());
        try {
            long now = System.currentTimeMillis();
            long day = TimeUnit.DAYS.toMillis(1);
            Files.createDirectories(dir.resolve("stats"));
            Files.writeString(dir.resolve("stats/redeploys.txt"), (now - day) + "\n" + (now - 40 * day) + "\n" + (now - 400 * day) + "\nbad\n");
            Files.writeString(dir.resolve("stats/remote-syncs.txt"), (now - 2 * day) + "\n");
            MetricsStatistics s = MetricsStatisticsProvider.getInstance();
            assertEquals(1, s.getRedeployCountLast30Days());
            assertEquals(2, s.getRedeployCountLast365Days());
            assertEquals(3, s.getTotalRedeployCount(now));
            assertEquals(1, s.getRemoteSyncCountLast30Days());
            assertEquals(0, s.getTotalRemoteSyncCount(now - 3 * day));
        } finally {
            if (old == null) {
                System.clearProperty("rebel.base");
            } else {
                System.setProperty("rebel.base", old);
            }
        }
    }
}
