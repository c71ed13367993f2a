package org.zeroturnaround.jrebel.client.nightly;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.jrebel.client.nightly.NightlyDownloadManager.StableButtonState;

class NightlyDownloadManagerTest {
    @TempDir
    Path tmp;

    private final NightlyDownloadManager manager = NightlyDownloadManager.getInstance();

    @BeforeEach
    void setUp() {
        System.setProperty("rebel.base", tmp.resolve("base").toString());
        System.clearProperty(NightlyDownloadManager.NIGHTLY_DIR_PROPERTY);
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(NightlyDownloadManager.NIGHTLY_DIR_PROPERTY);
    }

    @Test
    void buttonStateChoiceAndDownload() throws Exception {
        assertNull(manager.getLastResponse());
        assertSame(NightlyDownloadManager.BUTTON_STATE_CANNOT_GET_BUILD_INFO, manager.canStartDownloadOrGetDisabledTooltip(null));

        Path builds = Files.createDirectories(tmp.resolve("builds"));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(builds.resolve("nightly-2024.zip")))) {
            out.putNextEntry(new ZipEntry("jrebel/jrebel.jar"));
            out.write(new byte[]{1, 2, 3});
        }
        System.setProperty(NightlyDownloadManager.NIGHTLY_DIR_PROPERTY, builds.toString());
        assertEquals("nightly-2024", manager.getLastResponse().version);
        assertTrue(manager.canStartDownloadOrGetDisabledTooltip(null).getLeft());

        List<NightlyDownloadState> states = new CopyOnWriteArrayList<>();
        File[] agent = new File[1];
        CountDownLatch done = new CountDownLatch(1);
        manager.downloadLatest(new NightlySetupListener() {
            @Override
            public void onStateChange(NightlyDownloadState state) {
                states.add(state);
                if (state == NightlyDownloadState.COMPLETE || state == NightlyDownloadState.ERROR || state == NightlyDownloadState.CANCELLED) {
                    done.countDown();
                }
            }

            @Override
            public void onAgentReady(File file) {
                agent[0] = file;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of(NightlyDownloadState.NEW, NightlyDownloadState.CHECKING_LATEST_VERSION, NightlyDownloadState.DOWNLOADING,
            NightlyDownloadState.EXTRACTING, NightlyDownloadState.COMPLETE), states);
        assertTrue(agent[0].isFile());
        assertSame(NightlyDownloadManager.BUTTON_STATE_ALREADY_LATEST, manager.canStartDownloadOrGetDisabledTooltip(agent[0]));

        File bundled = Files.write(tmp.resolve("bundled.jar"), new byte[1]).toFile();
        assertEquals(StableButtonState.ENABLED, manager.getStableUpdateButtonState(agent[0], bundled));
        assertEquals(StableButtonState.DISABLED, manager.getStableUpdateButtonState(agent[0], tmp.resolve("none.jar").toFile()));
        assertEquals(StableButtonState.NOT_VISIBLE, manager.getStableUpdateButtonState(bundled, bundled));
    }

    @Test
    void cancelledDownloadEndsCancelled() throws Exception {
        Path builds = Files.createDirectories(tmp.resolve("builds"));
        try (OutputStream out = Files.newOutputStream(builds.resolve("b.zip"))) {
            out.write(new byte[200_000]);
        }
        System.setProperty(NightlyDownloadManager.NIGHTLY_DIR_PROPERTY, builds.toString());
        List<NightlyDownloadState> states = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        manager.downloadLatest(new NightlySetupListener() {
            @Override
            public void onStateChange(NightlyDownloadState state) {
                states.add(state);
                if (state == NightlyDownloadState.CANCELLED || state == NightlyDownloadState.ERROR) {
                    done.countDown();
                }
            }

            @Override
            public void onAgentReady(File file) {
                fail("no agent expected");
            }

            @Override
            public boolean isCancelled() {
                return states.contains(NightlyDownloadState.DOWNLOADING);
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(NightlyDownloadState.CANCELLED, states.get(states.size() - 1));
    }
}
