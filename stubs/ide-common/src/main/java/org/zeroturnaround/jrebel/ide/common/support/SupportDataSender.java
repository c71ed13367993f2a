// Stand-in for the maker's ide-common library: sends a support request. The maker's support service is replaced by an
// outbox folder in the rebel base: the description, email and chosen files are packed into a zip delivered there.
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class SupportDataSender {

    public enum IDE { VSCODE }

    /** Reported in this order; a send ends with COMPLETED, CANCELLED or FAILED. */
    public enum Stage { PACKING, SENDING, COMPLETED, CANCELLED, FAILED }

    public interface StageListener {
        void onStageChanged(SupportDataSender sender, Stage stage, String message);
    }

    private final BooleanSupplier cancelRequested;
    private final SupportFormData data;
    private final StageListener listener;
    private final IDE ide;

    public SupportDataSender(BooleanSupplier cancelRequested, SupportFormData data, StageListener listener, IDE ide) {
        this.cancelRequested = cancelRequested;
        this.data = data;
        this.listener = listener;
        this.ide = ide;
    }

    public static File getOutbox() {
        return new File(JRebelConfiguration.getUserHomeDir(), "support-outbox");
    }

    public void syncPackAndSend() {
        Stage stage = Stage.PACKING;
        File zip = null;
        try {
            listener.onStageChanged(this, stage, null);
            zip = File.createTempFile("support-", ".zip");
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
                out.putNextEntry(new ZipEntry("request.txt"));
                String text = "IDE: " + ide + "\nEmail: " + data.email + "\n\n" + data.description + "\n";
                out.write(text.getBytes(StandardCharsets.UTF_8));
                for (File file : data.files) {
                    if (cancelRequested.getAsBoolean()) {
                        listener.onStageChanged(this, Stage.CANCELLED, null);
                        return;
                    }
                    if (!file.isFile()) {
                        throw new IOException("No such file: " + file);
                    }
                    out.putNextEntry(new ZipEntry("files/" + file.getName()));
                    Files.copy(file.toPath(), out);
                }
            }
            stage = Stage.SENDING;
            listener.onStageChanged(this, stage, null);
            Files.createDirectories(getOutbox().toPath());
            File target = Files.createTempFile(getOutbox().toPath(), "support-", ".zip").toFile();
            Files.move(zip.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            listener.onStageChanged(this, Stage.COMPLETED, target.getAbsolutePath());
        } catch (IOException e) {
            listener.onStageChanged(this, Stage.FAILED, stage + ": " + e.getMessage());
        } finally {
            if (zip != null) {
                zip.delete();
            }
        }
    }
}
