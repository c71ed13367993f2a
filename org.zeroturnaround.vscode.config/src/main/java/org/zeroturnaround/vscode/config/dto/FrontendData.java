package org.zeroturnaround.vscode.config.dto;

/**
 * Version data for the JRebel VSCode extension frontend.
 */
public class FrontendData {
    /**
     * Shared static state that reads "unknown" until something assigns it.
     */
    public static String extensionVersion = "unknown";
    public static String vscodeVersion = "unknown";
}
