/*
 * Pairs a file's full path with its bare name for display.
 */
package org.zeroturnaround.vscode.config.dto;

public class FilePathAndName {
    public final String path;
    public final String filename;

    public FilePathAndName(String path, String filename) {
        this.path = path;
        this.filename = filename;
    }
}
