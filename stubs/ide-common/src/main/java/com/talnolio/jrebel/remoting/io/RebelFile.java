// Stand-in for the maker's ide-common library (remoting): a file to sync with its remote path.
package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.configuration.Dir;

public class RebelFile {

    private final Source source;
    private final String remotePath;
    private final Dir dir;

    public RebelFile(Source source, String remotePath, Dir dir) {
        this.source = source;
        this.remotePath = remotePath;
        this.dir = dir;
    }

    public Source getSource() {
        return source;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public Dir getDir() {
        return dir;
    }
}
