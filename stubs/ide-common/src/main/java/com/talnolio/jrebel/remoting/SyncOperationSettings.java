// Stand-in for the maker's ide-common library (remoting): options of one sync.
package com.talnolio.jrebel.remoting;

public class SyncOperationSettings {

    private final boolean deleteFiles;

    public SyncOperationSettings(boolean deleteFiles) {
        this.deleteFiles = deleteFiles;
    }

    /**
     * Whether files gone from the module are deleted on the server.
     */
    public boolean isDeleteFiles() {
        return deleteFiles;
    }
}
