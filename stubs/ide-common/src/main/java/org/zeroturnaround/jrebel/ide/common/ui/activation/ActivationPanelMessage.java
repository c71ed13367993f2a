// Stand-in for the maker's ide-common library: the message the activation panel shows for a status.
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class ActivationPanelMessage {
    private final String text;

    public ActivationPanelMessage(LicensingStatus status) {
        String description = status.hasActivationStatus() && status.getActivationStatus().getMessage() != null
            ? status.getActivationStatus().getMessage().getDescription()
            : status.errorMessage == null ? "Activation failed" : status.errorMessage.getDescription();
        if ("Invalid input".equals(description)) {
            description += ": enter an activation code or a license server address and email, or choose an existing license file.";
        }
        text = description;
    }

    public String getText() {
        return text;
    }
}
