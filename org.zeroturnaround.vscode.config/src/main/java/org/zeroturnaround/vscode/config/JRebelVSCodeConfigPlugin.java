/*
 * Acts as the OSGi activator for the VS Code backend. Start records the running instance in a
 * static field and resolves the bundle directory. It then forwards platform log events into the
 * product log, routes console output to the VS Code client, and runs the shared startup and the
 * setup guide, in that order. Each plugin instance creates one notifications object, which the
 * shared startup receives and which callers reach later through getDefault. Stop undoes the setup
 * guide and the log listener and clears the static instance.
 */
package org.zeroturnaround.vscode.config;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.config.notifications.ClientNotifications;
import org.zeroturnaround.vscode.config.notifications.IClientNotifications;
import org.zeroturnaround.vscode.config.notifications.VSCodeConsoleLogClient;
import org.zeroturnaround.vscode.config.setupguide.VSCodeSetupGuide;
import org.zeroturnaround.vscode.eclipse.EclipseCommonStartup;

public class JRebelVSCodeConfigPlugin extends Plugin {

    public static final String PLUGIN_ID = "org.zeroturnaround.vscode.config";

    private static final Log log;

    private PlatformLogListener platformListener = new PlatformLogListener();

    // logging must be initialized before the logger instance is obtained
    static {
        RebelLog.init();
        log = Log.getInstance(JRebelVSCodeConfigPlugin.class);
    }

    /**
     * This is null before start and after stop, and RebelLog checks for that before logging.
     */
    private static JRebelVSCodeConfigPlugin plugin;

    private File bundleLocation;

    private final IClientNotifications clientNotifications;

    public JRebelVSCodeConfigPlugin() {
        clientNotifications = new ClientNotifications();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        log.info("Starting " + PLUGIN_ID + " " + context.getBundle().getVersion());
        // The instance is published first, so anything called later in start can already reach the
        // plugin through getDefault.
        plugin = this;

        try {
            URL bundleURL = context.getBundle().getEntry("/");
            // The bundle's root entry is turned into a file URL so that its path can back a File.
            bundleLocation = new File(FileLocator.toFileURL(bundleURL).getPath());
        } catch (Exception e) {
            log.error("bundleLocation resolution failed", e);
            // Rethrowing aborts start, so the log listener, console, common startup and setup
            // guide steps below do not run.
            throw e;
        }

        Platform.addLogListener(platformListener);

        ConsoleLog.setConsole(new VSCodeConsoleLogClient());

        log.debug("Common start");

        // The startup and any later caller of getClientNotifications work with the same
        // notifications instance.
        EclipseCommonStartup commonStartup = new EclipseCommonStartup(clientNotifications);
        commonStartup.start();

        log.debug("Common start done");

        VSCodeSetupGuide.init();

    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        log.info("Stopping " + PLUGIN_ID);
        VSCodeSetupGuide.uninit();
        Platform.removeLogListener(platformListener);
        plugin = null;
    }

    public static JRebelVSCodeConfigPlugin getDefault() {
        return plugin;
    }

    public File getBundleLocation() {
        return bundleLocation;
    }

    public IClientNotifications getClientNotifications() {
        return clientNotifications;
    }

}
