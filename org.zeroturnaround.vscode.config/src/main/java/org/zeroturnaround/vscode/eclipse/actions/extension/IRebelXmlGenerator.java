/*
 * Contract for a pluggable rebel.xml generator. It reports which build tool it serves and whether
 * that tool is supported, and decides per project whether it can generate. It then writes the
 * given file and returns the outcome together with the build tool involved.
 */
package org.zeroturnaround.vscode.eclipse.actions.extension;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

/**
 * Base interface for providing generation of rebel.xml files.
 *
 */
public interface IRebelXmlGenerator {

    /**
     * Outcome codes for a generation attempt; only OK denotes success, the rest separate an
     * unsupported setup, missing configuration or plugin, bad configuration and a general failure.
     */
    enum ExternalGenerationResult {
        OK, UNSUPPORTED, MISSING_CONF_FILE, MISSING_PLUGIN, MISCONFIGURED, FAILED;

    }

    /**
     * Immutable pair of an outcome and the build tool that produced it; the build tool may be
     * null, for example when no tool could be determined.
     */
    class GenerationResult {
        private final BuildTool buildTool;
        private final ExternalGenerationResult result;

        public GenerationResult(@Nullable final BuildTool buildTool, final ExternalGenerationResult result) {
            this.buildTool = buildTool;
            this.result = result;
        }

        @Nullable
        public BuildTool getBuildTool() {
            return buildTool;
        }

        public ExternalGenerationResult getResult() {
            return result;
        }
    }

    /**
     * Immutable pair of a build tool and a flag telling whether the generator supports it.
     */
    class BuildToolSupportStatus {
        private final BuildTool buildTool;
        private final boolean supported;

        public BuildToolSupportStatus(final BuildTool buildTool, final boolean supported) {
            this.buildTool = buildTool;
            this.supported = supported;
        }

        public boolean isSupported() {
            return this.supported;
        }

        public BuildTool getBuildTool() {
            return buildTool;
        }
    }

    String EXTENSION_ID = "org.zeroturnaround.rebel.xml.generation.v3";

    BuildToolSupportStatus supportStatus();

    /**
     * Checked per project before generate is called with a target file.
     */
    boolean canGenerate(IProject project);

    GenerationResult generate(IProject project, File rebelXmlFile);


}
