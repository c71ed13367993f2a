// Stand-in for the maker's ide-common library: reads one line of a startup-guide data file.
package org.zeroturnaround.jrebel.ide.common.pluto;

/**
 * Line forms: "# name", "## name", "### name" (the selector headings LEVEL1-3; "a | b" gives a record
 * several names), "#### text" (a numbered step, LEVEL4), "$ command" (CODE), anything else (TEXT).
 */
public class StepParser {

    public enum Type {
        LEVEL1, LEVEL2, LEVEL3, LEVEL4, TEXT, CODE
    }

    public static class Result {
        private final Type type;
        private final String text;

        public Result(Type type, String text) {
            this.type = type;
            this.text = text;
        }

        public Type getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        /** 1-4 for headings, 0 otherwise. */
        int level() {
            return type.ordinal() < 4 ? type.ordinal() + 1 : 0;
        }
    }

    public static Result parse(String line) {
        int hashes = 0;
        while (hashes < line.length() && line.charAt(hashes) == '#') {
            hashes++;
        }
        if (hashes >= 1 && hashes <= 4 && line.length() > hashes && line.charAt(hashes) == ' ') {
            return new Result(Type.values()[hashes - 1], line.substring(hashes + 1).trim());
        }
        if (line.startsWith("$ ")) {
            return new Result(Type.CODE, line.substring(2));
        }
        return new Result(Type.TEXT, line);
    }
}
