// Stand-in for the maker's ide-common library (remoting): an IDE module that syncs to remote servers.
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.configuration.Dir;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public abstract class BaseRemoteModule {

    private final IdeRemoting remoting;
    private IdeModule ideModule;

    protected BaseRemoteModule(IdeRemoting remoting, IdeModule ideModule) {
        this.remoting = remoting;
        this.ideModule = ideModule;
    }

    public IdeModule getIdeModule() {
        return ideModule;
    }

    protected void overrideIdeModule(IdeModule ideModule) {
        this.ideModule = ideModule;
    }

    public List<RemoteServerConfiguration> getRemoteServersForSync() {
        return remoting.getConfigurations().getRemoteServersForModule(ideModule);
    }

    public abstract String getName();

    /**
     * The module id and dirs from rebel.xml and rebel-remote.xml; null when they are broken.
     */
    public abstract Configuration getConf();

    public abstract FileNavigator getFileProvider(Dir dir);

    /**
     * Remote path to content hash of the files last uploaded to the server at url.
     */
    public abstract Map<String, String> getHashCache(URI url);

    public abstract Map<String, String> getAdditionalHeaders();

    public abstract boolean getDeleteFilesOnSync();

    public abstract void setDeleteFilesOnSync(boolean delete);
}
