/*
 * Tests how the activation result, the account settings and the activation dialog data are
 * derived, both from licensing states without a license and from command arguments. A static temp
 * folder serves as rebel.base before the JRebel client adapter is initialised once for the class.
 * The status helper builds LicensingStatus values from nullable parts. The cases trace which
 * message wins, which trial tab flags are set, how the offline lease setting is clamped and which
 * activation mode the argument flags select.
 */
package org.zeroturnaround.vscode.config.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus.ActivationStatus;
import org.zeroturnaround.vscode.config.controllers.ActivationDialogController;
import org.zeroturnaround.vscode.eclipse.jrebel.EclipseJRebelClientAdapter;

/** Rules of the account DTOs that a refused (license-less) status reaches. */
class AccountRulesTest {
    /**
     * Static, because the BeforeAll method that reads it is static.
     */
    @TempDir
    static Path base;

    @BeforeAll
    static void rebelBase() {
        // The property is set before init, so the adapter starts against the empty temporary
        // folder.
        System.setProperty("rebel.base", base.toString());
        EclipseJRebelClientAdapter.init();
    }

    /**
     * A null argument leaves that part of the status null: a null error gives no error message, a
     * null state gives no activation status, and a null activationMessage gives no activation
     * message. The first constructor argument is always null.
     */
    private static LicensingStatus status(ActivationStatus.State state, String activationMessage, String error) {
        return new LicensingStatus(null, error == null ? null : new LicensingMessage(error),
            state == null ? null : new ActivationStatus(state, activationMessage == null ? null : new LicensingMessage(activationMessage)));
    }

    @Test
    void errorMessageChoice() {
        // Traced cases: no status gives the generic text, and an activation message wins over the
        // error. The message Invalid input gets a suffix after a colon. Without an activation
        // message the error is used, including when there is no activation status. A pending
        // activation gives no error and sets isPending.
        assertEquals("Activation failed.", new ActivationResultData(null).errorMessage);
        assertEquals("Refused", new ActivationResultData(status(ActivationStatus.State.DONE, "Refused", "other")).errorMessage);
        assertTrue(new ActivationResultData(status(ActivationStatus.State.DONE, "Invalid input", null)).errorMessage.startsWith("Invalid input: "));
        assertEquals("other", new ActivationResultData(status(ActivationStatus.State.DONE, null, "other")).errorMessage);
        assertEquals("No license.", new ActivationResultData(status(null, null, "No license.")).errorMessage);
        ActivationResultData pending = new ActivationResultData(status(ActivationStatus.State.PENDING, null, null));
        assertNull(pending.errorMessage);
        assertTrue(pending.isPending);
    }

    @Test
    void trialTabBranchesWithoutLicense() {
        // With no activation status, the trial tab is available in offline-registration mode, and
        // with no offline URL configured the link is the placeholder #.
        AccountSettingsData none = new AccountSettingsData(status(null, null, "No license."));
        assertTrue(none.isTrialTabAvailable && none.isOfflineRegistration);
        assertEquals("#", none.offlineLink);
        // A configured URL that already has a query gets product=vscode appended with &. The
        // property is cleared in finally so that other tests see the default.
        System.setProperty("rebel.offline_registration_url", "http://localhost/reg?a=1");
        try {
            assertEquals("http://localhost/reg?a=1&product=vscode", new AccountSettingsData(status(null, null, null)).offlineLink);
        } finally {
            System.clearProperty("rebel.offline_registration_url");
        }
        // A pending trial keeps the tab but turns off offline registration, and it shows
        // verification text instead of an expiry date.
        AccountSettingsData pending = new AccountSettingsData(status(ActivationStatus.State.PENDING, null, null));
        assertTrue(pending.isTrialTabAvailable && pending.isPending);
        assertTrue(pending.trialActivatedText.startsWith("Trial pending email verification"));
        assertFalse(pending.isOfflineRegistration);
        assertNull(pending.trialExpirationText);
    }

    @Test
    void offlineLeaseIsClampedToOneToFifteenDays() {
        JRebelConfiguration conf = JRebelConfiguration.getDefault();
        // Pairs of configured days and expected setting: values under 1 rise to 1, values over 15
        // fall to 15, and values in between pass unchanged. The shared default configuration keeps
        // the last value, 30, after the test.
        int[][] cases = {{0, 1}, {1, 1}, {9, 9}, {15, 15}, {30, 15}};
        for (int[] c : cases) {
            conf.offlineLeaseDuration().setValue(c[0]);
            assertEquals(c[1], new AccountSettingsData(status(null, null, null)).offlineSeatDurationSetting);
        }
    }

    /**
     * Wrapped in a HashMap because Map.of is immutable and a case below removes a key. The
     * activation code text has spaces around it to check trimming.
     */
    private static Map<String, Object> flags(boolean teamUrl, boolean file, boolean code) {
        return new HashMap<>(Map.of("team-url", teamUrl, "license-file", file, "activation-code", code,
            "activation-code-text", " AB-12 ", "license-file-input", "/x/jrebel.lic", "license-link", "http://ls", "license-email", "a@b.c"));
    }

    @Test
    void modeDetectionFirstTrueFlagWins() {
        // Flags are checked in the order team URL, license file, activation code, and the first
        // true one picks the mode.
        assertEquals(ActivationDialogController.Mode.LICENSE_SERVER, ActivationDialogController.Data.fromCommandArguments(flags(true, true, true)).getMode());
        assertEquals(ActivationDialogController.Mode.LICENSE_FILE, ActivationDialogController.Data.fromCommandArguments(flags(false, true, true)).getMode());
        ActivationDialogController.Data code = ActivationDialogController.Data.fromCommandArguments(flags(false, false, true));
        assertEquals(ActivationDialogController.Mode.ACTIVATION_CODE, code.getMode());
        assertEquals("AB-12", code.getActivationCodeText());
        // No true flag throws with this message. An absent flag key gives a NullPointerException
        // rather than counting as false.
        assertEquals("Unknown activation mode", assertThrows(RuntimeException.class,
            () -> ActivationDialogController.Data.fromCommandArguments(flags(false, false, false))).getMessage());
        Map<String, Object> missing = flags(false, false, true);
        missing.remove("license-file");
        assertThrows(NullPointerException.class, () -> ActivationDialogController.Data.fromCommandArguments(missing));
    }
}
