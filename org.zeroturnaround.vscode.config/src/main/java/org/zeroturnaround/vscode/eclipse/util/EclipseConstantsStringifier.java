/*
 * Turns IncrementalProjectBuilder build-kind int constants into their constant names for readable
 * output.
 */
package org.zeroturnaround.vscode.eclipse.util;

import org.eclipse.core.resources.IncrementalProjectBuilder;

/**
 * Provides stringification methods for int-wrapped static Eclipse constants
 */
public final class EclipseConstantsStringifier {

    public static String getIncrementalProjectBuilderKind(int kind) {
        switch (kind) {
            case IncrementalProjectBuilder.AUTO_BUILD:
                return "AUTO_BUILD";
            case IncrementalProjectBuilder.FULL_BUILD:
                return "FULL_BUILD";
            case IncrementalProjectBuilder.CLEAN_BUILD:
                return "CLEAN_BUILD";
            case IncrementalProjectBuilder.INCREMENTAL_BUILD:
                return "INCREMENTAL_BUILD";
            // Values outside the four known kinds give "Unmapped " followed by the number, e.g.
            // "Unmapped 42", instead of failing.
            default:
                return "Unmapped " + kind;
        }
    }
}
