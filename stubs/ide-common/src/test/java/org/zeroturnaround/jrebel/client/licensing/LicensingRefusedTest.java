package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.CommonCommandHandler;
import org.zeroturnaround.jrebel.ide.common.ui.activation.InitialDataProvider;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;

class LicensingRefusedTest {
    @TempDir
    static Path base;

    @BeforeAll
    static void rebelBase() {
        System.setProperty("rebel.base", base.toString());
    }

    @Test
    void everyActivationIsRefused() throws Exception {
        JRebelLicensing licensing = Watcher.getInstance().getLicensing();
        File lic = Files.writeString(base.resolve("jrebel.lic"), "key").toFile();
        List<LicensingStatus> answers = List.of(
            licensing.activateLicenseToken("ABCD-1234", null),
            licensing.activateLicenseToken("http://localhost:8080", "a@b.c"),
            licensing.activateLicenseFile(lic),
            licensing.registerTrial(new TrialRegistrationFormData("A", "B", "a@b.c", "1", "C", "g")));
        for (LicensingStatus s : answers) {
            assertFalse(s.isValid());
            assertNull(s.license);
            assertTrue(s.getActivationStatus().getMessage().getDescription().contains("refused"));
        }
        assertEquals("Invalid input", licensing.activateLicenseToken(" ", null).getActivationStatus().getMessage().getDescription());
        assertThrows(Licensing.ActivationException.class, licensing::goOnline);
        assertThrows(Licensing.ActivationException.class, () -> licensing.goOffline(7));
        assertThrows(IllegalStateException.class, () -> CommonCommandHandler.handle("#prolongOfflineSeat"));
        assertNull(Watcher.getInstance().getLastLicensingInfo());
        assertFalse(Watcher.getInstance().getLastLicensingStatus().isValid());
    }

    @Test
    void enteredInputIsRememberedAndGuidKept() {
        Watcher.getInstance().getLicensing().activateLicenseToken("http://ls.example", "me@example.com");
        JRebelLicenseActivationPanel.Data data =
            new InitialDataProvider(PreferencesWrapper.getInstance(), JRebelConfiguration.getDefault()).getInitialData();
        assertEquals(JRebelLicenseActivationPanel.Mode.LICENSE_SERVER, data.getMode());
        assertEquals("http://ls.example", data.getLicenseServerAddress());
        assertEquals("me@example.com", data.getEmail());
        String guid = new JRebelLicensingImpl().getGuid();
        assertEquals(guid, new JRebelLicensingImpl().getGuid());
    }
}
