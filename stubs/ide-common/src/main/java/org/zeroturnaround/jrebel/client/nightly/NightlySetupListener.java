// Stand-in for the maker's ide-common library: follows a nightly agent download.
package org.zeroturnaround.jrebel.client.nightly;

import java.io.File;

public abstract class NightlySetupListener {

    public abstract void onStateChange(NightlyDownloadState state);

    public abstract void onAgentReady(File agent);

    public abstract boolean isCancelled();
}
