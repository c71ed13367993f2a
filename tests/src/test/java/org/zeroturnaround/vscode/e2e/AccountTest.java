/*
 * End-to-end checks of the account view and licence activation commands. Every call goes to one
 * command id through a single Host, started once for the class with an offline registration URL.
 * Calls go either through host.request, whose value is cast to a map or string, or through
 * host.answer, whose map is read for an "error" key. The tests run in @Order sequence and build on
 * one another. The licence file written in the first test, the inputs remembered in the second and
 * the lease days saved in the third all stay in place for the later tests.
 */
package org.zeroturnaround.vscode.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The account view and license activation; the licence stand-in refuses every attempt. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@SuppressWarnings("unchecked")
class AccountTest {
    static final String CONF = "org.zeroturnaround.vscode.config.configurationcommand";
    /**
     * Each refused attempt ends with this text after a prefix that names the action, so assertions
     * match it with contains or startsWith.
     */
    static final String REFUSED = "refused: no license service";
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // This URL reappears in the account data as offlineLink, with "?product=vscode" appended,
        // and isOfflineRegistration is true.
        host = new Host(List.of("-Drebel.offline_registration_url=http://localhost/offline"), "plain-folder");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    static Map<String, Object> account() throws Exception {
        return (Map<String, Object>) host.request(CONF, "getAccountSettingsData");
    }

    /**
     * Each activation here is expected to fail, so the result must hold no license; the error
     * message is returned for the caller to match.
     */
    static String activate(Map<String, Object> values) throws Exception {
        Map<String, Object> result = (Map<String, Object>) host.request(CONF, "activateLicense", values);
        assertNull(result.get("license"));
        return (String) result.get("errorMessage");
    }

    /** The commercial tab as the client sends it: all three radios and inputs, the chosen radio on. */
    static Map<String, Object> tab1(String radio, String input, String value) {
        // The map is copied into a HashMap because Map.of is immutable and callers still change
        // it. All three radios start false, so only the chosen one is on; for example,
        // tab1("team-url", "license-link", url) sets team-url to true and license-link to url.
        Map<String, Object> m = new HashMap<>(Map.of("have-commercial-license", true, "offline-activation-form", false, "agree-terms", true,
            "team-url", false, "license-file", false, "activation-code", false,
            "activation-code-text", "", "license-file-input", "", "license-link", "", "license-email", ""));
        m.put(radio, true);
        m.put(input, value);
        return m;
    }

    static String error(Map<String, Object> answer) {
        return (String) answer.get("error");
    }

    @Test
    @Order(1)
    void statusAndAccountDataWithoutLicense() throws Exception {
        Map<String, Object> status = (Map<String, Object>) host.request(CONF, "returnLicensingStatus");
        assertNull(status.get("license"));
        // The errorMessage is itself a map, and its description carries the text.
        assertEquals("No license.", ((Map<String, Object>) status.get("errorMessage")).get("description"));

        Map<String, Object> a = account();
        assertEquals(false, a.get("isValidLicense"));
        assertEquals(true, a.get("isTrialTabAvailable"));
        assertEquals(true, a.get("isOfflineRegistration"));
        assertEquals("http://localhost/offline?product=vscode", a.get("offlineLink"));
        assertEquals("activation-code", a.get("tab1SelectedRadio"));
        // Before any code has been entered, the key is absent (null) rather than an empty string.
        assertNull(((Map<String, Object>) a.get("tab1InputValues")).get("activation-code-text"));

        // nothing entered yet: a license file in the rebel base is offered
        String lic = Files.writeString(host.rebelBase.resolve("jrebel.lic"), "key").toString();
        a = account();
        assertEquals("license-file", a.get("tab1SelectedRadio"));
        assertEquals(lic, ((Map<String, Object>) a.get("tab1InputValues")).get("license-file-input"));
        // Subcommand names are case-sensitive: the lowercase form gets back a string saying
        // "Unknown subcommand", not a map.
        assertTrue(((String) host.request(CONF, "getaccountsettingsdata")).contains("Unknown subcommand"));
    }

