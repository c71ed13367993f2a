/*
 * Mutable holder of advanced settings: configuration folder, logging, agent choice and paths,
 * metrics consent, and nightly-download button state.
 */
package org.zeroturnaround.vscode.config.dto;

public class AdvancedSettingsData {
    public String configurationFolder;

    public LoggingSettingsData loggingSettingsData;
    
    public boolean useBundled;
    public String customAgentPath;
    public String customNativeAgentPath;
    public String bundledJRebelJarVersion;

    public String metricsConsentState;

    public String downloadNightlyButtonLabel;
    public String downloadNightlyButtonTooltip;
    public boolean downloadNightlyButtonEnabled;
}
