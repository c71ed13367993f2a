/*
 * Builds a snapshot of license and trial state for the account settings screen, all within the
 * constructor and from one LicensingStatus. It derives display values such as days left and
 * percent used, decides whether the trial tab shows and what it says, and reads the offline-lease
 * settings. It also prefills the activation tab from InitialDataProvider, using the same map keys
 * and radio values that ActivationDialogController.Data reads back on submit.
 */
package org.zeroturnaround.vscode.config.dto;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.activation.InitialDataProvider;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LiveTrialInfo;
import org.zeroturnaround.jrebel.ide.common.ui.activation.Messages;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TrialInfo;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseInfoFormatter;
import org.zeroturnaround.jrebel.ide.common.utils.AutoRenewOfflineSeatScheduler;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class AccountSettingsData {

    public final String licenseEmail;

    public final String daysLeft;
    /**
     * Ranges from 1 to 100, or is null whenever daysLeft is null.
     */
    public final Long pctUsed;
    public final boolean showLicenseExpiringRenewButton;

    public final boolean isValidLicense;

    public final String licenseType;
    public final String licenseSource;
    public final String licensedTo;
    public final boolean isLicenseServerLicense;
    public final boolean isOfflineLease;

    public final int offlineSeatDurationSetting;
    public final boolean autorenewOfflineSeat;
    public final String offlineLeaseExpires;

    public final boolean isTrialTabAvailable;
    public final String trialActivatedText;
    public final String trialExpirationText;

    public final String tab1SelectedRadio;
    /**
     * Under license-file-input this holds a FilePathAndName for a stored file, or a plain path
     * String when it falls back to the default license file.
     */
    public final Map<String, Object> tab1InputValues = new HashMap<>();
    public final String tab1ExpirationText;

    public final boolean isPending;

    /**
     * Set only in the last trial branch, where it is true when the trial registration API is
     * unavailable; otherwise it stays false.
     */
    public boolean isOfflineRegistration;

    /**
     * Stays "#" unless the last trial branch replaces it with the product's offline registration
     * link.
     */
    public String offlineLink = "#";

    public AccountSettingsData(LicensingStatus status) {
        licenseEmail = (status.license == null) ? null : status.license.getEMail();


        isValidLicense = (status.license == null) ? false : status.license.isValid();
        daysLeft = isValidLicense ? getDaysLeftText(status) : null;
        pctUsed = (daysLeft != null) ? getPctUsed(status) : null;
        // The renew button appears once 80 percent or more of the period is used. An invalid
        // license gets no days, no percent and no button.
        showLicenseExpiringRenewButton = (pctUsed == null) ? false : (pctUsed >= 80);

        if (status.license == null) {
            licenseType = null;
            licenseSource = null;
            licensedTo = null;
            isLicenseServerLicense = false;
            isOfflineLease = false;
        } else {
            licenseType = LicenseInfoFormatter.translateLicenseType(status.license.getLicenseType());
            licenseSource = LicenseInfoFormatter.translateLicenseSource(status.license.getLicenseSource());
            licensedTo = status.license.getLicenseeName();
            isLicenseServerLicense = status.license.getLicenseSource() == LicenseSource.SERVER;
            isOfflineLease = (status.license.isOfflineLease());
        }

        offlineSeatDurationSetting = getDefaultOfflineLeaseDurationValue();

        autorenewOfflineSeat = AutoRenewOfflineSeatScheduler.isLSAutorenewOffline();

        offlineLeaseExpires = getOfflineLeaseExpiresText(status.license);

        isPending = status.isActivationPending();

        TrialInfo trialInfo = LiveTrialInfo.createTrialInfo();
        // The branches are tried in order, and the first match decides. A valid or expired
        // non-evaluation license hides the trial tab, a valid evaluation shows the activated text,
        // and a pending activation asks for email verification. An expired trial footprint shows
        // the expired text, and anything else offers registration.
        if ((status.isExpired() || status.isValid()) && !status.isEvaluation()) {
            isTrialTabAvailable = false;
            trialActivatedText = null;
            trialExpirationText = null;
        } else if (status.isValid() && status.isEvaluation()) {
            isTrialTabAvailable = true;
            trialActivatedText = Messages.getTrialActivatedMessage(status);
            trialExpirationText = null;
        } else if (status.isActivationPending()) {
            isTrialTabAvailable = true;
            trialActivatedText = "Trial pending email verification. Please complete email verification.";
            trialExpirationText = null;
        } else if (trialInfo.hasTrialFootPrint() && trialInfo.isTrialExpired()) {
            isTrialTabAvailable = true;
            trialActivatedText = null;

            trialExpirationText = "Trial License expired.";
        } else {
            isTrialTabAvailable = true;
            trialActivatedText = null;
            trialExpirationText = null;

            isOfflineRegistration  = ! trialInfo.isTrialRegistrationAPIAvailable();

            offlineLink = WebLink.getOfflineRegistrationLink(JRebelClientAdapter.getInstance().getClientSettings().getProduct());
        }


        // Only an expired non-evaluation license puts an expiry message on the activation tab.
        if ((status.isExpired() && !status.isEvaluation())) {
            tab1ExpirationText = Messages.getLicenseExpiredMessage(status);
        } else {
            tab1ExpirationText = null;
        }


        InitialDataProvider provider = new InitialDataProvider(
            PreferencesWrapper.getInstance(),
            JRebelConfiguration.getDefault()
        );
        JRebelLicenseActivationPanel.Data data = provider.getInitialData();

        tab1InputValues.put("activation-code-text", data.getActivationCodeText());

        if (data.getLicenseFile() != null) {
            tab1InputValues.put("license-file-input", new FilePathAndName(
                data.getLicenseFile().getAbsolutePath(), data.getLicenseFile().getName()
            ));
        }

        tab1InputValues.put("license-email", data.getEmail());
        tab1InputValues.put("license-link", data.getLicenseServerAddress());

        // These radio values match the keys that detectMode checks. LICENSE_SERVER and any other
        // mode both select team-url.
        switch (data.getMode()) {
            case ACTIVATION_CODE:
                tab1SelectedRadio = "activation-code";
                break;

            case LICENSE_FILE:
                tab1SelectedRadio = "license-file";
                // In file mode with no stored file, the default license file path is used if one
                // is found, stored as a String rather than a FilePathAndName.
                if (data.getLicenseFile() == null) {
                    String defaultLicenseFilePath = getDefaultLicenseFilePathIfPossible();
                    if (defaultLicenseFilePath != null) {
                        tab1InputValues.put("license-file-input", defaultLicenseFilePath);
                    }
                }
                break;

            case LICENSE_SERVER:
                tab1SelectedRadio = "team-url";
                break;

            default:
                tab1SelectedRadio = "team-url";
        }

    }

    private static String getDefaultLicenseFilePathIfPossible() {
        File defaultLicenseFile = LicenseUtils.findDefaultLicenseFile();
        if (defaultLicenseFile != null) {
            return defaultLicenseFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Uses the server license's end date when the status has a server license, and the license's
     * own date otherwise. It returns null if that date is null, sits at Long.MIN_VALUE or
     * Long.MAX_VALUE millis, or the status is not valid. One is added to the whole days remaining:
     * an end 36 hours away gives "2 Days left", and under 24 hours gives "1 Day left".
     */
    private static String getDaysLeftText(LicensingStatus status) {
        Calendar validTo = status.hasServerLicense() ?
            status.license.getLicenseServerLicenseValidUntil() :
            status.license.getValidUntil();
        if (validTo == null || validTo.getTimeInMillis() == Long.MIN_VALUE || validTo.getTimeInMillis() == Long.MAX_VALUE || !status.isValid()) {
            return null;
        }

        long days = ChronoUnit.DAYS.between(Instant.now(), validTo.toInstant()) + 1;
        if (days == 1) {
            return "1 Day left";
        } else {
            return days + " Days left";
        }
    }
    /**
     * Counts minutes from midnight of the start day to midnight after the last day, both UTC. For
     * a 10-day period 8 days in, that is 11520 * 100 / 14400 = 80, which turns on the renew
     * button. The result is clamped, so the first minute still reports 1.
     */
    private static Long getPctUsed(LicensingStatus status) {
        Calendar validFromCal = status.hasServerLicense() ? status.license.getLicenseServerLicenseValidFrom() : status.license.getValidFrom();
        Calendar validUntilCal = status.hasServerLicense() ? status.license.getLicenseServerLicenseValidUntil() : status.license.getValidUntil();

        Instant validFrom = validFromCal.toInstant().truncatedTo(ChronoUnit.DAYS);
        Instant validTo = validUntilCal.toInstant().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.DAYS);
        if (validFrom == null || validTo == null) {
            return null;
        }

        long minutesUsed = ChronoUnit.MINUTES.between(validFrom, Instant.now());
        long minutesAvailable = ChronoUnit.MINUTES.between(validFrom, validTo);
        return Math.min(Math.max(minutesUsed * 100 / minutesAvailable, 1), 100);
    }

    /**
     * Clamps the configured lease duration to 1..15, so 0 becomes 1 and 30 becomes 15.
     */
    private static int getDefaultOfflineLeaseDurationValue() {
        int spinValue = (Integer) JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
        return Math.min(Math.max(spinValue, 1), 15);
    }

    /**
     * Always reads getValidUntil, never the server license date. It returns null for no license, a
     * lease that is not offline, or an end date that is null or at Long.MIN_VALUE or
     * Long.MAX_VALUE millis.
     */
    private static String getOfflineLeaseExpiresText(@Nullable Licensing.SDKLicenseInfo license) {
        if (license == null) {
            return null;
        }

        Calendar validTo = license.getValidUntil();

        if (validTo == null || validTo.getTimeInMillis() == Long.MIN_VALUE || validTo.getTimeInMillis() == Long.MAX_VALUE || !license.isOfflineLease()) {
            return null;
        }

        return LicenseUtils.getExpiryDateDisplayStringForOfflineLease(validTo.getTime());
    }
}
