/*
 * Implements the JRebel project nature. configure and deconfigure add or remove the rebel.xml
 * builder in the project's build spec, and per-project settings go through property wrappers keyed
 * by QualifiedNames under QN_QUALIFIER. updateJRebelEnablement switches JRebel on or off: it
 * records the disabled flag first, then either adds the nature and runs the builder, or backs up
 * and deletes rebel.xml, removes the nature and turns off remoting. getXmlGeneratorInput combines
 * the chosen target folder with the relative-paths setting.
 */
package org.zeroturnaround.vscode.eclipse.nature;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.vscode.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.vscode.eclipse.nature.property.BooleanProjectProperty;
import org.zeroturnaround.vscode.eclipse.nature.property.StringProjectProperty;

/**
 * JRebel nature for a project.
 */
public class JRebelProject implements IProjectNature {

    private static final Log log = Log.getInstance(JRebelProject.class);

    /** Qualified name identifier */
    public static final String QN_QUALIFIER = "org.zeroturnaround.vscode.config.jrebel";

    /** Project's nature identifier */
    public static final String NATURE_ID = QN_QUALIFIER + "Nature";

    private static final String BUILDER_ID = RebelXmlBuilder.BUILDER_ID;

    /**
     * Set through setProject after the no-argument constructor, or by the one-argument
     * constructor; configure, deconfigure and the property methods dereference it.
     */
    private IProject project;

    public JRebelProject() {
        // Project natures need a no-argument constructor
    }

    public JRebelProject(IProject project) {
        this.project = project;
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public void setProject(IProject project) {
        this.project = project;
    }

    /**
     * Returns without change when the builder is already listed. Otherwise it appends the builder
     * after the existing builders, e.g. [A] becomes [A, builder], and saves the description.
     */
    @Override
    public void configure() throws CoreException {
        IProjectDescription desc = project.getDescription();
        ICommand[] commands = desc.getBuildSpec();

        for (int i = 0; i < commands.length; ++i) {
            if (commands[i].getBuilderName().equals(BUILDER_ID)) {
                return;
            }
        }

        ICommand[] newCommands = new ICommand[commands.length + 1];
        System.arraycopy(commands, 0, newCommands, 0, commands.length);
        ICommand command = desc.newCommand();
        command.setBuilderName(BUILDER_ID);
        newCommands[newCommands.length - 1] = command;
        desc.setBuildSpec(newCommands);
        project.setDescription(desc, null);
    }

    /**
     * Removes only the first matching builder entry by copying the parts before and after it, e.g.
     * [A, R, B] with R at index 1 becomes [A, B]; with no match the description is left untouched.
     */
    @Override
    public void deconfigure() throws CoreException {
        IProjectDescription description = getProject().getDescription();
        ICommand[] commands = description.getBuildSpec();
        for (int i = 0; i < commands.length; ++i) {
            if (commands[i].getBuilderName().equals(BUILDER_ID)) {
                ICommand[] newCommands = new ICommand[commands.length - 1];
                System.arraycopy(commands, 0, newCommands, 0, i);
                System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
                description.setBuildSpec(newCommands);
                project.setDescription(description, null);
                return;
            }
        }
    }

    /**
     * Any exception while reading the property is logged and reported as not disabled.
     */
    public boolean isJRebelDisabled() {
        try {
            return disabled().get(project);
        } catch (Exception ex) {
            log.warn(ex);
            return false;
        }
    }

    public void setJRebelDisabled(boolean value) {
        disabled().set(project, value);
    }

    /**
     * Built fresh on each call, so this key string is what links reads in isJRebelDisabled with
     * writes in setJRebelDisabled.
     */
    private BooleanProjectProperty disabled() {
        return new BooleanProjectProperty(new QualifiedName(QN_QUALIFIER, "jrebelDisabled"));
    }

    public BooleanProjectProperty useRelativePaths() {
        return new BooleanProjectProperty(new QualifiedName(QN_QUALIFIER, "genRebelXmlUseRelativePaths"));
    }

    public BooleanProjectProperty hasCustomXmlDirectory() {
        return new BooleanProjectProperty(new QualifiedName(QN_QUALIFIER, "hasCustomXmlDirectory"), false);
    }

    public StringProjectProperty customXmlDirectoryPath() {
        return new StringProjectProperty(new QualifiedName(QN_QUALIFIER, "customXmlDirectoryPath"), null);
    }

    /**
     * Prefers the custom folder. Otherwise it asks RebelXmlGenerator for the best source folder,
     * wrapping its CoreException in IllegalStateException so the method keeps its non-null,
     * unchecked contract.
     */
    @NotNull
    IContainer getRebelXmlTargetFolder() {
        IContainer customFolder = getProjectCustomXmlFolder();
        if (customFolder != null) {
            return customFolder;
        }

        try {
            return RebelXmlGenerator.forProject(project).findBestSourceFolderForRebelXml();
        } catch (CoreException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Returns null when the custom-directory flag is off. A blank or null path gives the project
     * root; otherwise the trimmed path is resolved as a folder under the project, e.g. "  conf "
     * gives folder conf.
     */
    public IContainer getProjectCustomXmlFolder() {
        if (!hasCustomXmlDirectory().get(project)) {
            return null;
        }
        String directoryPath = StringUtils.trimToEmpty(customXmlDirectoryPath().get(project));
        if (directoryPath.isEmpty()) {
            return getProject();
        }
        return getProject().getFolder(directoryPath);
    }

    public RebelXmlGenerator.Input getXmlGeneratorInput() {
        IContainer targetFolder = getRebelXmlTargetFolder();
        boolean useRelativePaths = useRelativePaths().get(project);
        return new RebelXmlGenerator.Input(targetFolder, useRelativePaths);
    }

    public static void updateJRebelEnablement(IProject project, boolean enabled, IProgressMonitor monitor) {
        log.info("updateJRebelEnablement for '{}', enabled={}", project, enabled);

        // The disabled flag is written before the nature changes, so it is already in place when
        // the build or the removal runs.
        JRebelProject rebelProject = new JRebelProject(project);
        rebelProject.setJRebelDisabled(!enabled);

        if (enabled) {
            ProjectNatureUtil.addNatureTo(project, monitor, JRebelProject.NATURE_ID);
            buildProject(project, monitor);
        } else {
            rebelProject.deleteRebelXmlWithBackup();

            ProjectNatureUtil.removeNatureFrom(project, monitor, JRebelProject.NATURE_ID);

            // Disable remoting when JRebel is disabled
            new RebelRemotingProvider().updateRemotingEnablement(project, false, monitor);
        }
    }

    /**
     * Runs only the rebel.xml builder, incrementally; a failed build is logged and not rethrown,
     * so enabling still completes.
     */
    private static void buildProject(IProject project, IProgressMonitor monitor) {
        try {
            project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, BUILDER_ID, null, monitor);
        } catch (Exception e) {
            log.warn("Build failed for project: " + project, e);
        }
    }

    public void deleteRebelXmlWithBackup() {
        ProjectHelper.deleteWithBackup(project, ProjectHelper.getRebelXml(project));
    }

}
