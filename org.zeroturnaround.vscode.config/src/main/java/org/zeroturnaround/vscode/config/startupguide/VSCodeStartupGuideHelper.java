/*
 * Turns two resource-backed instruction trees, one for local command-line startup and one for
 * remote servers, into StartupGuideRecord trees for the client. Selector methods list choice names
 * at a level of a tree. The instruction methods look a record up by JVM type, server type and OS,
 * fill a Properties set with macro values, and pass it to convertRecord, which recurses through
 * child records and numbers headings. convertItem substitutes macros, then renders text items as
 * entity-escaped HTML and code items as highlighted spans.
 */
package org.zeroturnaround.vscode.config.startupguide;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.zeroturnaround.jrebel.ide.common.pluto.PlutoInfoContainer;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoMacro;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoUtils;
import org.zeroturnaround.jrebel.ide.common.pluto.StepParser;
import org.zeroturnaround.vscode.config.JRebelAgentResolver;

public class VSCodeStartupGuideHelper {

    /**
     * Words highlighted as keywords in code items; each is quoted with \Q...\E so characters such
     * as $, %, - and : match literally.
     */
    private static final String COMMANDS =
        "ant devmode $JAVA_OPTS -XX: -Xms -Xmx %REBEL_HOME% $JAVA_OPTS %JAVA_OPTS% -javaagent: @echo echo set " +
            "call export run #!/bin/bash off on if then else java.exe java";
    private static final Pattern COMMANDS_PATTERN;
    static {
        final StringBuilder buffer = new StringBuilder();
        for (final String word : COMMANDS.split("\\s")) {
            if (buffer.length() > 0) {
                buffer.append('|');
            }
            buffer.append("\\Q").append(word).append("\\E");
        }
        // Group 1 is the keyword alternation; alternatives are tried left to right at each
        // position, so java.exe, listed before java, is matched whole.
        final String runCommands = "(?<=\\b|\\W)?(" + buffer.toString() + ")";
        // Group 2 captures the text between double quotes, shortest match first; the quotes stay
        // in the match but outside the group.
        final String strings = "[\\\"](.*?)[\\\"]";
        // Group 3 is a name followed by optional spaces and '=', with '=' only looked ahead; group
        // 4 is any other run without spaces, '=' or quotes. Example: set JAVA_OPTS="-Xmx1g" gives
        // set as group 1, JAVA_OPTS as group 3 and -Xmx1g as group 2, while '=' matches no
        // alternative and is left as is.
        final String env = "\\b([^\\s=\\\"\\']+?)\\s*(?=\\=)";
        final String all = "([^\\s=\\\"\\']+)";
        COMMANDS_PATTERN = Pattern.compile(runCommands + "|" + strings + "|" + env + "|" + all);
    }

    private static final PlutoInfoContainer dataSourceCLI = new PlutoInfoContainer(PlutoUtils.readResource("manual_cli.txt"));
    private static final PlutoInfoContainer dataSourceRemote = new PlutoInfoContainer(PlutoUtils.readResource("manual_remote.txt"));
    /**
     * Entry i styles regex group i+1, so this order must follow the group order of
     * COMMANDS_PATTERN.
     */
    private static final String[] CSS_CLASSES = { /* keyword */ "startup-instruction-code-keyword", /* env var text */ "startup-instruction-code-string", /* env var */ "startup-instruction-code-var", /* plain text */ "startup-instruction-code-other" };

    public static List<String> getLocalJvmTypes() {
        return dataSourceCLI.extractUniqueNames(dataSourceCLI.getRoot(), 1);
    }

    public static List<String> getLocalServerTypes(String jdkType) {
        final PlutoInfoContainer.Record rec = dataSourceCLI.findForPath(jdkType);
        return rec != null ? dataSourceCLI.extractUniqueNames(rec, 1) : Collections.emptyList();
    }

