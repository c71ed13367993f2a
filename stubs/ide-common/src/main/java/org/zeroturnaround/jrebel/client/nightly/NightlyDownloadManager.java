// Stand-in for the maker's ide-common library: nightly agent builds. The maker's build service is replaced by a folder
// named by the system property rebel.nightly.dir holding build zips (each with a jrebel.jar); the newest zip is the
// latest build. A download copies it into <rebel base>/nightly and extracts it there.
package org.zeroturnaround.jrebel.client.nightly;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.AgentSelection;

public class NightlyDownloadManager {
    public static final String NIGHTLY_DIR_PROPERTY = "rebel.nightly.dir";

    public static final Pair<Boolean, String> BUTTON_STATE_ALREADY_LATEST = Pair.of(false, "The latest nightly build is already in use.");
    public static final Pair<Boolean, String> BUTTON_STATE_CANNOT_GET_BUILD_INFO = Pair.of(false,
        "No nightly build information: set the system property " + NIGHTLY_DIR_PROPERTY + " to a folder of nightly build zips.");
    public static final Pair<Boolean, String> BUTTON_STATE_DOWNLOAD_IN_PROGRESS = Pair.of(false, "A nightly build download is in progress.");

    public enum StableButtonState {
        NOT_VISIBLE(false, false), DISABLED(true, false), ENABLED(true, true);

        private final boolean visible;
        private final boolean enabled;

        StableButtonState(boolean visible, boolean enabled) {
            this.visible = visible;
            this.enabled = enabled;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    private static final Log log = Log.getInstance(NightlyDownloadManager.class);
    private static final NightlyDownloadManager INSTANCE = new NightlyDownloadManager();

    private final AtomicBoolean downloading = new AtomicBoolean();

    public static NightlyDownloadManager getInstance() {
        return INSTANCE;
    }

    /** The newest build zip in the nightly folder, or null when none is configured or found. */
    public NightlyDto getLastResponse() {
        String dir = System.getProperty(NIGHTLY_DIR_PROPERTY);
        File[] zips = dir == null ? null : new File(dir).listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(".zip"));
        if (zips == null || zips.length == 0) {
            return null;
        }
        return new NightlyDto(Arrays.stream(zips).max(Comparator.comparingLong(File::lastModified).thenComparing(File::getName)).get());
    }

    public void refresh(NightlyLookupListener listener) {
        listener.onLookup(getLastResponse());
    }

    public Pair<Boolean, String> canStartDownloadOrGetDisabledTooltip(File externalAgent) {
        if (downloading.get()) {
            return BUTTON_STATE_DOWNLOAD_IN_PROGRESS;
        }
        NightlyDto dto = getLastResponse();
        if (dto == null) {
            return BUTTON_STATE_CANNOT_GET_BUILD_INFO;
        }
        if (externalAgent != null && externalAgent.isFile() && externalAgent.getAbsoluteFile().toPath().startsWith(targetDir(dto).toPath())) {
            return BUTTON_STATE_ALREADY_LATEST;
        }
        return Pair.of(true, "Download nightly build " + dto.version + ".");
    }

    public String getNightlyButtonText(AgentSelection selection) {
        return selection == AgentSelection.EXTERNAL ? "Update nightly build" : "Switch to nightly build";
    }

    /** Going back to the stable agent is offered while a nightly build is in use, possible when the bundled agent exists. */
    public StableButtonState getStableUpdateButtonState(File externalAgent, File bundledAgent) {
        if (externalAgent == null || !externalAgent.getAbsoluteFile().toPath().startsWith(baseDir().toPath())) {
            return StableButtonState.NOT_VISIBLE;
        }
        return bundledAgent != null && bundledAgent.isFile() ? StableButtonState.ENABLED : StableButtonState.DISABLED;
    }

    /** Downloads and extracts the latest build in the background, reporting each state to the listener. */
    public void downloadLatest(NightlySetupListener listener) {
        if (!downloading.compareAndSet(false, true)) {
            listener.onStateChange(NightlyDownloadState.ERROR);
            return;
        }
        Thread thread = new Thread(() -> {
            NightlyDownloadState end;
            try {
                end = download(listener);
            } catch (Exception e) {
                log.error("Nightly build download failed", e);
                end = NightlyDownloadState.ERROR;
            }
            downloading.set(false);
            listener.onStateChange(end);
        }, "nightly-download");
        thread.setDaemon(true);
        thread.start();
    }

    private NightlyDownloadState download(NightlySetupListener listener) throws IOException {
        listener.onStateChange(NightlyDownloadState.NEW);
        listener.onStateChange(NightlyDownloadState.CHECKING_LATEST_VERSION);
        NightlyDto dto = getLastResponse();
        if (dto == null) {
            log.warn("No nightly build found; set " + NIGHTLY_DIR_PROPERTY);
            return NightlyDownloadState.ERROR;
        }
        File target = targetDir(dto);
        File zip = new File(baseDir(), dto.build.getName());
        boolean ready = false;
        try {
            listener.onStateChange(NightlyDownloadState.DOWNLOADING);
            FileUtils.forceMkdir(baseDir());
            try (InputStream in = Files.newInputStream(dto.build.toPath()); OutputStream out = Files.newOutputStream(zip.toPath())) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (listener.isCancelled()) {
                        return NightlyDownloadState.CANCELLED;
                    }
                    out.write(buf, 0, n);
                }
            }
            listener.onStateChange(NightlyDownloadState.EXTRACTING);
            FileUtils.deleteDirectory(target);
            try (ZipFile zf = new ZipFile(zip)) {
                for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
                    if (listener.isCancelled()) {
                        return NightlyDownloadState.CANCELLED;
                    }
                    ZipEntry entry = en.nextElement();
                    Path path = target.toPath().resolve(entry.getName()).normalize();
                    if (!path.startsWith(target.toPath())) {
                        throw new IOException("Entry outside the build folder: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(path);
                    } else {
                        Files.createDirectories(path.getParent());
                        try (InputStream in = zf.getInputStream(entry)) {
                            Files.copy(in, path);
                        }
                    }
                }
            }
            File agent;
            try (Stream<Path> files = Files.walk(target.toPath())) {
                agent = files.filter(p -> p.getFileName().toString().equals("jrebel.jar"))
                    .min(Comparator.comparingInt(Path::getNameCount)).map(Path::toFile).orElse(null);
            }
            if (agent == null) {
                log.warn("Nightly build " + dto.build + " has no jrebel.jar");
                return NightlyDownloadState.ERROR;
            }
            ready = true;
            listener.onAgentReady(agent);
            return NightlyDownloadState.COMPLETE;
        } finally {
            FileUtils.deleteQuietly(zip);
            if (!ready) {
                FileUtils.deleteQuietly(target);
            }
        }
    }

    private static File baseDir() {
        return new File(JRebelConfiguration.getUserHomeDir(), "nightly").getAbsoluteFile();
    }

    private static File targetDir(NightlyDto dto) {
        return new File(baseDir(), dto.version);
    }
}
