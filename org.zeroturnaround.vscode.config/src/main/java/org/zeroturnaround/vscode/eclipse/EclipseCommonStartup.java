/*
 * Adapts the shared startup sequence to this language-server environment by supplying hooks that
 * the base class calls: the client adapter setup, the IDE instance, the latest-version provider
 * and the notification renderer. The renderer is built once in the constructor from the client
 * notification channel, and the same object is returned on every request.
 */
package org.zeroturnaround.vscode.eclipse;

import com.talnolio.jrebel.ide.common.IdeInstance;

import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersionProvider;
import org.zeroturnaround.jrebel.ide.common.CommonStartup;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.vscode.config.notifications.IClientNotifications;
import org.zeroturnaround.vscode.config.notifications.VSCodeRenderer;
import org.zeroturnaround.vscode.config.update.VSCodeExtensionLatestVersionProvider;
import org.zeroturnaround.vscode.eclipse.jrebel.EclipseJRebelClientAdapter;

public class EclipseCommonStartup extends CommonStartup {
  private final UserNotificationRenderer userNotificationRenderer;

  public EclipseCommonStartup(IClientNotifications clientNotifications) {
    // Wrapping the notification channel here lets user notifications raised by the shared code
    // reach the connected client.
    this.userNotificationRenderer = new VSCodeRenderer(clientNotifications);
  }

  @Override
  protected void initJRebelClientAdapter() {
    EclipseJRebelClientAdapter.init();
  }

  @Override
  protected IdeInstance createAndGetIdeInstance() {
    return new EclipseIdeInstance();
  }

  @Override
  protected PluginLatestVersionProvider getPluginLatestVersionProvider() {
    return new VSCodeExtensionLatestVersionProvider();
  }

  @Override
  protected UserNotificationRenderer getUserNotificationRenderer() {
    return userNotificationRenderer;
  }

  @Override
  protected void showMetricsConsentDialog(MetricsConsent.DialogResultCallback callback) {
    // intentionally does nothing: no consent dialog is shown at startup
  }

}
