package org.zeroturnaround.vscode.config.dto;

/**
 * A Java project offered to the client, with its plug-in configuration.
 */
public class ProjectDto {
    public final String name;
    public final String fullPath;
    public final String projectFolderUri;
    /**
     * Defaults to the project name; an invisible project shows its folder's name.
     */
    public String displayName;
    public RebelProjectConfDto rebelConf;

    public ProjectDto(String name, String fullPath, String projectFolderUri) {
        this.name = name;
        this.fullPath = fullPath;
        this.projectFolderUri = projectFolderUri;
        this.displayName = name;
    }
}
