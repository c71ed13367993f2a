/*
 * Runs Gradle work through the Buildship integration for a workspace project. The integration is
 * loaded once and lazily, and a null instance means Gradle calls are skipped. Callers first get
 * the build for a project, then resolve the Gradle project within it, and then run a named task.
 * The task runs as an Eclipse Job whose result or exception is handed back to the blocked caller.
 * Calls that take longer than the threshold are logged as overtime.
 */
package org.zeroturnaround.vscode.eclipse.gradle;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.eclipse.gradle.buildship3.BuildshipImpl;
import org.zeroturnaround.vscode.eclipse.gradle.ext.Buildship;

public class GradleBuildshipIntegration {

    private static final Log log = Log.getInstance(GradleBuildshipIntegration.class);
    /**
     * Milliseconds; runs strictly longer than this are logged with a warning.
     */
    private static final long GRADLE_BUILD_WARN_THRESHOLD = 5000L;

    // Buildship integration, loaded lazily on first use
    static class BuildshipHolder {
        /**
         * The holder idiom means load runs when INSTANCE is first read, once per class loader,
         * with JVM class-initialisation locking; a failed load leaves null for the life of the
         * class.
         */
        private static final Buildship INSTANCE = load();
    }

    /**
     * Returns null when Buildship could not be loaded or the project lacks the Gradle nature;
     * otherwise the wrapper's own answer is returned.
     */
    public static Buildship.BuildWrapper getGradleBuild(IProject project) {
        final Buildship buildship = BuildshipHolder.INSTANCE;
        if (buildship == null || !buildship.hasGradleNature(project))
            return null;

        return buildship.getGradleBuild(project);
    }

    /**
     * A closed project or one with no file-system location gives null without asking Gradle; the
     * lookup is timed for the overtime warning.
     */
    public static Buildship.ProjectWrapper getGradleProject(IProject project, Buildship.BuildWrapper gradleBuild) throws Exception {
        if (!project.isOpen() || project.getLocation() == null) {
            return null;
        }
        return measureExecution("findGradleProject", () -> gradleBuild.findGradleProject(project));
    }

    public static String runGradleTask(String task, Buildship.ProjectWrapper gradleProject, Buildship.BuildWrapper gradleBuild, List<String> args) throws Exception {
        // Task path is the Gradle project path, a colon and the task, e.g. ":app" and
        // "jrPrintArtifact" give ":app:jrPrintArtifact".
        final String taskName = gradleProject.getProjectPath() + ":" + task;

        final String output = getTaskOutput(gradleBuild, taskName, args);
        log.trace("{} task output for '{}': {}", taskName, gradleBuild, output);
        return output;
    }

    /**
     * The task runs in a scheduled Job and join blocks the caller until it finishes. The
     * AtomicReferences carry the output or exception from the job thread back, because the
     * anonymous class can only capture effectively final variables. The job always reports OK, so
     * a failure reaches the caller only as the rethrown exception.
     */
    private static String getTaskOutput(Buildship.BuildWrapper gradleBuild, String taskName, List<String> args) throws Exception {
        AtomicReference<String> buildOutput = new AtomicReference<>();
        AtomicReference<Exception> buildError = new AtomicReference<>();
        Job job = new Job("JRebel gradle task: " + taskName) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    String result = measureExecution(taskName, () -> gradleBuild.runTask(taskName, monitor, args));
                    buildOutput.set(result);
                } catch (Exception e) {
                    buildError.set(e);
                }
                return Status.OK_STATUS;
            }
        };
        job.schedule();
        job.join();
        if (buildError.get() != null)
            throw buildError.get();

        return buildOutput.get();
    }

    /**
     * Timing is in finally, so slow calls are reported even when op throws. Example: 6,200,000,000
     * ns becomes 6200 ms, which is over 5000 and is warned; 5,000,999,999 ns truncates to 5000 ms
     * and is not.
     */
    private static <T> T measureExecution(String task, Callable<T> op) throws Exception {
        long start = System.nanoTime();
        try {
            return op.call();
        } finally {
            long durationMs = (System.nanoTime() - start)/1_000_000;
            if (durationMs > GRADLE_BUILD_WARN_THRESHOLD) {
                log.warn("OVERTIME: {} ms, task: {}", durationMs, task);
            }
        }
    }

    /**
     * Catching Throwable turns linkage errors from an absent Buildship into a logged null rather
     * than a failed class initialisation of the holder.
     */
    private static Buildship load() {
        try {
            return new BuildshipImpl();
        } catch (Throwable t) {
            log.error("Failed to find buildship integration", t);
            return null;
        }
    }

}