    public static StartupGuideRecord getLocalInstructions(String jdkType, String serverType) {
        final String osName = PlutoUtils.getOSName();
        // Local instructions use the OS of the running machine, while the remote variant takes the
        // OS from the caller.
        final PlutoInfoContainer.Record record = dataSourceCLI.findForPath(jdkType, serverType, osName);

        final String bundledAgentPath = JRebelAgentResolver.getBundledAgentPath();
        final Properties envProperties = PlutoUtils.createPropertiesCli(new File(bundledAgentPath));
        // Only macros absent from the agent-derived properties get a default, so values from
        // createPropertiesCli take precedence.
        for (final PlutoMacro macro : PlutoMacro.values()) {
            if (!envProperties.containsKey(macro.getName())) {
                envProperties.setProperty(macro.getName(), macro.getDefault(osName, jdkType));
            }
        }

        return convertRecord(record, envProperties, 0, null, null);
    }

    /**
     * index is the 0-based position among siblings, and the heading shows index+1. The optional
     * functions add synthetic first and last children, and surplus shifts the real children's
     * numbers past the first one. Example: with a pre function and three real children, pre gets 0
     * (step 1), the real children get 1 to 3 (steps 2 to 4) and post gets 3+1=4 (step 5).
     */
    private static StartupGuideRecord convertRecord(
            PlutoInfoContainer.Record record, Properties envProperties, int index,
            IntFunction<StartupGuideRecord> preRecordFn, IntFunction<StartupGuideRecord> postRecordFn) {
        // textToHtml turns the "*n.* " prefix into a bold "n."; a CODE heading ignores the prefix
        // and so has no number.
        final StartupGuideItem mainItem = record.getParsed() != null ? convertItem(record.getParsed(), envProperties, "*" + (index + 1) + ".* ") : null;
        final List<StartupGuideItem> subItems = record.getItems().stream().map(item -> convertItem(item, envProperties, "")).collect(Collectors.toList());
        final List<StartupGuideRecord> subRecords = new ArrayList<>(record.getRecords().size());
        int surplus = 0;
        if (preRecordFn != null) {
            subRecords.add(preRecordFn.apply(0));
            surplus++;
        }
        int i;
        // i is declared outside the loop so that, afterwards, it holds the count of real children
        // for the post function's index.
        for (i = 0; i < record.getRecords().size(); i++) {
            final PlutoInfoContainer.Record subRecord = record.getRecords().get(i);
            subRecords.add(convertRecord(subRecord, envProperties, i + surplus, null, null));
        }
        if (postRecordFn != null) {
            subRecords.add(postRecordFn.apply(i + surplus));
        }
        return new StartupGuideRecord(mainItem, subRecords, subItems);
    }

    private static StartupGuideItem convertItem(StepParser.Result item, Properties envProperties, String prefix) {
        String convertedText = PlutoUtils.processProcSections(replaceMacros(envProperties, item.getText()));
        if (item.getType() == StepParser.Type.CODE) {
            convertedText = addCodeStyle(convertedText);
        } else {
            convertedText = textToHtml(prefix + convertedText);
        }
        return new StartupGuideItem(item.getType(), convertedText);
    }

    private static String replaceMacros(Properties macros, String text) {
        if (macros == null) {
            return text;
        }
        String result = text;
        // Each key replaces its literal ${{key}} form, and placeholders with no matching key stay
        // in the text; because keys are applied one after another, a value containing another
        // placeholder is expanded only if that key comes later.
        for (final String key : macros.stringPropertyNames()) {
            result = result.replace("${{" + key + "}}", macros.getProperty(key));
        }
        return result;
    }

    /**
     * Every plain character becomes a numeric entity, so < and & show literally. '*' toggles bold
     * and '\n' becomes <br>. Backticks are dropped and enclose a run where '*' and newlines are
     * emitted as entities instead. An odd number of '*' leaves a <b> open. Example: "*1.* Go"
     * gives <b>&#49;&#46;</b>&#32;&#71;&#111;.
     */
    private static String textToHtml(String text) {
        final StringBuilder buffer = new StringBuilder();
        int boldCounter = 0;
        boolean specChars = false;
        for (final char c : text.toCharArray()) {
            if (specChars) {
                if (c == '`') {
                    specChars = false;
                } else {
                    buffer.append("&#").append((int) c).append(';');
                }
            } else {
                switch (c) {
                    case '`':
                        specChars = true;
                        break;
                    case '*':
                        // boldCounter only moves between 0 and 1, so successive '*' characters
                        // alternate between opening and closing.
                        if (boldCounter > 0) {
                            buffer.append("</b>");
                            boldCounter--;
                        } else {
                            buffer.append("<b>");
                            boldCounter++;
                        }
                        break;
                    case '\n':
                        buffer.append("<br>");
                        break;
                    default:
                        buffer.append("&#").append((int) c).append(';');
                }
            }
        }
        return buffer.toString();
    }

