/*
 * Installs itself as the shared static client adapter, so the client library gets this class's
 * settings, setup-guide state and save behaviour. Callers must run init before the library reads
 * the adapter.
 */
package org.zeroturnaround.vscode.eclipse.jrebel;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.vscode.config.setupguide.VSCodeSetupGuide;

@SuppressWarnings("deprecation")
public class EclipseJRebelClientAdapter extends JRebelClientAdapter {

  public static void init() {
    // Replaces any adapter that was installed before.
    JRebelClientAdapter.instance = new EclipseJRebelClientAdapter();
  }

  public void asyncSaveConfiguration(JRebelConfiguration configuration) {
    // Despite the async name, the configuration is saved on the calling thread before this method
    // returns.
    configuration.save();
  }

  public boolean isSetupGuideOpened() {
    return VSCodeSetupGuide.isGuideOpenedOrScheduled();
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    return EclipseJRebelClientSettings.getInstance();
  }
}
