/*
 * Tests helpers for the argument lists that command handlers receive: flattening a list to its
 * strings, printing it as an indented tree for logs, and checking that the first argument names a
 * subcommand.
 */
package org.zeroturnaround.vscode.config.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.logger.Log;

class CommandHandlerListUtilsTest {

    /**
     * Mixes a nested list, a Double, a null and a string with a newline, so that each branch is
     * covered.
     */
    private final List<Object> nested = Arrays.asList("a", Arrays.asList("b", 4.0, null, "c"), "d\ne");

    @Test
    void collectStringsFlattensDepthFirstAndDropsNonStrings() {
        // Nested lists are expanded in place, while the Double and the null are left out.
        assertEquals(Arrays.asList("a", "b", "c", "d\ne"), CommandHandlerListUtils.collectStrings(nested));
    }

    @Test
    void stringifyIndentsNestedListsAndEscapesNewlines() {
        String text = CommandHandlerListUtils.stringify(new ArrayList<>(nested));
        // Each level indents two more spaces, lists print their class and size, and a newline
        // inside a string prints as backslash n.
        assertEquals("list java.util.ArrayList with 3 elements:\n"
                + "  java.lang.String a\n"
                + "  list java.util.Arrays$ArrayList with 4 elements:\n"
                + "    java.lang.String b\n"
                + "    java.lang.Double 4.0\n"
                + "    null null\n"
                + "    java.lang.String c\n"
                + "  java.lang.String d\\ne\n", text);
        assertEquals("null", CommandHandlerListUtils.stringify(null));
    }

    @Test
    void subcommandMustBePresentAndAString() {
        Log log = Log.getInstance(CommandHandlerListUtilsTest.class);
        // An empty list and a first element that is not a String fail with different messages; a
        // String first element passes.
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> CommandHandlerListUtils.verifySubcommandIsPresent(Collections.emptyList(), log));
        assertEquals("subCommand is missing", missing.getMessage());
        RuntimeException notString = assertThrows(RuntimeException.class,
                () -> CommandHandlerListUtils.verifySubcommandIsPresent(Arrays.asList(1.0, "x"), log));
        assertEquals("subCommand is not a String", notString.getMessage());
        CommandHandlerListUtils.verifySubcommandIsPresent(Arrays.asList("getRebelBase"), log);
    }
}
