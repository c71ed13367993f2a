/*
 * Generates rebel.xml for a project either with the IDE generator or with the project's external
 * build tool, chosen by the project's generation type. buildRebelXml is the entry point. It calls
 * createIdeRebelXml or createBuildToolRebelXml, records a switch of generation type, and for IDE
 * generation also writes remote.xml when remoting is enabled. It reports the outcome in a Result
 * instead of throwing. createBuildToolRebelXml caches the content returned by
 * generateBuildToolRebelXml on the project, then either triggers the rebel.xml builder or writes
 * the file directly. When external generation fails, the project falls back to IDE generation and
 * a failure timestamp is recorded.
 */
package org.zeroturnaround.vscode.eclipse.nature.rebelconf;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.zeroturnaround.jrebel.client.feature.external.RebelXmlAction;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGeneration;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.actions.ExternalBuildRebelXmlGenerator;
import org.zeroturnaround.vscode.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.vscode.eclipse.actions.extension.IRebelXmlGenerator;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;
import org.zeroturnaround.vscode.eclipse.nature.RebelXmlBuilder;

/**
 * Generates rebel.xml (and remote.xml) for a project, either by the IDE
 * or by the project's external build tool.
 */
public class RebelXmlGenerationTask extends AbstractRebelXmlGeneration {
    private static final Log log = Log.getInstance(RebelXmlGenerationTask.class);
    /**
     * Console logger used only for the switch-to-external failure, so the user sees it; routine
     * failures go to the plain log.
     */
    private static final Log consolelog = ConsoleLog.getInstance(RebelXmlGenerationTask.class);

    /**
     * Returned by buildRebelXml; both flags stay false unless set, and message is filled on
     * success and on failure.
     */
    public static class Result {
        /**
         * Whether rebel.xml was generated
         */
        public boolean rebelXmlGenerated;
        /**
         * Whether remote.xml was generated
         */
        public boolean remoteXmlGenerated;
        /**
         * Outcome message of the generation
         */
        public String message;
    }

