/*
 * Routes general frontend commands to the code that serves them. The first list element picks a
 * subcommand and later elements are positional arguments. Each branch answers directly, changes
 * licensing through the Watcher singleton, or delegates to project, startup-guide and statistics
 * utilities. Licensing failures are rethrown as unchecked exceptions carrying the original
 * message. The agent-copy and rating branches instead catch errors and return a failure string.
 * Some branches store frontend-supplied values in static fields of FrontendData and ServersData,
 * and the class itself keeps no instance state.
 */
package org.zeroturnaround.vscode.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.JRebelJar;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.NPSSender;
import org.zeroturnaround.jrebel.ide.common.notifications.CommonCommandHandler;
import org.zeroturnaround.jrebel.ide.common.utils.AutoRenewOfflineSeatScheduler;
import org.zeroturnaround.vscode.config.controllers.ActivationDialogController;
import org.zeroturnaround.vscode.config.dto.AccountSettingsData;
import org.zeroturnaround.vscode.config.dto.ActivationResultData;
import org.zeroturnaround.vscode.config.dto.FrontendData;
import org.zeroturnaround.vscode.config.dto.RebelProjectConfDto;
import org.zeroturnaround.vscode.config.dto.ServersData;
import org.zeroturnaround.vscode.config.startupguide.VSCodeStartupGuideHelper;
import org.zeroturnaround.vscode.config.utils.CommandHandlerListUtils;
import org.zeroturnaround.vscode.config.utils.RebelProjectUtils;
import org.zeroturnaround.vscode.config.utils.TimeSavedCalculatorUtils;

/**
 * Handles frontend {@code commands.executeCommand} calls.
 */
public class ConfigurationCommandsHandler {
    
    private final static Log log = Log.getInstance(ConfigurationCommandsHandler.class);

