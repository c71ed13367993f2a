// Stand-in for the maker's ide-common library (remoting): remoting settings kept in the IDE storage.
package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.ide.common.IdeInstance;

public class RemoteIdeStorageHelper {

    private static final String KEY_SYNC_ON_BUILD = "remoting.syncOnBuild";

    /**
     * Off until set.
     */
    public static boolean isSyncOnBuild() {
        return Boolean.parseBoolean(IdeInstance.getInstance().storage().getString(KEY_SYNC_ON_BUILD));
    }

    public static void setSyncOnBuild(boolean enabled) {
        IdeInstance.getInstance().storage().setString(KEY_SYNC_ON_BUILD, String.valueOf(enabled));
    }
}
