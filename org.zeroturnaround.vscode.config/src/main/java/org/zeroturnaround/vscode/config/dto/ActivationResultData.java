/*
 * Turns the LicensingStatus left by an activation attempt into loading and pending flags, the
 * license, and an error message to display.
 */
package org.zeroturnaround.vscode.config.dto;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;

/**
 * Contains the result of a license activation.
 */
public class ActivationResultData {

    public final boolean isLoading;

    public final boolean isPending;

    @Nullable
    public final String errorMessage;

    @Nullable
    public final Licensing.SDKLicenseInfo license;

    /**
     * A null status is treated as a failed activation, with the fixed message "Activation failed."
     * and no license.
     */
    public ActivationResultData(LicensingStatus licensingStatus) {
        if (licensingStatus == null) {
            this.isLoading = false;
            this.isPending = false;
            this.license = null;
            this.errorMessage = "Activation failed.";
        } else {
            isLoading = licensingStatus.isLoading();
            isPending = licensingStatus.isActivationPending();
            license = licensingStatus.license;
            errorMessage = getErrorMessage(licensingStatus);
        }
    }

    /**
     * A valid status has no error. Otherwise the activation status message takes priority over the
     * status-level errorMessage. A generic "Invalid input" description is replaced by the text
     * ActivationPanelMessage builds from the status. If neither message exists, the result is
     * null.
     */
    private static String getErrorMessage(LicensingStatus licensingStatus) {
        if (licensingStatus.isValid()) {
            return null;
        } else if (licensingStatus.hasActivationStatus() && licensingStatus.getActivationStatus().getMessage() != null) {
            if ("Invalid input".equals(licensingStatus.getActivationStatus().getMessage().getDescription())) {
                ActivationPanelMessage adjustedMessage = new ActivationPanelMessage(licensingStatus);
                return adjustedMessage.getText();

            } else {
                return licensingStatus.getActivationStatus().getMessage().getDescription();
            }
        } else {
            if (licensingStatus.errorMessage != null) {
                return licensingStatus.errorMessage.getDescription();
            } else {
                return null;
            }
        }
    }

}
