/*
 * Decides whether rebel.xml can be produced for an Eclipse project, and produces it by running the
 * jrebel-maven-plugin generate goal through m2e's embedded Maven. canGenerate and the public
 * generate both lead into one private generate. It checks, in order, the Maven nature, the m2e
 * facade and the plugin in the project's build. A dry run stops after these checks; otherwise
 * runTarget builds a non-recursive Maven request for the goal and reports success when the run
 * recorded no exceptions. Both public entry points first ask MavenIntegrationChecker whether m2e
 * support is present.
 */
package org.zeroturnaround.vscode.eclipse.maven;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.apache.maven.project.MavenProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.embedder.IMaven;
import org.eclipse.m2e.core.embedder.IMavenExecutionContext;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;
import org.zeroturnaround.vscode.eclipse.actions.extension.IRebelXmlGenerator;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;

@SuppressWarnings("restriction")
public class MavenRebelXmlGenerator implements IRebelXmlGenerator {

    private static final Log log = Log.getInstance(MavenRebelXmlGenerator.class);

    /**
     * Returns true only when integration is supported and the dry run passes every check; the null
     * destination folder never reaches runTarget because a dry run returns before it.
     */
    @Override
    public boolean canGenerate(IProject project) {
        log.info("canGenerate rebel.xml for Project {} with Maven", project);
        if (!MavenIntegrationChecker.isSupported()) {
            return false;
        }

        if (generate(project, null, true) == ExternalGenerationResult.OK) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public BuildToolSupportStatus supportStatus() {
        return new BuildToolSupportStatus(BuildTool.MAVEN, MavenIntegrationChecker.isSupported());
    }

    /**
     * Without Maven integration the result only tells whether a pom.xml sits at the project root:
     * UNSUPPORTED if it does, MISSING_CONF_FILE if not.
     */
    @Override
    public GenerationResult generate(IProject project, File destinationFolder) {
        log.info("generate rebel.xml for Project {} in folder {} with Maven", project, destinationFolder);
        if (!MavenIntegrationChecker.isSupported()) {
            if (hasConfigurationFile(project)) {
                return new GenerationResult(BuildTool.MAVEN, ExternalGenerationResult.UNSUPPORTED);
            } else {
                return new GenerationResult(BuildTool.MAVEN, ExternalGenerationResult.MISSING_CONF_FILE);
            }
        }
        return new GenerationResult(BuildTool.MAVEN, generate(project, destinationFolder, false));
    }

    private boolean hasConfigurationFile(IProject project) {
        IFile configurationFile = project.getFile("pom.xml");
        return configurationFile.exists();
    }

    /**
     * Each failed check maps to its own result: MISCONFIGURED for no nature or no facade,
     * MISSING_PLUGIN for no plugin. Any exception thrown by these lookups is logged and becomes
     * FAILED.
     */
    private ExternalGenerationResult generate(IProject project, File destinationFolder, boolean dryRun) {
        try {
            if (!project.hasNature(ProjectHelper.MAVEN_NATURE_ID)) {
                log.info("Project {} has no Maven nature", project);
                return ExternalGenerationResult.MISCONFIGURED;
            }

            IMavenProjectFacade projectFacade = MavenPlugin.getMavenProjectRegistry().getProject(project);
            if (projectFacade == null) {
                log.info("Project {} has Maven nature, but no facade", project);
                return ExternalGenerationResult.MISCONFIGURED;
            }
            MavenProject mvnProject = projectFacade.getMavenProject(null);
            // Looked up by the groupId:artifactId key among the project's build plugins; null
            // means the project does not use the JRebel Maven plugin.
            Plugin plugin = mvnProject.getPlugin("org.zeroturnaround:jrebel-maven-plugin");
            if (plugin == null) {
                log.info("Project {} has Maven nature, but no jrebel plugin", project);
                return ExternalGenerationResult.MISSING_PLUGIN;
            }

            if (dryRun) {
                return ExternalGenerationResult.OK;
            }

            return runTarget(mvnProject, getExecutionId(plugin), destinationFolder) ? ExternalGenerationResult.OK : ExternalGenerationResult.FAILED;
        } catch (Exception e) {
            log.error("Error generating rebel.xml with Maven", e);
            return ExternalGenerationResult.FAILED;
        }
    }

    /**
     * Builds a goal that names an execution, so that execution's configuration applies. No
     * executions gives jrebel:generate@default-cli; executions [gen, other] give
     * jrebel:generate@gen, since only the first is used.
     */
    private String getExecutionId(Plugin plugin) {
        List<PluginExecution> executions = plugin.getExecutions();
        String execId = executions.isEmpty() ? "default-cli" : executions.get(0).getId();
        return "jrebel:generate@" + execId;
    }

    /**
     * Returns true only if the Maven run finished with no exceptions, and logs each recorded
     * exception before that check; any exception while setting up or running is logged and yields
     * false.
     */
    private boolean runTarget(MavenProject mvnProject, String execId, File destinationFolder) {
        try {
            IMaven mvn = MavenPlugin.getMaven();
            IMavenExecutionContext executionContext = mvn.createExecutionContext();

            MavenExecutionRequest request = executionContext.getExecutionRequest();
            request.setInteractiveMode(false);
            request.setBaseDirectory(mvnProject.getBasedir());
            request.setPom(mvnProject.getFile());
            request.setGoals(Collections.singletonList(execId));
            // Hands the target folder to the goal as the rebel.xml.dir user property; a null
            // folder would throw here and end in false.
            request.getUserProperties().setProperty("rebel.xml.dir", destinationFolder.getAbsolutePath());
            // Non-recursive so only this module runs, not its child modules, and no snapshot
            // update checks are made.
            request.setRecursive(false);
            request.setNoSnapshotUpdates(true);
            // Re-activates the profiles injected when m2e loaded the project, so the goal runs
            // against the same profile set.
            request.addActiveProfiles(getProjectProfiles(mvnProject));

            MavenExecutionResult result;

            log.info("Running mvn execution: {}, request: {}", execId, request);

            try {
                // Looks up execute(MavenExecutionRequest) on the execution context interface at
                // runtime; when the interface declares no such method, NoSuchMethodException sends
                // the request to IMaven.execute with a null monitor instead.
                Method execute = IMavenExecutionContext.class.getDeclaredMethod("execute", MavenExecutionRequest.class);
                result = (MavenExecutionResult) execute.invoke(executionContext, request);
            } catch(NoSuchMethodException e) {
                result = mvn.execute(request, null);
            }

            for (Throwable t : result.getExceptions()) {
                log.error("Exception running maven target", t);
            }
            return !result.hasExceptions();
        } catch (Exception ex) {
            log.error("Error running target with Maven", ex);
        }
        return false;
    }

    /**
     * Gathers every list of injected profile ids into a LinkedHashSet, dropping duplicates while
     * keeping first-seen order, e.g. lists [a, b] then [b, c] give [a, b, c].
     */
    private List<String> getProjectProfiles(MavenProject mvnProject) {
        Set<String> profiles = new LinkedHashSet<>();
        for (List<String> values : mvnProject.getInjectedProfileIds().values()) {
            profiles.addAll(values);
        }
        return new ArrayList<>(profiles);
    }
}