    @Test
    @Order(2)
    void everyTabIsRefusedAndTheInputRemembered() throws Exception {
        Map<String, Object> trial = new HashMap<>(Map.of("have-commercial-license", false, "offline-activation-form", false,
            "agree-terms", true, "trial-first-name", "Ann", "trial-email", "ann@example.com"));
        // The trial tab is chosen by having have-commercial-license and offline-activation-form
        // both false; the offline form (true) takes a trial activation code instead.
        assertTrue(activate(trial).startsWith("Trial registration " + REFUSED));
        assertTrue(activate(Map.of("have-commercial-license", false, "offline-activation-form", true,
            "trial-activation-code-text", "TRIAL-1")).contains(REFUSED));

        Map<String, Object> code = tab1("activation-code", "activation-code-text", "ABCD-1234");
        code.put("agree-terms", false);
        assertEquals("You need to accept the License Agreement.", activate(code));
        trial.put("agree-terms", false);
        assertEquals("You need to accept the License Agreement.", activate(trial));
        code.put("agree-terms", true);
        assertTrue(activate(code).contains(REFUSED));
        // A file path that does not exist is still sent on and refused, not rejected as a missing
        // file.
        assertTrue(activate(tab1("license-file", "license-file-input", "/no/such.lic")).contains(REFUSED));
        // The spaces around the URL are trimmed: both the refusal message and the remembered
        // license-link show the trimmed value.
        Map<String, Object> server = tab1("team-url", "license-link", " http://ls.example:8080 ");
        server.put("license-email", "me@example.com");
        assertTrue(activate(server).startsWith("Activation with license server http://ls.example:8080 " + REFUSED));
        // a blank code is answered as invalid input and not remembered
        assertTrue(activate(tab1("activation-code", "activation-code-text", "  ")).startsWith("Invalid input: "));
        // An argument that is not a map fails with an error ending in "failed to retrieve argument
        // values".
        assertTrue(error(host.answer(CONF, "activateLicense", "no map")).endsWith("failed to retrieve argument values"));

        // The last remembered radio is team-url because the blank-code attempt after it was not
        // remembered. Each input keeps its last value, and the licence file comes back as a map of
        // its path and its last segment as the filename.
        Map<String, Object> a = account();
        Map<String, Object> inputs = (Map<String, Object>) a.get("tab1InputValues");
        assertEquals("team-url", a.get("tab1SelectedRadio"));
        assertEquals("http://ls.example:8080", inputs.get("license-link"));
        assertEquals("me@example.com", inputs.get("license-email"));
        assertEquals("ABCD-1234", inputs.get("activation-code-text"));
        assertEquals(Map.of("path", "/no/such.lic", "filename", "such.lic"), inputs.get("license-file-input"));
        assertEquals(false, a.get("isValidLicense"));
    }

    @Test
    @Order(3)
    void goingOnlineOrOfflineIsRefusedButTheLeaseLengthIsSaved() throws Exception {
        assertTrue(error(host.answer(CONF, "licenseGoOnline")).contains("Going online " + REFUSED));
        // The value 3.9 is cut to 3 days, both in the message and in the saved setting, which
        // comes back as 3.0.
        assertTrue(error(host.answer(CONF, "licenseGoOffline", 3.9)).contains("Going offline for 3 days " + REFUSED));
        assertEquals(3.0, account().get("offlineSeatDurationSetting"));
        // The string "30" is accepted as well. The properties file then stores 30, while the
        // account view reports 15.0 for it.
        assertTrue(error(host.answer(CONF, "licenseGoOffline", "30")).contains("Going offline for 30 days " + REFUSED));
        assertEquals(15.0, account().get("offlineSeatDurationSetting"));
        assertTrue(Files.readString(host.rebelBase.resolve("jrebel-ide.properties")).contains("offline.lease.days=30"));
        // A value that is not a number fails with a number-parsing message and leaves the reported
        // setting at 15.0.
        assertTrue(error(host.answer(CONF, "licenseGoOffline", "a week")).contains("For input string"));
        assertEquals(15.0, account().get("offlineSeatDurationSetting"));
    }

    @Test
    @Order(4)
    void autoRenewIsKeptAndProlongingIsRefused() throws Exception {
        // The boolean round-trips through the account data, first true and then false.
        assertEquals("setting saved successfully", host.request(CONF, "autoRenewOfflineseats", true));
        assertEquals(true, account().get("autorenewOfflineSeat"));
        assertEquals("setting saved successfully", host.request(CONF, "autoRenewOfflineseats", false));
        assertEquals(false, account().get("autorenewOfflineSeat"));
        // A string in place of a boolean is answered with an error.
        assertTrue(host.answer(CONF, "autoRenewOfflineseats", "yes").containsKey("error"));

        assertTrue(error(host.answer(CONF, "prolongOfflineSeat")).contains("Prolonging the offline seat refused"));
        // After every refused attempt in this class, the licensing status still has no license.
        assertNull(((Map<String, Object>) host.request(CONF, "returnLicensingStatus")).get("license"));
    }
}