    /**
     * @param arguments first element of the list contains the subcommand string, which selects the action;
     *                  the remaining elements are the arguments of that subcommand
     * @param progress  progress monitor passed on to long-running project operations
     *
     * @return the result of the subcommand
     */
    public Object onCommand(List<Object> arguments, IProgressMonitor progress) {
        // The whole argument list is logged before it is validated.
        log.debug(CommandHandlerListUtils.stringify(arguments));

        CommandHandlerListUtils.verifySubcommandIsPresent(arguments, log);

        final String subCommand = (String) arguments.get(0);
        
        // Fixed responses that return a string, return a Boolean and throw an unchecked exception,
        // so the caller can see each kind of result.
        if ("returnString".equals(subCommand)) {
            return "returning string";
        } else if ("returnBoolean".equals(subCommand)) {
            return Boolean.FALSE;
        } else if ("returnLicensingStatus".equals(subCommand)) {
            return Watcher.getInstance().getLastLicensingStatus();
        } else if ("throwRuntimeException".equals(subCommand)) {
            throw new RuntimeException("custom RTE");
        } else if ("licenseGoOnline".equals(subCommand)) {
            try {
                Watcher.getInstance().getLicensing().goOnline();
                // The account snapshot is built after goOnline, so it reflects the status Watcher
                // holds once the call returns.
                return new AccountSettingsData(Watcher.getInstance().getLastLicensingStatus());
            } catch (Licensing.ActivationException e) {
                log.error("goOnline failed", e);
                // Only the message is passed on to the frontend, while the full cause is kept in
                // the log line above.
                throw new RuntimeException(e.getMessage());
            }
        } else if ("licenseGoOffline".equals(subCommand)) {
            // Default lease length, used when the argument is neither a Double nor a String. JSON
            // numbers usually arrive as Double: 14.9 becomes 14 through intValue truncation. A
            // non-numeric string throws NumberFormatException, which is not caught.
            int days = 7;
            if (arguments.get(1) instanceof Double) {
                Double arg = (Double) arguments.get(1);
                days = arg.intValue();
            } else if (arguments.get(1) instanceof String) {
                days = Integer.parseInt((String) arguments.get(1));
            } else {
                log.warn("Could not determine the value of offline days. Using days=" + days);
            }
            try {
                JRebelConfiguration conf = JRebelConfiguration.getDefault();
                // The duration is saved before goOffline runs, so it stays persisted even if
                // goOffline then throws ActivationException.
                conf.offlineLeaseDuration().setValue(days);
                conf.save();
                Watcher.getInstance().getLicensing().goOffline(days);
                return new AccountSettingsData(Watcher.getInstance().getLastLicensingStatus());
            } catch (Licensing.ActivationException e) {
                log.error("goOffline failed", e);
                throw new RuntimeException(e.getMessage());
            }
        } else if ("autoRenewOfflineseats".equals(subCommand)) {
            // The argument is cast without a check, so a non-Boolean value throws
            // ClassCastException.
            AutoRenewOfflineSeatScheduler.setLSAutorenewOffline((Boolean) arguments.get(1));
            return "setting saved successfully";
        } else if ("activateLicense".equals(subCommand)) {
            //map with arbitrary keys and values
            if (arguments.get(1) instanceof Map) {
                LicensingStatus resultStatus = null;

                Object convertedMap = arguments.get(1);
                Map values = (Map) convertedMap;
                for (Object key: values.keySet()) {
                    //Seems, the object's type when received in params on IDE side depends on object itself
                    //Double values are deserialized into Double, string values are deserialized into String.
                    log.debug("map entry: key={}:{}, value={}:{}"
                            , key.getClass().getName(), key.toString(), values.get(key).getClass().getName(), values.get(key).toString());
                }

                // Both flags are unboxed directly, so a missing key or a null value throws
                // NullPointerException. The form must always send them.
                boolean isCommercialLicenseTab = (Boolean) values.get("have-commercial-license");
                boolean isOfflineActivation = (Boolean) values.get("offline-activation-form");

                // Example: no commercial license plus offline form gives offline trial activation
                // without checking agree-terms. Any other combination needs agree-terms true. Then
                // a commercial license activates, while no commercial license registers a trial.
                if(!isCommercialLicenseTab && isOfflineActivation){
                    // offline trial activation
                    resultStatus = new ActivationDialogController().onButtonActivate(ActivationDialogController.Data.forOfflineTrial(values));
                } else {
                    //agree to terms checkbox
                    boolean agreeTerms = (Boolean) values.get("agree-terms");
                    if (!agreeTerms) {
                        // A refusal is returned as a normal LicensingStatus carrying a message,
                        // not as an exception, so the dialog can display it.
                        resultStatus = new LicensingStatus(null, new LicensingMessage("You need to accept the License Agreement."));
                    } else {
                        if (isCommercialLicenseTab) {
                            // commercial license activation
                            resultStatus = new ActivationDialogController().onButtonActivate(ActivationDialogController.Data.fromCommandArguments(values));
                        } else {
                            //trial registration
                            resultStatus = new ActivationDialogController().onButtonStartTrial(ActivationDialogController.fillTrialRegistrationFormData(values));
                        }
                    }
                }
                log.trace("resultStatus: " + resultStatus);
                return new ActivationResultData(resultStatus);
            }

            // Reached only when the second argument is not a Map. A missing argument fails earlier
            // with IndexOutOfBoundsException from get(1).
            throw new RuntimeException("failed to retrieve argument values");
        } else if ("prolongOfflineSeat".equals(subCommand)) {
            // Delegates through the shared command key and returns true without reporting whether
            // the prolongation succeeded.
            CommonCommandHandler.handle("#prolongOfflineSeat");
            return true;
        } else if ("getAccountSettingsData".equals(subCommand)) {
            return new AccountSettingsData(Watcher.getInstance().getLastLicensingStatus());
        } else if ("getAvailableProjects".equals(subCommand)) {
            // Raw List and Map casts are unchecked, so the element types depend entirely on what
            // the frontend serialized.
            return RebelProjectUtils.getAvailableProjects((List) arguments.get(1));
        } else if ("updateJRebelEnablement".equals(subCommand)) {
            return RebelProjectUtils.updateJRebelEnablement((String) arguments.get(1), (Boolean) arguments.get(2), progress);
        } else if ("getProjectJRebelConfiguration".equals(subCommand)) {
            return RebelProjectUtils.getJRebelProjectConfiguration((String) arguments.get(1));
        } else if ("updateJRebelProjectConfiguration".equals(subCommand)) {
            return RebelProjectUtils.updateJRebelProjectConfiguration((String) arguments.get(1), new RebelProjectConfDto((Map) arguments.get(2)), progress);
        } else if ("generateRebelXml".equals(subCommand)) {
            return RebelProjectUtils.generateRebelXml((String) arguments.get(1), new RebelProjectConfDto((Map) arguments.get(2)), progress);
        } else if ("getProjectRelativePath".equals(subCommand)) {
            return RebelProjectUtils.getProjectRelativePath((String) arguments.get(1), (String) arguments.get(2));
        } else if ("getRebelXmlPath".equals(subCommand)) {
            return RebelProjectUtils.getRebelXmlPath((String) arguments.get(1));
        } else if ("getStartupGuideLocalJvmTypes".equals(subCommand)) {
            return VSCodeStartupGuideHelper.getLocalJvmTypes();
        } else if ("getStartupGuideLocalServerTypes".equals(subCommand)) {
            return VSCodeStartupGuideHelper.getLocalServerTypes((String) arguments.get(1));
        } else if ("getStartupGuideLocalInstructions".equals(subCommand)) {
            return VSCodeStartupGuideHelper.getLocalInstructions((String) arguments.get(1), (String) arguments.get(2));
        } else if ("getStartupGuideRemoteOSs".equals(subCommand)) {
            return VSCodeStartupGuideHelper.getRemoteOSs();
        } else if ("getStartupGuideRemoteJvmTypes".equals(subCommand)) {
            return VSCodeStartupGuideHelper.getRemoteJvmTypes();
        } else if ("getStartupGuideRemoteServerTypes".equals(subCommand)) {
            return VSCodeStartupGuideHelper.getRemoteServerTypes((String) arguments.get(1));
        } else if ("getStartupGuideRemoteInstructions".equals(subCommand)) {
            return VSCodeStartupGuideHelper.getRemoteInstructions((String) arguments.get(1), (String) arguments.get(2), (String) arguments.get(3));
        } else if ("getTimeSavedStatistics".equals(subCommand)) {
            // Number is accepted so that both Double and Integer values from the frontend work
            // here.
            return TimeSavedCalculatorUtils.getTimeSavedStatistics((Number) arguments.get(1), (Number) arguments.get(2));
        } else if ("setFrontendVersions".equals(subCommand)) {
            log.debug("setFrontendVersions args size " + arguments.size());
            // Only this branch and the agent-copy branch check the list size. Other branches rely
            // on get() throwing when an argument is absent.
            if (arguments.size() < 3) {
                return "setFrontendVersions failed: missing required arguments";
            }
            String extensionVersion = (String) arguments.get(1);
            String vscodeVersion = (String) arguments.get(2);
            return setFrontendVersions(extensionVersion, vscodeVersion);
        } else if ("copyBundledAgentToRebelbase".equals(subCommand)) {
            log.debug("copyBundledAgentToRebelbase args size " + arguments.size());
            if (arguments.size() < 2) {
                return "copyBundledAgentToRebelbase failed: missing required arguments";
            }
            String bundledJRebelJarPath = (String) arguments.get(1);
            return copyBundledAgentToRebelbase(bundledJRebelJarPath);
        } else if ("submitNpsRating".equals(subCommand)) {
            String rating = (String) arguments.get(1);
            return submitNpsRating(rating);
        } else if ("sendServersCount".equals(subCommand)) {
            // Number.intValue converts a JSON Double such as 3.0 to 3. A null argument throws
            // NullPointerException.
            Integer serversCount = ((Number) arguments.get(1)).intValue();
            return sendServersCount(serversCount);
        } else if ("getRebelBase".equals(subCommand)) {
            return JRebelConfiguration.getUserHomeDir().getAbsolutePath();
        } else if ("getLogLevel".equals(subCommand)) {
            // The level is sent as the lowercase enum name, for example "debug".
            return log.getLogLevel().name().toLowerCase();
        }
        
        return "JRebel backend. Unknown subcommand: " + CommandHandlerListUtils.stringify(arguments);
    }

