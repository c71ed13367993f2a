/*
 * Static entry points that fan out over the fixed array of registered contributors. They answer
 * whether any contributor handles default classpath entries, and merge each contributor's
 * classpath or web entries into one new list in array order.
 */
package org.zeroturnaround.vscode.eclipse.actions.extension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.zeroturnaround.vscode.eclipse.actions.RebelXmlContributors;

public class RebelXmlContributionProcessor {

    /**
     * Arrays.asList gives a fixed-size list view over the shared array, so callers cannot add or
     * remove contributors through it.
     */
    public static List<IRebelXmlContributor> getRebelXmlContributors() {
      return Arrays.asList(RebelXmlContributors.contributors);
    }

    /**
     * Stops at the first contributor that answers true; with no contributors, or none answering
     * true, the result is false.
     */
    public static boolean isDefaultClasspathEntriesHandledByContributor(IProject project) {
        for (IRebelXmlContributor contributor : getRebelXmlContributors()) {
            if(contributor.isHandlingDefaultClassPathEntries(project)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Entries are concatenated in contributor order with no de-duplication, so two contributors
     * returning the same path yield two entries; the returned ArrayList is new on each call.
     */
    public static List<RebelClasspathEntry> processClasspathEntries(IProject project) {
        List<RebelClasspathEntry> cpEntries = new ArrayList<>();
        for (IRebelXmlContributor contributor : getRebelXmlContributors()) {
            cpEntries.addAll(contributor.getClasspathEntries(project));
        }
        return cpEntries;
    }

    public static List<RebelWebEntry> processWebEntries(IProject project) {
        List<RebelWebEntry> webEntries = new ArrayList<>();
        for (IRebelXmlContributor contributor : getRebelXmlContributors()) {
            webEntries.addAll(contributor.getWebPathEntries(project));
        }
        return webEntries;
    }
}
