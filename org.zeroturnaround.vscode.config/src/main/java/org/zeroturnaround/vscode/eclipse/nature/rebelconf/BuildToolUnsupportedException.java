/*
 * Checked exception for a build tool that cannot produce rebel.xml. It carries one message for the
 * exception and a longer one for console output. Only MAVEN is accepted; any other tool makes the
 * constructor throw IllegalArgumentException from inside the super call, before the object exists.
 */
package org.zeroturnaround.vscode.eclipse.nature.rebelconf;

import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public class BuildToolUnsupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String consoleErrorMessage;

    /**
     * Both messages are chosen by the same tool check, so they always describe the same case.
     */
    public BuildToolUnsupportedException(BuildTool buildTool) {
        super(getErrorMessage(buildTool));
        this.consoleErrorMessage = getConsoleMessage(buildTool);
    }

    private static String getErrorMessage(BuildTool buildTool) {
        if (buildTool == BuildTool.MAVEN) {
            return "Unable to generate rebel.xml with external build tool. M2Eclipse plugin is required.";
        } else {
            throw new IllegalArgumentException("unexpected build tool " + buildTool);
        }
    }

    private static String getConsoleMessage(BuildTool buildTool) {
        if (buildTool == BuildTool.MAVEN) {
            return "Unable to generate rebel.xml with external build tool. This requires M2Eclipse plugin to be installed.";
        } else {
            throw new IllegalArgumentException("unexpected build tool " + buildTool);
        }
    }

    public String getConsoleMessage() {
        return consoleErrorMessage;
    }
}