    /**
     * These are static fields, so the latest call overwrites the values for every reader.
     */
    private Object setFrontendVersions(String extensionVersion, String vscodeVersion) {
        FrontendData.extensionVersion = extensionVersion;
        FrontendData.vscodeVersion = vscodeVersion;
        return "success";
    }
    
    /**
     * Returns "success" without copying when the path is null or does not name an existing regular
     * file. Errors during the copy are returned as a failure string instead.
     */
    private Object copyBundledAgentToRebelbase(String bundledJRebelJarPath) {
        if (bundledJRebelJarPath != null) {
            File bundledJRebelJarFile = new File(bundledJRebelJarPath);
            if (bundledJRebelJarFile.exists() && bundledJRebelJarFile.isFile()) {
                try {

                    JRebelJar jrebel = new JRebelJar(bundledJRebelJarFile);
                    String bundledJRebelJarVersion = jrebel.getVersionString();
                    String bundledImplementationVersion = jrebel.getImplementationVersionString();
                    
                    log.trace("determined JRebelJar version " + bundledJRebelJarVersion);
                    
                    log.trace("determined JRebelJar impementation version " + jrebel.getImplementationVersionString());
                    
                    File agentCopyTargetFolder = getCopiedBundledAgentFolder();
                    File versionFile = new File(agentCopyTargetFolder, "copiedBundledAgentImplementationVersion.txt");
                    // The marker file is created if absent so the read below does not fail. On the
                    // first run it holds no recorded version, so the copy branch is taken.
                    versionFile.createNewFile();
                    String currentCopiedVersion = FileUtils.readFileToString(versionFile);
                    
                    log.trace("currentCopiedVersion " + currentCopiedVersion);
                    
                    // The copy is skipped only when the jar's implementation version exactly
                    // matches the marker. A null implementation version always leads to a copy.
                    if (bundledImplementationVersion != null && bundledImplementationVersion.equals(currentCopiedVersion)) {
                        log.debug("no need to copy bundled agent. Using current one: " + bundledImplementationVersion);
                    } else {
                        log.info("detected change in bundled agent. " + bundledImplementationVersion + " vs " + currentCopiedVersion);
                        //this will also automatically overwrite current file

                        FileUtils.copyFileToDirectory(bundledJRebelJarFile, agentCopyTargetFolder);
                        log.debug("jrebel.jar copied");

                        // The lib folder beside the bundled jar is mirrored into the target. If it
                        // is missing, copyDirectory throws and the marker is not updated, so the
                        // next call retries the whole copy.
                        File srcDir = new File(bundledJRebelJarFile.getParentFile(), "lib");
                        File destDir = new File(agentCopyTargetFolder, "lib");
                        FileUtils.copyDirectory(srcDir, destDir);
                        log.debug("lib folder copied");

                        // The marker is written last, so it changes only after both the jar and
                        // the lib folder have been copied.
                        FileUtils.writeStringToFile(versionFile, bundledImplementationVersion);
                        log.info("new versionfile written");
                    }
                } catch (Exception e) {
                    log.error("copyBundledAgentToRebelbase failed", e);
                    return "copyBundledAgentToRebelbase failed: " + e.toString();
                }
            }
        }
        return "success";
    }
    
    private Object submitNpsRating(String rating) {
        log.info("submitNpsRating rating=" + rating);
        try {
            // A non-numeric rating makes parseInt throw inside the try, and the error is returned
            // as a failure string.
            new NPSSender().report(Integer.parseInt(rating), 0, "");
            return "success";
        } catch (Exception e) {
            log.error("failed to submit NPS rating", e);
            return "submitNpsRating failed: " + e.toString();
        }
    }
    
    private Object sendServersCount(Integer serversCount) {
        log.info("sendServersCount count: {}", serversCount);
        // Static field, so the most recent count replaces any earlier one for all readers.
        ServersData.availableServersCount = serversCount;
        return true;
    }
    
    private static File getCopiedBundledAgentFolder() throws IOException {
        File rebelbase = JRebelConfiguration.getUserHomeDir().getAbsoluteFile();
        // createDirectories creates any missing parent folders and does not fail when the folder
        // already exists, so repeated calls are harmless.
        Path tempDir = Files.createDirectories(Paths.get(rebelbase.getAbsolutePath(), ".vscode_temp", "copiedBundledAgent"));
        return tempDir.toFile();
    }

}
