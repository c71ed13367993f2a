/*
 * Tests the remote-server setup guides built for an operating system, Java version and server.
 * Step headings must be numbered in sequence across all records, and the command text must have
 * its placeholders filled and each token wrapped in a styling span. Some heading text is expected
 * as HTML character references, which the html helper produces, while other headings are plain.
 */
package org.zeroturnaround.vscode.config.startupguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StartupGuideRulesTest {

    /**
     * Encodes every character as a decimal numeric character reference; for example, 2 becomes
     * &#50;.
     */
    static String html(String text) {
        return text.chars().mapToObj(c -> "&#" + c + ";").collect(Collectors.joining());
    }

    static List<String> headings(StartupGuideRecord guide) {
        return guide.records.stream().map(r -> r.parsed.text).collect(Collectors.toList());
    }

    @Test
    void stepsAreNumberedAroundPreAndPostRecords() {
        List<String> windows = headings(VSCodeStartupGuideHelper.getRemoteInstructions("Windows", "Java 8", "Apache Tomcat"));
        // Windows with Tomcat has four headings. The first and last are plain, the two in between
        // carry encoded text, and the numbers run from 1 to 4 across both kinds.
        assertEquals(4, windows.size());
        assertTrue(windows.get(0).startsWith("<b>1.</b> Download"));
        assertEquals("<b>" + html("2.") + "</b>" + html(" In the Tomcat bin folder, add the agent and remote server support to CATALINA_OPTS:"), windows.get(1));
        assertTrue(windows.get(2).startsWith("<b>" + html("3.") + "</b>"));
        assertTrue(windows.get(3).startsWith("<b>4.</b> Next"));

        List<String> linux = headings(VSCodeStartupGuideHelper.getRemoteInstructions("Linux", "Java 8", "Java application (java -jar)"));
        // On Linux with java -jar, the encoded download step is number 1 and the plain Next
        // heading follows as number 3.
        assertEquals("<b>" + html("1.") + "</b>" + html(" Download and extract the agent onto the remote server, into /opt/jrebel."), linux.get(0));
        assertEquals(List.of(3, true), List.of(linux.size(), linux.get(2).startsWith("<b>3.</b> Next")));
    }

    @Test
    void macrosAreFilledAndCodeIsStyled() {
        StartupGuideRecord windows = VSCodeStartupGuideHelper.getRemoteInstructions("Windows", "Java 17", "Java application (java -jar)");
        // The first item of the second record is the command to run.
        StartupGuideItem code = windows.records.get(1).items.get(0);
        assertEquals("CODE", code.type);
        // The paths and the agent library follow the operating system and Java version. The quoted
        // java path is styled as a string, and each option and value as other, with the equals
        // sign left unstyled.
        assertEquals("\"<span class='startup-instruction-code-string'>C:\\Program Files\\Java\\jdk-17\\bin\\java.exe</span>\" "
            + "<span class='startup-instruction-code-other'>-agentpath:C:\\jrebel\\lib\\jrebel64.dll</span> "
            + "<span class='startup-instruction-code-other'>-Drebel.remoting_plugin</span>=<span class='startup-instruction-code-other'>true</span> "
            + "<span class='startup-instruction-code-other'>-jar</span> <span class='startup-instruction-code-other'>myapp.jar</span>", code.text);

        String linux = VSCodeStartupGuideHelper.getRemoteInstructions("Linux", "Java 11", "Apache Tomcat").records.get(1).items.get(0).text;
        assertEquals("<span class='startup-instruction-code-keyword'>export</span> <span class='startup-instruction-code-var'>CATALINA_OPTS</span>="
            + "\"<span class='startup-instruction-code-string'>-agentpath:/opt/jrebel/lib/libjrebel64.so -Drebel.remoting_plugin=true $CATALINA_OPTS</span>\"", linux);
    }
}
