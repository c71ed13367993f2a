/*
 * Handles the advanced-settings subcommands sent by the frontend. The first argument selects an
 * action and the second, where one is needed, carries its value. Most setters then return a fresh
 * snapshot so the frontend can redraw. Logging changes go through one shared JRebelConfiguration
 * and are saved at once. Agent choice, metrics consent and the nightly download are handed to
 * static helpers. The handler caches the bundled agent path and version after the first
 * getAdvancedSettings call that resolves them, and later snapshots reuse that cache. Until such a
 * call happens, snapshots carry no bundled version.
 */
package org.zeroturnaround.vscode.config;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.vscode.config.dto.AdvancedSettingsData;
import org.zeroturnaround.vscode.config.dto.LoggingSettingsData;
import org.zeroturnaround.vscode.config.ui.VscodeNightlyAgentDownload;
import org.zeroturnaround.vscode.config.utils.CommandHandlerListUtils;
import org.zeroturnaround.vscode.config.utils.RebelXmlGenerationSetupUtils;

public class AdvancedSettingsCommandHandler implements IDelegateCommandHandler {
    
    private final static Log log = Log.getInstance(AdvancedSettingsCommandHandler.class);
    
    private static final String COMMAND_GET_LOGGING_SETTINGS = "getLoggingSettings";
    private static final String COMMAND_GET_ADVANCED_SETTINGS = "getAdvancedSettings";
    private static final String COMMAND_ENABLE_PERFORMANCE_LOGGING = "enablePerformanceLogging";
    private static final String COMMAND_SET_LOGGING_LEVEL = "setLoggingLevel";
    private static final String COMMAND_SET_USE_BUNDLED_AGENT = "setUseBundledAgent";
    private static final String COMMAND_SET_CUSTOM_AGENT_PATH = "setCustomAgentPath";
    private static final String COMMAND_SWITCH_TO_NIGHTLY = "switchToNightly";
    private static final String COMMAND_CANCEL_SWITCH_TO_NIGHTLY = "cancelSwitchToNightly";
    private static final String COMMAND_SET_METRICS_CONSENT_STATE = "setMetricsConsentState";
    private static final String COMMAND_GET_REBEL_XML_GENERATION_SETTINGS = "getRebelXmlGenerationSettings";
    private static final String COMMAND_SWITCH_TO_IDE_REBEL_XML_GENERATION = "switchToIdeRebelXmlGeneration";
    private static final String COMMAND_SWITCH_TO_EXTERNAL_REBEL_XML_GENERATION = "switchToExternalRebelXmlGeneration";
    private static final String COMMAND_SET_EXTERNAL_AUTOCONVERT_DISABLED = "setExternalAutoconvertDisabled";

    private static final String URL_SENDING_LOG = "https://manuals.jrebel.com/jrebel/misc/sendinglogs.html?source=vscode-config";

    /**
     * Obtained once per handler instance. Every logging read and write goes through this object,
     * and each setter calls save() so the change is persisted before the next snapshot is built.
     */
    private final JRebelConfiguration configuration = JRebelConfiguration.getDefault();

    /**
     * Filled only in getAdvancedSettingsData(String), at the same moment the version is resolved,
     * so the no-argument overload passes null until a path has been resolved.
     */
    private String bundledJRebelJarPath;
    /**
     * Acts as the cache key. While it is null, each call that brings a non-null path retries the
     * resolution. This includes the case where the resolver returned null for the version.
     */
    private String bundledJRebelJarVersion;

