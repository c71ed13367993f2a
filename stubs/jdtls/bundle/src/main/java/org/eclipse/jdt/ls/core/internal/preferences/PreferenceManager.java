// Stand-in for the Java language server's preference manager (org.eclipse.jdt.ls.core).
package org.eclipse.jdt.ls.core.internal.preferences;

public class PreferenceManager {
    private final Preferences preferences = new Preferences();

    public Preferences getPreferences() {
        return preferences;
    }
}
