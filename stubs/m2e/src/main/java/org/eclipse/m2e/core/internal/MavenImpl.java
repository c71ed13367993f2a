// Stand-in for the Maven integration's embedder and project registry (org.eclipse.m2e.core): goals run with the
// installed mvn (or MAVEN_HOME/bin/mvn); failures are reported in the result.
package org.eclipse.m2e.core.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.m2e.core.embedder.IMaven;
import org.eclipse.m2e.core.embedder.IMavenExecutionContext;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.eclipse.m2e.core.project.IMavenProjectRegistry;

public class MavenImpl implements IMaven, IMavenProjectRegistry {
    static final String NATURE_ID = "org.eclipse.m2e.core.maven2Nature";

    @Override
    public IMavenProjectFacade getProject(IProject project) {
        try {
            if (project.isAccessible() && project.hasNature(NATURE_ID) && project.getFile("pom.xml").exists()) {
                // A new facade, and so a fresh model build, comes with every call, whereas m2e's
                // registry returns its cached facade.
                return new MavenProjectFacade(project);
            }
        } catch (CoreException e) {
            // closed or missing project: no facade
        }
        return null;
    }

    @Override
    public IMavenExecutionContext createExecutionContext() {
        MavenExecutionRequest request = new DefaultMavenExecutionRequest();
        return () -> request;
    }

    @Override
    public MavenExecutionResult execute(MavenExecutionRequest request, IProgressMonitor monitor) {
        MavenExecutionResult result = new DefaultMavenExecutionResult();
        String home = System.getenv("MAVEN_HOME");
        List<String> cmd = new ArrayList<>(List.of(home != null ? home + "/bin/mvn" : "mvn", "-B"));
        if (request.getPom() != null) {
            cmd.add("-f");
            cmd.add(request.getPom().getAbsolutePath());
        }
        if (!request.isRecursive()) {
            cmd.add("-N");
        }
        if (request.isNoSnapshotUpdates()) {
            cmd.add("-nsu");
        }
        if (!request.getActiveProfiles().isEmpty()) {
            cmd.add("-P" + String.join(",", request.getActiveProfiles()));
        }
        request.getUserProperties().forEach((k, v) -> cmd.add("-D" + k + "=" + v));
        cmd.addAll(request.getGoals());
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            if (request.getBaseDirectory() != null) {
                pb.directory(new File(request.getBaseDirectory()));
            }
            Process process = pb.start();
            process.getInputStream().transferTo(System.err);
            int code = process.waitFor();
            if (code != 0) {
                result.addException(new IllegalStateException(String.join(" ", cmd) + " failed with exit code " + code));
            }
        } catch (Exception e) {
            result.addException(e);
        }
        return result;
    }
}