    private static String addCodeStyle(String text) {
        final Matcher cmd = COMMANDS_PATTERN.matcher(text);
        // replaceAll reads $ and backslash in the returned string as group references and escapes,
        // so every piece goes through quoteReplacement; text between matches is kept unchanged.
        return cmd.replaceAll(new Function<MatchResult, String>() {
            @Override
            public String apply(MatchResult matchResult) {
                // Only one alternative takes part in a match, so the first non-null group decides
                // the class; match text outside that group, such as group 2's quotes or the spaces
                // before '=', is copied around the span.
                for (int i = 0; i < CSS_CLASSES.length; i++) {
                    final int groupNo = i + 1;
                    final String match = matchResult.group(groupNo);
                    if (match == null) {
                        continue;
                    }
                    return
                        Matcher.quoteReplacement(text.substring(matchResult.start(), matchResult.start(groupNo))) +
                            "<span class='"+ CSS_CLASSES[i] + "'>" + Matcher.quoteReplacement(match) + "</span>" +
                            Matcher.quoteReplacement(text.substring(matchResult.end(groupNo), matchResult.end()));
                }
                return Matcher.quoteReplacement(matchResult.group());
            }
        });
    }

    public static List<String> getRemoteOSs() {
        // Level 3 of the remote tree gives OS names, matching the JVM, server, OS order that
        // findForPath uses below.
        return dataSourceRemote.extractUniqueNames(dataSourceRemote.getRoot(), 3);
    }

    public static List<String> getRemoteJvmTypes() {
        return dataSourceRemote.extractUniqueNames(dataSourceRemote.getRoot(), 1);
    }

    public static Object getRemoteServerTypes(String jdkType) {
        final PlutoInfoContainer.Record rec = dataSourceRemote.findForPath(jdkType);
        return rec != null ? dataSourceRemote.extractUniqueNames(rec, 1) : Collections.emptyList();
    }

    public static StartupGuideRecord getRemoteInstructions(String os, String jdkType, String serverType) {
        final PlutoInfoContainer.Record record = dataSourceRemote.findForPath(jdkType, serverType, os);

        final Properties envProperties = PlutoUtils.createPropertiesRemote(os);
        for (final PlutoMacro macro : PlutoMacro.values()) {
            if (!envProperties.containsKey(macro.getName())) {
                envProperties.setProperty(macro.getName(), macro.getDefault(os, jdkType));
            }
        }

        IntFunction<StartupGuideRecord> preRecFn = null;
        // Only the exact string Windows adds a download step as step 1, which raises every real
        // step's number by one.
        if ("Windows".equals(os)) {
            preRecFn = index ->
                new StartupGuideRecord(
                    new StartupGuideItem(StepParser.Type.LEVEL4,
                        MessageFormat.format("<b>{0}.</b> Download and extract JRebel onto the remote server. Download link:", index + 1)),
                    Collections.emptyList(),
                    Collections.singletonList(new StartupGuideItem(StepParser.Type.CODE, "http://dl.example/jrebel-stable-nosetup.zip")));
        }

        // Always appended, numbered one past the last step, pointing the user to the client's
        // remote-server configuration command.
        final IntFunction<StartupGuideRecord> postRecFn = index ->
            new StartupGuideRecord(
                new StartupGuideItem(StepParser.Type.LEVEL4,
                    MessageFormat.format("<b>{0}.</b> Next &#8594; <a href='command:jrebel-vscode.showConfigSection?%22remoteserver%22'>add the remote server to the IDE</a>.", index + 1)),
                Collections.emptyList(), Collections.emptyList());

        return convertRecord(record, envProperties, 0, preRecFn, postRecFn);
    }
}
