/*
 * Drives a nightly agent download from the language server and keeps a shared button state that
 * the client reads. onSwitchToNightly needs a cached lookup response, then downloadNightly puts
 * the button into its in-progress state and starts the manager's download with a listener. Every
 * state change is sent to the client as a notification, and terminal states call finishJob, which
 * clears the monitor, resets the button and refreshes the lookup. When the agent file is ready,
 * its path becomes the custom agent path and the bundled agent is switched off. The monitor sits
 * in a static field so cancelCurrentDownload can flag it from anywhere; the listener polls that
 * flag.
 */
package org.zeroturnaround.vscode.config.ui;

import java.io.File;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.nightly.NightlyDownloadManager;
import org.zeroturnaround.jrebel.client.nightly.NightlyDownloadState;
import org.zeroturnaround.jrebel.client.nightly.NightlyDto;
import org.zeroturnaround.jrebel.client.nightly.NightlyLookupListener;
import org.zeroturnaround.jrebel.client.nightly.NightlySetupListener;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.vscode.config.JRebelAgentResolver;

public class VscodeNightlyAgentDownload {
    private final static Log log = Log.getInstance(VscodeNightlyAgentDownload.class);
    /**
     * Single shared state; every update through setEnableSwitchToNightlyButton also recomputes the
     * text from the current agent selection.
     */
    public final static DownloadNightlyButtonState btnSwitchToNightly = new DownloadNightlyButtonState();
    @Nullable
    private static IProgressMonitor currentMonitor = null;

    public void createNightlySwitchSection() {
        // The stable-update state is only logged here; only the nightly button state is actually
        // updated.
        NightlyDownloadManager.StableButtonState stableUpdateButtonState = getStableUpdateButtonState();
        boolean releaseUpdateButtonVisible = stableUpdateButtonState.isVisible();
        boolean newStableVersionAvailable = stableUpdateButtonState.isEnabled();
        log.debug("stableUpdateButtonState isVisible={} isEnabled={}", releaseUpdateButtonVisible, newStableVersionAvailable);

        updateSwitchToNightlyButton();
    }

    public void onSwitchToNightly() {
        // A plain monitor serves only as a cancel flag that the listener's isCancelled reads; each
        // call replaces any earlier one.
        currentMonitor = new NullProgressMonitor();

        final NightlyDto dto = NightlyDownloadManager.getInstance().getLastResponse();
        // Without a cached lookup response there is no build to fetch, so the button shows the
        // cannot-get-build-info state and no download starts.
        if (dto == null) {
            log.error("Nightly download button was enabled when it shouldn't have been - disabling");
            setEnableSwitchToNightlyButton(NightlyDownloadManager.BUTTON_STATE_CANNOT_GET_BUILD_INFO);
            return;
        }

        downloadNightly(currentMonitor);
    }

    private static void notifyFrontend(NightlyDownloadState state) {
        JavaLanguageServerPlugin.getInstance().getClientConnection().sendNotification("org.zeroturnaround.vscode.config.nightlydownloadstate", state.getDescription());
    }

    private void downloadNightly(final IProgressMonitor monitor) {
        setEnableSwitchToNightlyButton(NightlyDownloadManager.BUTTON_STATE_DOWNLOAD_IN_PROGRESS);
        NightlyDownloadManager.getInstance().downloadLatest(new NightlySetupListener() {
            @Override
            public void onStateChange(NightlyDownloadState state) {
                log.debug("NightlySetupListener onStateChange() " + state);

                // The client is told about every state, intermediate ones included, before the
                // switch decides whether the job is over.
                notifyFrontend(state);

                switch (state) {
                    case NEW:
                    case CHECKING_LATEST_VERSION:
                    case DOWNLOADING:
                    case EXTRACTING:
                        break;
                    // COMPLETE sets the fixed already-latest state; CANCELLED and ERROR instead
                    // recompute the button from the manager.
                    case COMPLETE:
                        finishJob(Status.OK_STATUS);
                        break;
                    case CANCELLED:
                    case ERROR:
                        finishJob(Status.CANCEL_STATUS);
                        break;
                    // Covers any state not listed above, treating it as a failed finish.
                    default:
                        log.warn("Unexpected state " + state + ", finishing progressmonitor", new Throwable());
                        finishJob(Status.CANCEL_STATUS);
                        break;
                }
            }

            @Override
            public void onAgentReady(File agent) {
                log.info("onAgentReady() path={}. Current customAgentPath is {}", agent.getAbsolutePath(), JRebelAgentResolver.getCustomAgentPath());
                // Path first, then bundled use off; from then on getAgentSelection reports
                // EXTERNAL, so later button text follows the new agent.
                JRebelAgentResolver.setCustomAgentPath(agent.getAbsolutePath());
                JRebelAgentResolver.setUseBundledAgent(false);
            }

            @Override
            public boolean isCancelled() {
                // Reads the monitor captured at download start, not the static field, so clearing
                // the field in finishJob does not change this answer.
                return monitor.isCanceled();
            }
        });
    }

