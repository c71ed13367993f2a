/*
 * Backs the support form: it lists log files with their sizes and sends a support ticket that
 * carries the chosen logs. The list holds the inherited log files plus the extension's own log
 * from the user home directory, each turned into a LogFileData. sendSupportTicket packs and sends
 * synchronously, then reads a listener that records whether the sender reached the COMPLETED
 * stage.
 */
package org.zeroturnaround.vscode.config.dialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormData;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormInfoProvider;
import org.zeroturnaround.vscode.config.dto.LogFileData;

public class VSCodeSupportFormInfoProvider extends SupportFormInfoProvider {

    private final static Log log = Log.getInstance(VSCodeSupportFormInfoProvider.class);

    @Override
    @NotNull
    public String getTooltipHowToChangeLogLevel() {
        // Always throws, so this provider offers no tooltip about changing the log level.
        throw new UnsupportedOperationException();
    }

    /**
     * The inherited log files come first. The extension log is added last, and only if it exists
     * as a regular file.
     */
    public List<LogFileData> getLogFilesData() {

        List<LogFileData> result = new ArrayList<>();
        for (File logFile : getLogFiles()) {
            result.add(getLogFileData(logFile));
        }

        File extensionLogFile = getExtensionLogFile();
        if (extensionLogFile != null) {
            result.add(getLogFileData(extensionLogFile));
        }

        return result;
    }

    /**
     * Returns null unless the path names an existing regular file, so a directory or a missing
     * path also gives null.
     */
    public LogFileData getLogFileData(String path) {
        File logFile = new File(path);
        if (logFile.isFile()) {
            return getLogFileData(logFile);
        } else {
            return null;
        }
    }

    private LogFileData getLogFileData(File logFile) {
        return new LogFileData(
            logFile.getAbsolutePath(),
            logFile.getName(),
            getHumanReadableSize(logFile)
        );
    }

    private File getExtensionLogFile() {
        File rebelBase = JRebelConfiguration.getUserHomeDir();
        File extensionLogFile = new File(rebelBase, "jrebel-vscode-extension.log");
        if (extensionLogFile.isFile()) {
            return extensionLogFile;
        } else {
            return null;
        }
    }

    /**
     * success starts false and becomes true only when COMPLETED is reported; every other stage
     * leaves it unchanged.
     */
    private static class SendingCompletionListener implements SupportDataSender.StageListener {
        private boolean success;

        @Override
        public void onStageChanged(@NotNull SupportDataSender sender, @NotNull SupportDataSender.Stage stage, @Nullable String message) {
            if (SupportDataSender.Stage.COMPLETED.equals(stage)) {
                success = true;
            }
        }
    }

    /**
     * The license email, when available, takes priority over the one the user typed. The cancel
     * supplier always returns false, so sending is never cancelled. Any exception is logged and
     * reported as false.
     */
    public boolean sendSupportTicket(String description, String enteredEmail, Collection<String> logFiles) {
        try {
            String email = isLicenseEmailAvailable() ? getEmail() : enteredEmail;

            SupportFormData supportFormData = new SupportFormData(
                description,
                email,
                logFiles.stream().map(fullName -> new File(fullName)).toArray(File[]::new)
            );

            SendingCompletionListener listener = new SendingCompletionListener();
            SupportDataSender sender = new SupportDataSender(() -> false /* cancelRequested */, supportFormData, listener, SupportDataSender.IDE.VSCODE);
            sender.syncPackAndSend();
            return listener.success;
        } catch (Exception e) {
            log.error("Support ticket sending failed", e);
            return false;
        }
    }

    public boolean validateEmail(String email) {
        return EmailValidator.getInstance().isValid(email);
    }
}