    @Override
    public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor progress) throws Exception {
        // The raw argument list is logged before validation, so malformed calls still leave a
        // trace.
        log.debug(CommandHandlerListUtils.stringify(arguments));
        CommandHandlerListUtils.verifySubcommandIsPresent(arguments, log);
        // The subcommand must be a String, otherwise the cast throws ClassCastException back to
        // the caller.
        final String subCommand = (String) arguments.get(0);

        if (COMMAND_GET_ADVANCED_SETTINGS.equals(subCommand)) {
            // The frontend passes the bundled agent path here. A null path is allowed and then
            // only a previously cached version is reported.
            return getAdvancedSettingsData((String) arguments.get(1));
        } else if (COMMAND_GET_LOGGING_SETTINGS.equals(subCommand)) {
            return getLoggingSettings();
        } else if (COMMAND_ENABLE_PERFORMANCE_LOGGING.equals(subCommand)) {
            // Casting the Object to boolean unboxes a Boolean: a null argument throws
            // NullPointerException and any other type throws ClassCastException.
            enablePerformanceLogging((boolean) arguments.get(1));
            return getLoggingSettings();
        } else if (COMMAND_SET_LOGGING_LEVEL.equals(subCommand)) {
            setLogLevel((String) arguments.get(1));
            return getLoggingSettings();
        } else if (COMMAND_SET_USE_BUNDLED_AGENT.equals(subCommand)) {
            setUseBundledAgent((Boolean) arguments.get(1));
            // The no-argument overload reuses the cached path, so the version reported is the one
            // resolved earlier, not a fresh read.
            return getAdvancedSettingsData();
        } else if (COMMAND_SET_CUSTOM_AGENT_PATH.equals(subCommand)) {
            setCustomAgentPath((String) arguments.get(1));
            return getAdvancedSettingsData();
        } else if (COMMAND_SWITCH_TO_NIGHTLY.equals(subCommand)) {
            // A new download helper is created per request. The returned snapshot reads the button
            // state afterwards through updateSwitchToNightlyButton.
            VscodeNightlyAgentDownload nightlyDownload = new VscodeNightlyAgentDownload();
            nightlyDownload.createNightlySwitchSection();
            nightlyDownload.onSwitchToNightly();
            return getAdvancedSettingsData();
        } else if (COMMAND_CANCEL_SWITCH_TO_NIGHTLY.equals(subCommand)) {
            cancelSwitchToNightly();
            // Returns a plain marker instead of a snapshot, so the frontend has to ask for
            // settings again to see the button state.
            return "ok";
        } else if (COMMAND_SET_METRICS_CONSENT_STATE.equals(subCommand)) {
            setMetricsConsentState((String) arguments.get(1));
            return getAdvancedSettingsData();
        } else if (COMMAND_GET_REBEL_XML_GENERATION_SETTINGS.equals(subCommand)) {
            return RebelXmlGenerationSetupUtils.getRebelXmlGenerationSettings();
        } else if (COMMAND_SWITCH_TO_IDE_REBEL_XML_GENERATION.equals(subCommand)) {
            return RebelXmlGenerationSetupUtils.switchToIdeRebelXmlGeneration();
        } else if (COMMAND_SWITCH_TO_EXTERNAL_REBEL_XML_GENERATION.equals(subCommand)) {
            return RebelXmlGenerationSetupUtils.switchToExternalRebelXmlGeneration();
        } else if (COMMAND_SET_EXTERNAL_AUTOCONVERT_DISABLED.equals(subCommand)) {
            final boolean externalAutoconvertDisabled = (boolean) arguments.get(1);
            return RebelXmlGenerationSetupUtils.setExternalAutoconvertDisabled(externalAutoconvertDisabled);
        }
        
        // Unknown subcommands are answered with a message string rather than an exception, so the
        // caller receives it as an ordinary result.
        return "JRebel backend. Unknown subcommand: " + CommandHandlerListUtils.stringify(arguments);
    }
    
    private void cancelSwitchToNightly() {
        log.debug("cancelSwitchToNightly");
        VscodeNightlyAgentDownload.cancelCurrentDownload();
    }

    private AdvancedSettingsData getAdvancedSettingsData() {
        return getAdvancedSettingsData(this.bundledJRebelJarPath);
    }

    private AdvancedSettingsData getAdvancedSettingsData(String bundledJRebelJarPath) {
        log.debug("getAdvancedSettingsData() " + bundledJRebelJarPath);
        AdvancedSettingsData ret = new AdvancedSettingsData();
        File folder = JRebelConfiguration.getUserHomeDir().getAbsoluteFile();
        // FilenameUtils.normalize collapses "." and ".." segments and redundant separators. It
        // returns null if a ".." would climb above the root.
        String rebelBase = FilenameUtils.normalize(folder.getAbsolutePath());
        ret.configurationFolder = rebelBase;

        ret.loggingSettingsData = getLoggingSettings();

        ret.useBundled = JRebelAgentResolver.isUseBundledAgent();
        ret.customAgentPath = JRebelAgentResolver.getCustomAgentPath();
        ret.customNativeAgentPath = JRebelAgentResolver.getCustomNativeAgentPath();

        // Example: a first call with "/a/jrebel.jar" resolves and caches the version. A later call
        // with "/b/jrebel.jar" returns the cached version and never hands the new path to the
        // resolver.
        if (this.bundledJRebelJarVersion != null) {
            //once resolved, the bundled agent version is reused without passing any values
            ret.bundledJRebelJarVersion = this.bundledJRebelJarVersion;
        } else if (bundledJRebelJarPath != null) {
            //otherwise, resolve the version from the bundled agent path passed by the frontend
            this.bundledJRebelJarPath = bundledJRebelJarPath;
            // The path is given to the resolver before the version is asked for, and both fields
            // are updated together so the cache stays consistent.
            JRebelAgentResolver.setBundledAgentPath(bundledJRebelJarPath);
            this.bundledJRebelJarVersion = JRebelAgentResolver.getBundledJRebelJarVersion();
            ret.bundledJRebelJarVersion = this.bundledJRebelJarVersion;
        }
        
        MetricsConsent.State currentState = MetricsConsent.getState();
        ret.metricsConsentState = currentState.toString();

        // The button is refreshed first so that the enabled flag, label and tooltip copied below
        // all come from the same state.
        VscodeNightlyAgentDownload.updateSwitchToNightlyButton();
        ret.downloadNightlyButtonEnabled = VscodeNightlyAgentDownload.btnSwitchToNightly.isEnabled();
        ret.downloadNightlyButtonLabel = VscodeNightlyAgentDownload.btnSwitchToNightly.getText();
        ret.downloadNightlyButtonTooltip = VscodeNightlyAgentDownload.btnSwitchToNightly.getToolTipText();

        return ret;
    }

    private LoggingSettingsData getLoggingSettings() {
        LoggingSettingsData ret = new LoggingSettingsData();
        
        // getValueOrDefault covers an unset level. propertyValue is the same form that setLogLevel
        // parses back with fromPropertyValue, so the frontend can round-trip it.
        ret.currentLevelValue = getConfiguration().logLevel().getValueOrDefault().propertyValue;
        ret.urlSendingLog = URL_SENDING_LOG;
        File logFile = getConfiguration().logFile().getValue();
        // When no log file is configured, a null path is sent instead of failing.
        ret.logFilePath = logFile == null ? null : logFile.getAbsolutePath();
        ret.performanceLoggingEnabled = getConfiguration().performanceLogging().getValueOrDefault();

        return ret;
    }

    private void enablePerformanceLogging(boolean enable) {
        log.info("enablePerformanceLogging() " + enable);
        getConfiguration().performanceLogging().setValue(enable);
        // The dump interval becomes 5 when enabling and 0 when disabling. Both values are set
        // before a single save, so they are persisted together.
        getConfiguration().logThreadDumpingInterval().setValue(enable ? 5 : 0);
        getConfiguration().save();
    }

    private List<LogLevel> getLogLevels() {
        return LogLevel.getPreferredOrder();
    }

    private void setLogLevel(String value) {
        log.debug("setLogLevel() " + value);
        LogLevel newValue = LogLevel.fromPropertyValue(value);
        // The parsed level is stored and saved immediately. The caller then returns a fresh
        // logging snapshot built from this configuration.
        getConfiguration().logLevel().setValue(newValue);
        getConfiguration().save();
    }

    private void setUseBundledAgent(Boolean useBundled) {
        log.debug("setUseBundledAgent() " + useBundled);
        JRebelAgentResolver.setUseBundledAgent(useBundled);
    }

    private void setCustomAgentPath(String customAgentPath) {
        log.debug("setCustomAgentPath() \"" + customAgentPath + "\"");
        JRebelAgentResolver.setCustomAgentPath(customAgentPath);
    }

    private void setMetricsConsentState(String state) {
        log.debug("setMetricsConsentState() " + state);
        try {
            // valueOf matches the exact constant name and is case-sensitive. An unknown name is
            // logged and the state is left unchanged. A null state throws NullPointerException,
            // which is not caught here.
            MetricsConsent.State newState = MetricsConsent.State.valueOf(state);
            MetricsConsent.setState(newState);
        } catch (IllegalArgumentException iae) {
            log.error("failed to set MetricsConsent state", iae);
        }
    }

    private JRebelConfiguration getConfiguration() {
        return this.configuration;
    }

}
