// Stand-in for the maker's rebel base preferences store.
package org.zeroturnaround.javarebel.preferences;

public interface Preferences {
    /** Stores every value of the transaction together. */
    void run(PreferencesTransaction transaction);
}
