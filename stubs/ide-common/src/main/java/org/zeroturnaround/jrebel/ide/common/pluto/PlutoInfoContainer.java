// Stand-in for the maker's ide-common library: the tree of startup-guide records read from a data file.
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Each heading opens a record under the last record of a lower level; TEXT and CODE lines are items
 * of the last record. Blank lines and lines starting with "//" are skipped.
 */
public class PlutoInfoContainer {

    public static class Record {
        final int level;
        final List<String> names;
        private final StepParser.Result parsed;
        private final List<StepParser.Result> items = new ArrayList<>();
        private final List<Record> records = new ArrayList<>();

        Record(int level, List<String> names, StepParser.Result parsed) {
            this.level = level;
            this.names = names;
            this.parsed = parsed;
        }

        /** The step heading (LEVEL4 records); null for the root and the selector records. */
        public StepParser.Result getParsed() {
            return parsed;
        }

        public List<StepParser.Result> getItems() {
            return items;
        }

        public List<Record> getRecords() {
            return records;
        }
    }

    private final Record root = new Record(0, List.of(), null);

    public PlutoInfoContainer(String text) {
        Deque<Record> open = new ArrayDeque<>();
        open.push(root);
        for (String line : text.split("\r?\n")) {
            if (line.isBlank() || line.startsWith("//")) {
                continue;
            }
            StepParser.Result r = StepParser.parse(line.stripTrailing());
            int level = r.level();
            if (level == 0) {
                open.peek().items.add(r);
                continue;
            }
            while (open.peek().level >= level) {
                open.pop();
            }
            Record rec = level == 4
                ? new Record(level, List.of(r.getText()), r)
                : new Record(level, Arrays.asList(r.getText().split("\\s*\\|\\s*")), null);
            open.peek().records.add(rec);
            open.push(rec);
        }
    }

    public Record getRoot() {
        return root;
    }

    /** Follows the names down from the root; null when a name is not found. */
    public Record findForPath(String... path) {
        Record current = root;
        for (String name : path) {
            current = current.records.stream().filter(r -> r.names.contains(name)).findFirst().orElse(null);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /** The names of the records depth levels below record, each once, in file order. */
    public List<String> extractUniqueNames(Record record, int depth) {
        Set<String> names = new LinkedHashSet<>();
        collect(record, depth, names);
        return new ArrayList<>(names);
    }

    private static void collect(Record record, int depth, Set<String> names) {
        for (Record r : record.records) {
            if (depth == 1) {
                names.addAll(r.names);
            } else {
                collect(r, depth - 1, names);
            }
        }
    }
}