    /**
     * Generate rebel.xml for the project using the IDE generator. This method is synchronous.
     *
     * @param build - whether to trigger the rebel.xml builder or run the generator directly.
     */
    static void createIdeRebelXml(EclipseIdeProject project, boolean build, IProgressMonitor monitor) throws Exception {
        IProject eclipseProject = getEclipseProject(project);
        // With build set, only the rebel.xml builder runs, as an incremental build with no builder
        // arguments; otherwise the generator writes the file at once from the project's generator
        // input.
        if (build) {
            eclipseProject.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, RebelXmlBuilder.BUILDER_ID, null, monitor);
        } else {
            RebelXmlGenerator xmlGenerator = RebelXmlGenerator.forProject(eclipseProject);
            // The last argument is a reason label passed to the generator; false is passed through
            // unchanged.
            xmlGenerator.generateIn(getJRebelProject(project).getXmlGeneratorInput(), false, "GenerateNow button");
        }
    }

    /**
     * Generate rebel.xml for project using external build tool.
     *
     * @throws BuildToolUnsupportedException if project uses a known build tool that is not supported.
     * @throws IllegalStateException         if the build tool is unknown, the plugin or conf file is missing or generation failed
     */
    static RebelXmlGenerationResult generateBuildToolRebelXml(EclipseIdeProject project) throws BuildToolUnsupportedException {
        try {
            // createTempFile yields a unique path; the file is deleted so that the same path is
            // free, and rebel.xml is later read from inside it as a folder.
            File rebelXmlGenFolder = File.createTempFile("vscode-rebel", "xml");
            if (!rebelXmlGenFolder.delete()) {
                throw new IllegalStateException("Could not delete " + rebelXmlGenFolder);
            }
            IRebelXmlGenerator.GenerationResult result = ExternalBuildRebelXmlGenerator.tryToGenerateRebelXmlWithExternalBuildTool(getEclipseProject(project), rebelXmlGenFolder);
            // UNSUPPORTED with a detected build tool becomes the checked
            // BuildToolUnsupportedException; every other failure kind becomes an
            // IllegalStateException carrying a tool-specific message.
            if (result.getResult() == IRebelXmlGenerator.ExternalGenerationResult.UNSUPPORTED) {
                if (result.getBuildTool() != null) {
                    throw new BuildToolUnsupportedException(result.getBuildTool());
                }
                throw new IllegalStateException("Unable to generate rebel.xml with external build tool. Project build tool not supported.");
            } else if (result.getResult() == IRebelXmlGenerator.ExternalGenerationResult.MISSING_PLUGIN) {
                throw new IllegalStateException(String.format("Unable to generate rebel.xml with external build tool. JRebel %s plugin not found for the project.", getTool(result)));
            } else if (result.getResult() == IRebelXmlGenerator.ExternalGenerationResult.MISSING_CONF_FILE) {
                throw new IllegalStateException(String.format("Unable to generate rebel.xml with external build tool. Could not find %s conf file for the project.", getTool(result)));
            } else if (result.getResult() == IRebelXmlGenerator.ExternalGenerationResult.MISCONFIGURED) {
                throw new IllegalStateException(String.format("Unable to generate rebel.xml with external build tool. JRebel %s plugin failed to generate rebel.xml.", getTool(result)));
            } else if (result.getResult() == IRebelXmlGenerator.ExternalGenerationResult.FAILED) {
                throw new IllegalStateException(String.format("Unable to generate rebel.xml with external build tool. JRebel %s plugin failed to generate rebel.xml.", getTool(result)));
            }
            // If the tool wrote no rebel.xml, the read throws IOException, which is wrapped below
            // into an IllegalStateException.
            String content = FileUtils.readFileToString(new File(rebelXmlGenFolder, ProjectHelper.REBEL_XML));
            // A file that is empty or only whitespace counts as a failed generation.
            if (StringUtils.isBlank(content)) {
                throw new IllegalStateException("Failed to generate rebel.xml - content empty.");
            }
            return new RebelXmlGenerationResult(content, result.getBuildTool());
        } catch (IOException e) {
            throw new IllegalStateException("Could not generate rebel.xml with external build tool.", e);
        }
    }

    private static String getTool(IRebelXmlGenerator.GenerationResult result) {
        // Yields an empty name when no build tool was detected, so the messages above read "JRebel
        // plugin not found" with a doubled space.
        return result.getBuildTool() != null ? result.getBuildTool().getName() : "";
    }


    /**
     * Builds the rebel.xml for the project. The method is synchronous.
     * `Result.rebelXmlGenerated` is false if there was an error.
     * `Result.remoteXmlGenerated` is set only for IDE generation.
     *
     * @param project                          the developer's project
     * @param normalBuild                      the generation is cascaded from external build or internal compilation
     * @param rebelXmlGenerationTypeChanged    whether the project's rebel.xml generation type was switched
     * @param monitor                          eclipse monitor
     */
    public static Result buildRebelXml(EclipseIdeProject project,
                                       boolean normalBuild,
                                       boolean rebelXmlGenerationTypeChanged,
                                       IProgressMonitor monitor) {
        final Result result = new Result();
        // Read once before any work, so the catch block still uses the original type even though
        // it may switch preferences to IDE generation.
        final boolean isIdeGeneration = project.isIdeRebelXmlGenerationType();
        try {
            if (isIdeGeneration) {
                // Dropping the saved build-tool content first keeps a stale external rebel.xml
                // from being reused after switching to IDE generation.
                project.clearSavedRebelXml();
                createIdeRebelXml(project, normalBuild, monitor);
            } else {
                createBuildToolRebelXml(project, normalBuild, rebelXmlGenerationTypeChanged, monitor);
            }
            // Reached only after generation succeeded; the switch is then made permanent by
            // turning off auto-convert, sending one convert metric and logging the converted
            // module.
            if (rebelXmlGenerationTypeChanged) {
                setNoAutoConvert(Collections.singletonList(project));
                RebelXmlAction action = isIdeGeneration ? RebelXmlAction.MANUAL_CONVERT_IDE : RebelXmlAction.MANUAL_CONVERT_EXTERNAL;
                RebelXmlGenerationMetrics.sendConvertMessage(action, 1);
                SharedRebelXmlGeneration.logConvertedModule(project, isIdeGeneration);
            }
            result.rebelXmlGenerated = true;
            result.message = "Successfully regenerated rebel.xml.";
            // remote.xml is attempted only for IDE generation; for external generation
            // remoteXmlGenerated stays false.
            if (isIdeGeneration) {
                // generate remote.xml only when remoting is enabled for the project
                RemotingProject remotingProject = RebelRemotingProvider.getRemotingProject(project.getEclipseProject());
                if (remotingProject != null && !remotingProject.isRemotingDisabled()) {
                    new RebelRemotingProvider().generateRemoteXml(project.getEclipseProject(), monitor, true);
                    result.remoteXmlGenerated = true;
                }
            }
        } catch (Exception e) {
            // Only a failed switch to external generation is shown on the console; every failure
            // is still logged as a warning below.
            if (rebelXmlGenerationTypeChanged && !isIdeGeneration) {
                // switching to external generation failed, show a noticeable console error
                consolelog.error("Unable to switch project {} to external rebel.xml generation.", project.getName(), e);
            }
            log.warn("Unable to generate xml", e);
            // A failed external generation reverts the project to IDE generation and stamps the
            // failure time. IDE failures change no preferences.
            if (!isIdeGeneration) {
                changePreferencesToIdeGeneration(project);
                project.updateLastExternalCheckFailedTimestamp();
            }
            // Exceptions with a null message are reported as "Generate failed".
            result.message = StringUtils.defaultString(e.getMessage(), "Generate failed");
        }
        return result;
    }

    static void createBuildToolRebelXml(EclipseIdeProject project, boolean normalBuild, boolean rebelXmlGenerationTypeChanged, IProgressMonitor monitor) throws BuildToolUnsupportedException, CoreException {
        IProject eclipseProject = getEclipseProject(project);
        // A normal build that is not a type switch keeps an existing rebel.xml untouched and
        // returns early.
        if (normalBuild && !rebelXmlGenerationTypeChanged) {
            IFile rebelXml = new RebelXmlBuilder().getRebelXml(eclipseProject);
            if (rebelXml != null && rebelXml.exists()) {
                log.debug("Not building rebel.xml as it exists and is not force-build");
                return;
            }
        }
        // The build tool runs only when forced (normalBuild false) or when nothing is cached.
        // Example: normalBuild true with saved content present skips the tool and reuses the
        // cached content.
        if (!normalBuild || project.getSavedRebelXmlContent() == null) {
            RebelXmlGenerationResult result = generateBuildToolRebelXml(project);
            project.setSavedRebelXml(result.getRebelXmlContent(), result.getBuildTool());
        }
        // The current rebel.xml is removed, with a backup, before the new one is written from the
        // saved content.
        getJRebelProject(project).deleteRebelXmlWithBackup();
        // A normal build goes through the incremental rebel.xml builder; a forced one writes the
        // external rebel.xml directly.
        if (normalBuild) {
            eclipseProject.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, RebelXmlBuilder.BUILDER_ID, null, monitor);
        } else {
            new RebelXmlBuilder().generateExternalRebelXml(eclipseProject, true);
        }
    }

    /**
     * Callbacks for generation outcomes; each receives whether the generation ran asynchronously,
     * and onException also receives the failure.
     */
    public interface Listener {
        void onSuccessRebelXml(boolean async);

        void onSuccessRemoteXml(boolean async);

        void onSuccess(boolean async);

        void onException(boolean async, Exception ex);
    }
}
