/*
 * Converts modules between IDE-side and build-tool rebel.xml generation in bulk. Each direction
 * updates module settings and builds one Eclipse job per module. The jobs run at most fifteen at a
 * time, the caller blocks until all finish, and a metrics message with the success count follows.
 * Jobs record results in thread-safe holders because they run concurrently.
 * getIdeExternalGenerationModules splits modules by their current generation type for callers
 * choosing what to convert.
 */
package org.zeroturnaround.vscode.eclipse.nature.rebelconf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.feature.external.RebelXmlAction;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGeneration;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.actions.ExternalBuildRebelXmlGenerator;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;
import org.zeroturnaround.vscode.eclipse.util.EclipseJob;
import org.zeroturnaround.vscode.eclipse.util.EclipseUtil;

public class RebelXmlGenerationSource extends AbstractRebelXmlGeneration {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelXmlGenerationSource.class);
    private static final ConsoleLog consolelog = ConsoleLog.getInstance(RebelXmlGenerationSource.class);
    /**
     * Cap on jobs running at once in runJobsBlocking, used for both conversion directions.
     */
    private static final int MAX_CONCURRENT_ECLIPSE_JOBS = 15;


    /**
     * Converts only the right-hand list, the modules now set to external generation, and reports
     * how many of them updated.
     */
    public static void convertAllToIdeGenerationBulk() {
        Pair<List<EclipseIdeProject>, List<EclipseIdeProject>> modules = getIdeExternalGenerationModules();
        List<EclipseIdeProject> needUpdate = modules.getRight();
        int updated = convertToIdeGenerationBlocking(needUpdate, RebelXmlAction.BULK_CONVERT_IDE);
        SharedRebelXmlGeneration.notifyIdeConvertSummary(needUpdate, updated);
    }

    /**
     * Settings switch to IDE generation and no-autoconvert for all modules before any job runs, so
     * a failed job leaves its module on IDE generation without a new rebel.xml. With three modules
     * and one failure the result is 2.
     */
    static int convertToIdeGenerationBlocking(@NotNull final List<EclipseIdeProject> modules, RebelXmlAction action) {
        // An empty list returns 0 before any metrics message is sent.
        if (modules.isEmpty()) {
            log.info("No modules to convert to external");
            return 0;
        }
        if (log.isDebugEnabled()) {
            log.debug("Will convert {} modules - {}", modules.size(), modules);
        }
        for (EclipseIdeProject module : modules) {
            changePreferencesToIdeGeneration(module);
        }

        setNoAutoConvert(modules);
        List<EclipseJob> jobs = new ArrayList<>();
        // AtomicInteger because the jobs increment it concurrently.
        final AtomicInteger updatedModules = new AtomicInteger(0);
        for (final EclipseIdeProject module : modules) {
            EclipseJob job = new EclipseJob() {

                @Override
                public String getName() {
                    return "Generating rebel.xml for project " + module.getName();
                }

                @Override
                public void run(IProgressMonitor monitor) {
                    try {
                        RebelXmlGenerationTask.createIdeRebelXml(module, true, monitor);
                        SharedRebelXmlGeneration.logConvertedModule(module, true);
                        updatedModules.incrementAndGet();
                    } catch (Exception e) {
                        SharedRebelXmlGeneration.logFailedToConvertModule(module, true);
                        log.error("Failed to generate rebel.xml for project {}", module.getName(), e);
                    }
                }
            };
            jobs.add(job);
        }
        EclipseUtil.runJobsBlocking(jobs, MAX_CONCURRENT_ECLIPSE_JOBS);
        RebelXmlGenerationMetrics.sendConvertMessage(action, updatedModules.get());
        return updatedModules.get();
    }

    @NotNull
    public static Pair<List<EclipseIdeProject>, List<EclipseIdeProject>> getIdeExternalGenerationModules() {
        List<EclipseIdeProject> modules = ProjectHelper.getJRebelEclipseModules();
        List<EclipseIdeProject> ideGenerationModules = new ArrayList<EclipseIdeProject>();
        List<EclipseIdeProject> extGenerationModules = new ArrayList<EclipseIdeProject>();
        if (!modules.isEmpty()) {
            for (EclipseIdeProject module : modules) {
                if (module.isIdeRebelXmlGenerationType()) {
                    ideGenerationModules.add(module);
                } else {
                    extGenerationModules.add(module);
                }
            }
        }

        return Pair.of(ideGenerationModules, extGenerationModules);
    }

    /**
     * Only modules that converted get the no-autoconvert flag; failed ones were already put back
     * on IDE generation by their job.
     */
    public static void convertToExternalGenerationBlockingBulk(@NotNull List<EclipseIdeProject> modules) {
        List<EclipseIdeProject> converted = convertToExternalGenerationBlocking(modules, RebelXmlAction.BULK_CONVERT_EXTERNAL);
        setNoAutoConvert(converted);
        SharedRebelXmlGeneration.notifyExternalConvertSummary(converted, converted.size());
    }

    @NotNull
    static List<EclipseIdeProject> convertToExternalGenerationBlockingAutoConvert(@NotNull List<EclipseIdeProject> modules) {
        return convertToExternalGenerationBlocking(modules, RebelXmlAction.AUTOCONVERT);
    }

    @NotNull
    private static List<EclipseIdeProject> convertToExternalGenerationBlocking(@NotNull List<EclipseIdeProject> modules, RebelXmlAction action) {
        if (log.isDebugEnabled()) {
            log.debug("Will convert {} modules - {}", modules.size(), modules);
        }
        // Warnings print once per call, before any job starts.
        printBuildToolUnsupportedWarnings();
        final List<EclipseIdeProject> updated = Collections.synchronizedList(new ArrayList<>());
        List<EclipseJob> jobs = new ArrayList<>();
        for (final EclipseIdeProject module : modules) {
            EclipseJob job = new EclipseJob() {

                @Override
                public String getName() {
                    return "Generating rebel.xml for project " + module.getName();
                }

                @Override
                public void run(IProgressMonitor monitor) {
                    try {
                        // The type switches to external before generating and is reverted in the
                        // catch, so a failed module ends on IDE generation with its failure time
                        // recorded.
                        module.setRebelXmlGenerationType(false);
                        RebelXmlGenerationTask.createBuildToolRebelXml(module, true, true, monitor);
                        updated.add(module);
                        SharedRebelXmlGeneration.logConvertedModule(module, false);
                    } catch (Exception e) {
                        changePreferencesToIdeGeneration(module);
                        module.updateLastExternalCheckFailedTimestamp();
                        SharedRebelXmlGeneration.logFailedToConvertModule(module, false);
                        log.error("Failed to generate rebel.xml for project {}", module.getName(), e);
                    }
                }
            };
            jobs.add(job);
        }

        EclipseUtil.runJobsBlocking(jobs, MAX_CONCURRENT_ECLIPSE_JOBS);
        RebelXmlGenerationMetrics.sendConvertMessage(action, updated.size());
        return updated;
    }

    /**
     * MAVEN gets a user-facing console warning; any other listed tool is only logged.
     */
    private static void printBuildToolUnsupportedWarnings() {
        for (BuildTool buildTool : ExternalBuildRebelXmlGenerator.unsupportedBuildToolList()) {
            if (BuildTool.MAVEN == buildTool) {
                consolelog.warn("Warning: unable to configure external rebel.xml generation for Maven projects (if any). This requires M2Eclipse plugin to be installed.");
            } else {
                log.warn("Unexpected non-supported buildTool {}", buildTool);
            }
        }
    }

    /**
     * Overload that flags a single module by wrapping it in a one-element list.
     */
    public static void setNoAutoConvert(@NotNull EclipseIdeProject module) {
        setNoAutoConvert(Collections.singletonList(module));
    }

}
