/*
 * Static helpers over the Eclipse workspace and the JDT language server. They count user-visible
 * Java projects, run EclipseJob lists as parallel Eclipse Jobs while blocking the caller, resolve
 * the workspace root and its projects, wrap open projects as IdeModule instances, and test for the
 * Java nature. A project counts as visible when JDT LS marks it visible or when its name matches
 * the invisible-project name derived from one of the configured root paths. Parallel running pairs
 * a fair semaphore, which caps how many jobs run at once, with a latch that the caller waits on
 * until every job has counted down.
 */
package org.zeroturnaround.vscode.eclipse.util;

import com.talnolio.jrebel.ide.common.IdeModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.jdt.ls.core.internal.ProjectUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;

public class EclipseUtil {
    private static final Log log = Log.getInstance(EclipseUtil.class);

    public static int getWorkspaceJavaProjectsCount() {
        // Counts projects that are both user-visible and Java-natured; the invisible-project names
        // are collected once before the loop rather than per project.
        int result = 0;

        final List<String> workspaceInvisibleProjectNames = collectWorkspaceInvisibleProjectNames();
        for (IProject p : getAllProjects()) {
            if (isUserVisibleProject(p, workspaceInvisibleProjectNames) && ProjectHelper.isJavaProject(p)) {
                result++;
            }
        }
        return result;
    }

    static List<String> collectWorkspaceInvisibleProjectNames() {
        final Collection<IPath> rootPaths = JavaLanguageServerPlugin.getPreferencesManager().getPreferences().getRootPaths();
        // With no root paths configured there are no invisible-project names to match, so only JDT
        // LS visibility applies.
        if (rootPaths == null) {
            return Collections.emptyList();
        }
        return rootPaths.stream()
                .map(ProjectUtils::getWorkspaceInvisibleProjectName)
                .collect(Collectors.toList());
    }

    /**
     * A project is visible to the user if JDT LS marks it visible or it is the
     * workspace invisible project of one of the root paths.
     */
    private static boolean isUserVisibleProject(IProject p, List<String> workspaceInvisibleProjectNames) {
        if (ProjectUtils.isVisibleProject(p) || workspaceInvisibleProjectNames.contains(p.getName())) {
            return true;
        }
        return false;
    }

    /**
     * Run Eclipse jobs in parallel without limitation to the concurrent jobs amount.
     * The method is blocking until the last job finishes.
     */
    public static void runJobsBlocking(List<EclipseJob> jobs) {
        // Integer.MAX_VALUE permits means acquire never blocks in practice, so every job is
        // scheduled at once.
        runJobsBlocking(jobs, Integer.MAX_VALUE);
    }

    /**
     * Run Eclipse jobs in parallel, specifying the maximum concurrent jobs amount.
     * The method is blocking until the last job finishes.
     *
     * @param concurrentLimit jobs number limit to start at once
     */
    public static void runJobsBlocking(List<EclipseJob> jobs, int concurrentLimit) {
        if (concurrentLimit < 1) {
            throw new IllegalArgumentException("concurrentLimit must be not under 1");
        }

        // The latch starts at the full job count and reaches zero only after each scheduled job
        // has finished.
        final CountDownLatch latch = new CountDownLatch(jobs.size());
        // The calling thread blocks in acquire once concurrentLimit jobs are running. Example:
        // with limit 2 and 5 jobs, the third acquire waits until one of the first two releases in
        // its finally block.
        final Semaphore semaphore = new Semaphore(concurrentLimit, true);
        for (EclipseJob eclipseJob : jobs) {
            try {
                semaphore.acquire();
            } catch (InterruptedException e1) {
                // On interrupt, the flag is restored and no further jobs are scheduled; with the
                // flag set, the await below throws at once and the method returns.
                Thread.currentThread().interrupt();
                break;
            }
            Job job = new Job(eclipseJob.getName()) {
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    try {
                        eclipseJob.run(monitor);
                    } catch (Exception e) {
                        log.error("Failed to run job", e);
                    } finally {
                        latch.countDown();
                        semaphore.release();
                    }
                    return Status.OK_STATUS;
                }
            };
            job.schedule();
        }

        try {
            latch.await();
        } catch (InterruptedException e1) {
            Thread.currentThread().interrupt();
        }
    }

    public static File getWorkspaceRoot() {
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        // Returns the absolute file of the workspace root's location on disk.
        IPath location = workspaceRoot.getLocation();
        return location.toFile().getAbsoluteFile();
    }

    public static IProject[] getAllProjects() {
        // Includes closed projects; callers such as toIdeModules filter by open state themselves.
        return ResourcesPlugin.getWorkspace().getRoot().getProjects();
    }

    @NotNull
    public static List<IdeModule> toIdeModules(List<IProject> projects) {
        List<IdeModule> modules = new ArrayList<>();
        for (IProject project : projects) {
            // Closed projects are skipped, so the result can be shorter than the input list.
            if (!project.isOpen())
                continue;
            modules.add(new EclipseIdeProject(project));
        }
        return modules;
    }

    public static IJavaProject getJavaProject(IProject project) {
        // Returns null for a null project or one without the Java nature.
        if (project != null && isJavaProject(project))
            return JavaCore.create(project);
        return null;
    }

    public static boolean isJavaProject(IProject project) {
        return hasNature(project, JavaCore.NATURE_ID);
    }

    public static boolean hasNature(IProject project, String natureId) {
        // A CoreException from hasNature is treated the same as a missing nature, so the result is
        // false.
        try {
            if (project != null && project.hasNature(natureId))
                return true;
        } catch (CoreException e) {
            // ignore
        }
        return false;
    }
}