    /**
     * Clearing the monitor first makes later cancel requests only log instead of flagging a
     * finished job; the lookup refresh uses a no-op listener, so its result is not awaited here.
     */
    private void finishJob(IStatus status) {
        currentMonitor = null;
        if (status == Status.OK_STATUS) {
            setEnableSwitchToNightlyButton(NightlyDownloadManager.BUTTON_STATE_ALREADY_LATEST);
        } else {
            updateSwitchToNightlyButton();
        }
        NightlyDownloadManager.getInstance().refresh(NightlyLookupListener.NOP_LISTENER);
    }

    private NightlyDownloadManager.StableButtonState getStableUpdateButtonState() {
        // The stable-update button is hidden when the bundled agent is in use or when no bundled
        // path is set; the external jar may be null and is passed on as is.
        if (JRebelAgentResolver.isUseBundledAgent()) {
            return NightlyDownloadManager.StableButtonState.NOT_VISIBLE;
        }
        File externalJRebelJar = getExternalAgent();
        File embeddedGriffinJar = getBundledAgent();
        if (embeddedGriffinJar != null) {
            return NightlyDownloadManager.getInstance().getStableUpdateButtonState(externalJRebelJar, embeddedGriffinJar);
        } else {
            return NightlyDownloadManager.StableButtonState.NOT_VISIBLE;
        }
    }

    public static void updateSwitchToNightlyButton() {
        File externalAgent = getExternalAgent();
        // externalAgent is null when no custom path is set; the manager decides the enabled flag
        // and tooltip from it.
        setEnableSwitchToNightlyButton(NightlyDownloadManager.getInstance().canStartDownloadOrGetDisabledTooltip(externalAgent));
    }

    public static void cancelCurrentDownload() {
        // Read once into a local so the null check and the cancel call act on the same monitor.
        IProgressMonitor cm = currentMonitor;
        if (cm != null) {
            cm.setCanceled(true);
        } else {
            log.debug("cancelCurrentDownload monitor was null");
        }
    }

    private static void setEnableSwitchToNightlyButton(Pair<Boolean, String> enabledAndTooltipPair) {
        // Left of the pair is the enabled flag, right is the tooltip text.
        btnSwitchToNightly.setEnabled(enabledAndTooltipPair.getLeft());
        btnSwitchToNightly.setToolTipText(enabledAndTooltipPair.getRight());
        btnSwitchToNightly.setText(getNightlyButtonText());
    }

    private static String getNightlyButtonText() {
        return NightlyDownloadManager.getInstance().getNightlyButtonText(getAgentSelection());
    }

    private static JRebelClientSettings.AgentSelection getAgentSelection() {
        // Bundled use maps to GRIFFIN, anything else to EXTERNAL.
        if (JRebelAgentResolver.isUseBundledAgent()) return JRebelClientSettings.AgentSelection.GRIFFIN;
        else return JRebelClientSettings.AgentSelection.EXTERNAL;
    }

    @Nullable
    private static File getExternalAgent() {
        String externalAgentPath = JRebelAgentResolver.getCustomAgentPath();
        log.trace("externalAgentPath " + externalAgentPath);
        File externalJRebelJar = null;
        // Null, empty or whitespace-only paths give null; for example "  " trims to length 0.
        if (externalAgentPath != null && externalAgentPath.trim().length() != 0) {
            externalJRebelJar = new File(externalAgentPath);
        }
        return externalJRebelJar;
    }

    @Nullable
    private static File getBundledAgent() {
        String bundledAgentPath = JRebelAgentResolver.getBundledAgentPath();
        log.trace("bundledAgentPath " + bundledAgentPath);
        File embeddedGriffinJar = null;
        if (bundledAgentPath != null && bundledAgentPath.trim().length() != 0) {
            embeddedGriffinJar = new File(bundledAgentPath);
        }
        return embeddedGriffinJar;
    }

    /**
     * Plain mutable holder with no synchronization; fields stay null/false until the first update.
     */
    public static class DownloadNightlyButtonState {
        private String text;
        private String toolTipText;
        private boolean enabled;

        public DownloadNightlyButtonState() {
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }

        public void setToolTipText(String toolTipText) {
            this.toolTipText = toolTipText;
        }

        public String getToolTipText() {
            return this.toolTipText;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return this.enabled;
        }
    }
}
