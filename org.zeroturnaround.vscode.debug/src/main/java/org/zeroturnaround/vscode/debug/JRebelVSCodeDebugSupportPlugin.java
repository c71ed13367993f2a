/*
 * OSGi plugin activator that, on bundle start, records itself as the shared instance and captures
 * the bundle's symbolic name as PLUGIN_ID. It then runs the debugger wrapping and registers the VS
 * Code event filter with VSCodeDebugIntegrationProvider.
 */
package org.zeroturnaround.vscode.debug;

import com.talnolio.jdi.util.VSCodeDebugIntegrationProvider;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelVSCodeDebugSupportPlugin extends Plugin {

  private static final Log log = Log.getInstance(JRebelVSCodeDebugSupportPlugin.class);

  /**
   * Stays null until start() runs, so log lines written before then show "null".
   */
  public static String PLUGIN_ID;
  private static JRebelVSCodeDebugSupportPlugin plugin;

  public JRebelVSCodeDebugSupportPlugin() {
  }

  public static JRebelVSCodeDebugSupportPlugin getDefault() {
    return plugin;
  }

  @Override
  public void start(BundleContext bundleContext) throws Exception {
    plugin = this;

    PLUGIN_ID = bundleContext.getBundle().getSymbolicName();
    log.info("Starting " + PLUGIN_ID + " " + bundleContext.getBundle().getVersion());

    // The provider registration below still happens if debugger setup throws, because the failure
    // is caught here.
    try {
      DebuggerIntegration.start();
    } catch (Throwable t) {
      log.error("Failed to start DebuggerIntegration", t);
    }

    VSCodeDebugIntegrationProvider.set(new VSCodeDebugIntegrationImpl());

    log.info("Started " + PLUGIN_ID);
  }

  @Override
  public void stop(BundleContext bundleContext) throws Exception {
    // Only logs; neither the wrapped manager nor the registered provider is undone.
    log.info("Stopping " + PLUGIN_ID);
  }

}
