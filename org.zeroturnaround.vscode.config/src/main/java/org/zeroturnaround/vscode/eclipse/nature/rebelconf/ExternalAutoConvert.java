/*
 * Moves eligible modules to build-tool rebel.xml generation in the background and offers a
 * one-shot undo. start hands runConvert to the shared executor. runConvert stops if the feature is
 * disabled, then narrows the module list by trying a build-tool generation for each module inside
 * a blocking Eclipse job. It converts the survivors, logs a summary and sends a notification whose
 * click handler converts them back to IDE generation. Modules that fail the trial get their
 * last-check-failed timestamp updated.
 */
package org.zeroturnaround.vscode.eclipse.nature.rebelconf;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.feature.external.RebelXmlAction;
import org.zeroturnaround.jrebel.client.feature.external.SharedExternalAutoConvert;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGeneration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;
import org.zeroturnaround.vscode.eclipse.util.EclipseJob;
import org.zeroturnaround.vscode.eclipse.util.EclipseUtil;

public class ExternalAutoConvert extends AbstractRebelXmlGeneration {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(ExternalAutoConvert.class);

    ExternalAutoConvert() { }

    public static void start() {
        // Each start uses a fresh instance and runs on the executor, not on the caller's thread.
        SharedScheduler.getExecutor().execute((new ExternalAutoConvert())::runConvert);
    }

    void runConvert() {
        // Checked first, so a disabled setting skips the module lookup and every trial generation.
        boolean isDisabled = IdeInstance.getInstance().isExternalAutoconvertDisabled();
        log.debug("{} is disabled: {}", this.getClass().getSimpleName(), isDisabled);
        if (isDisabled) {
            log.debug("not converting anything because disabled");
            return;
        }

        List<EclipseIdeProject> candidateModules = getCandidateModules();
        // An empty candidate list ends the run with no summary and no notification.
        if (candidateModules.size() == 0) {
            return;
        }

        List<EclipseIdeProject> converted = RebelXmlGenerationSource.convertToExternalGenerationBlockingAutoConvert(candidateModules);

        // Candidates already produced rebel.xml during filtering, so an empty result here means
        // each of them failed in the actual conversion.
        if (converted.isEmpty()) {
            log.warn("Initial rebel.xml generation succeeded but second pass failed for {}", candidateModules);
            return;
        }

        SharedRebelXmlGeneration.logConvertedSummary(converted.size(), false);
        // The undo task reverts every converted module to IDE generation.
        SharedExternalAutoConvert.sendNotification(converted, getUndoTask(converted));

    }

    /**
     * Builds the undo link for the given modules. The AtomicBoolean belongs to this listener, so
     * the first click converts the modules back and any later click only logs. The work runs on a
     * named daemon thread, so the click returns at once and the thread does not keep the JVM
     * running.
     */
    @NotNull
    private NotificationLinkListener getUndoTask(@NotNull final List<EclipseIdeProject> modules) {
        return new NotificationLinkListener() {
            AtomicBoolean hasRun = new AtomicBoolean(false);

            @Override
            public void onClick() {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasRun.getAndSet(true)) {
                            log.debug("Will undo changes as user clicked on notification");
                            // Returns how many modules were switched back, and that count feeds
                            // the summary log.
                            final int updated = RebelXmlGenerationSource.convertToIdeGenerationBlocking(modules, RebelXmlAction.AUTOCONVERT_UNDO);
                            SharedRebelXmlGeneration.logConvertedSummary(updated, true);
                        } else {
                            log.debug("Already run with provided modules - noop");
                        }
                    }

                }, "rebel-ide-autoconvert-undo");

                t.setDaemon(true);
                t.start();
            }
        };
    }

    /**
     * Gets the workspace modules and hands them, together with the trial-generation check as a
     * callback, to the shared filter.
     */
    List<EclipseIdeProject> getCandidateModules() {
        List<EclipseIdeProject> modules = ProjectHelper.getJRebelEclipseModules();
        return SharedExternalAutoConvert.filterModules(modules, newModules -> {
            return filterProjectsWithJRebelPlugin(newModules);
        });
    }

    /**
     * The job adds to modulesToConvert from its own thread, and the list is returned only after
     * runJobsBlocking has returned.
     */
    private List<EclipseIdeProject> filterProjectsWithJRebelPlugin(final List<EclipseIdeProject> modules) {
        final List<EclipseIdeProject> modulesToConvert = new ArrayList<>();
        EclipseJob job = new EclipseJob() {

            @Override
            public String getName() {
                return "Checking external plugin compatibility";
            }

            @Override
            public void run(IProgressMonitor monitor) {
                // -1 is IProgressMonitor.UNKNOWN, because the number of projects is not reported
                // as work units.
                monitor.beginTask("Checking projects", -1);
                modulesToConvert.addAll(getProjectsWithRebelXmlGenerationSupport(modules, monitor));
            }

            private List<EclipseIdeProject> getProjectsWithRebelXmlGenerationSupport(List<EclipseIdeProject> modules, IProgressMonitor monitor) {
                List<EclipseIdeProject> result = new ArrayList<>();
                for (EclipseIdeProject module : modules) {
                    String moduleName = module.getName();
                    monitor.subTask("Checking project " + moduleName);
                    try {
                        // A successful trial generation is the only test. Any exception, runtime
                        // ones included, leaves the module out and records the failure time.
                        RebelXmlGenerationTask.generateBuildToolRebelXml(module);
                        result.add(module);
                        log.debug("Project {} has JRebel plugin", moduleName);
                    } catch (Exception e) {
                        log.debug("Could not generate rebel.xml for project {} - {}", moduleName, e.getMessage());
                        module.updateLastExternalCheckFailedTimestamp();
                    }
                }
                return result;
            }
        };
        EclipseUtil.runJobsBlocking(Collections.singletonList(job));
        return modulesToConvert;
    }

}
