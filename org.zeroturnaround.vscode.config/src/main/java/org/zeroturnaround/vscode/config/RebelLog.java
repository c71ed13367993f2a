/*
 * Sets up product logging for the VS Code product when the class loads, and forwards errors and
 * warnings to the Eclipse plugin log.
 */
package org.zeroturnaround.vscode.config;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.zeroturnaround.jrebel.client.logger.Log;

public final class RebelLog {

    static {
        initLogging();
    }

    /**
     * The body is empty: calling it only forces class initialisation, which runs initLogging once
     * through the static block.
     */
    public static void init() {
    }

    private static void initLogging() {
        Log.init(Log.Product.VSCODE);
    }

    public static void eclipseError(String message, Throwable t) {
        Plugin plugin = JRebelVSCodeConfigPlugin.getDefault();
        // Before start or after stop there is no plugin, so the message is dropped.
        if (plugin != null) {
            plugin.getLog().log(new Status(IStatus.ERROR, JRebelVSCodeConfigPlugin.PLUGIN_ID, message, t));
        }
    }

    public static void eclipseWarn(String message, Throwable t) {
        Plugin plugin = JRebelVSCodeConfigPlugin.getDefault();
        if (plugin != null) {
            plugin.getLog().log(new Status(IStatus.WARNING, JRebelVSCodeConfigPlugin.PLUGIN_ID, message, t));
        }
    }

}
