/*
 * Immutable holder pairing generated rebel.xml content with the build tool that produced it.
 */
package org.zeroturnaround.vscode.eclipse.nature.rebelconf;

import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

class RebelXmlGenerationResult {

    private final String rebelXmlContent;
    private final BuildTool buildTool;

    RebelXmlGenerationResult(String rebelXmlContent, BuildTool buildTool) {
        this.rebelXmlContent = rebelXmlContent;
        this.buildTool = buildTool;
    }

    String getRebelXmlContent() {
        return rebelXmlContent;
    }

    BuildTool getBuildTool() {
        return buildTool;
    }

}
