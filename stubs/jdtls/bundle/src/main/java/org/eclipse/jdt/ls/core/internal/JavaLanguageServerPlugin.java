// Stand-in for the Java language server's bundle activator (org.eclipse.jdt.ls.core).
package org.eclipse.jdt.ls.core.internal;

import org.eclipse.jdt.ls.core.internal.preferences.PreferenceManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class JavaLanguageServerPlugin implements BundleActivator {
    private static JavaLanguageServerPlugin instance;
    private static final PreferenceManager preferenceManager = new PreferenceManager();
    private static JavaClientConnection clientConnection;

    @Override
    public void start(BundleContext context) {
        // Only records the instance, while the language server's activator also creates its
        // preference and project managers.
        instance = this;
    }

    @Override
    public void stop(BundleContext context) {
        instance = null;
    }

    public static JavaLanguageServerPlugin getInstance() {
        return instance;
    }

    public JavaClientConnection getClientConnection() {
        return clientConnection;
    }

    static void setClientConnection(JavaClientConnection connection) {
        clientConnection = connection;
    }

    public static PreferenceManager getPreferencesManager() {
        return preferenceManager;
    }
}
