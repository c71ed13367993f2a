// Stand-in for the maker's ide-common library: string key-value storage supplied by the IDE.
package com.talnolio.jrebel.ide.common;

public abstract class IdeStorage {
    /** The stored value, or null. */
    public abstract String getString(String key);

    /** Stores the value; null removes the key. */
    public abstract void setString(String key, String value);
}
