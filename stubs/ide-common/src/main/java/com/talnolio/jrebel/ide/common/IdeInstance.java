// Stand-in for the maker's ide-common library: the running IDE, its global storage and its modules.
package com.talnolio.jrebel.ide.common;

import java.util.List;

public abstract class IdeInstance {
    private static final String KEY_AUTOCONVERT_DISABLED = "rebel.xml.external.autoconvert.disabled";
    private static volatile IdeInstance instance;

    private final IdeStorage storage;

    /** The last instance created becomes the one getInstance returns. */
    protected IdeInstance(IdeStorage storage) {
        this.storage = storage;
        instance = this;
    }

    public static IdeInstance getInstance() {
        if (instance == null) {
            throw new IllegalStateException("No IdeInstance created yet");
        }
        return instance;
    }

    public IdeStorage storage() {
        return storage;
    }

    public abstract List<IdeModule> getModules();

    public boolean isExternalAutoconvertDisabled() {
        return Boolean.parseBoolean(storage.getString(KEY_AUTOCONVERT_DISABLED));
    }

    public void setExternalAutoconvertDisabled(boolean disabled) {
        storage.setString(KEY_AUTOCONVERT_DISABLED, Boolean.toString(disabled));
    }
}
