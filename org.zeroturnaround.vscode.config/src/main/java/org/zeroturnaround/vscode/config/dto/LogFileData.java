/*
 * Support-form log entry holding the absolute path, the file name and a human-readable size.
 */
package org.zeroturnaround.vscode.config.dto;

public class LogFileData {
    public String fullName;
    public String baseName;
    public String size;

    public LogFileData(String fullName, String baseName, String size) {
        this.fullName = fullName;
        this.baseName = baseName;
        this.size = size;
    }

}
