/*
 * Reports editor-side settings to the client library. These are version strings taken from the
 * frontend data, a fixed product and IDE identity, no proxy, a fixed agent selection, and
 * workspace project and server counts. All callers share one lazily created instance obtained
 * through getInstance.
 */
package org.zeroturnaround.vscode.eclipse.jrebel;

import com.talnolio.http.ProxyProvider;
import com.talnolio.http.proxy.NoProxyProvider;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.vscode.config.JRebelAgentResolver;
import org.zeroturnaround.vscode.config.dto.FrontendData;
import org.zeroturnaround.vscode.config.dto.ServersData;
import org.zeroturnaround.vscode.config.remoting.VSCodeRemoting;
import org.zeroturnaround.vscode.eclipse.util.EclipseUtil;

public class EclipseJRebelClientSettings extends JRebelClientSettings {

  /**
   * Read once, when the class loads. Starting with -Drebel.ide.vscode.disable-notifications=true
   * turns notifications off whatever the inherited setting says.
   */
  private static final boolean NOTIFICATIONS_DISABLED_VSCODE = Boolean.getBoolean("rebel.ide.vscode.disable-notifications");

  private static JRebelClientSettings instance;

  /**
   * Synchronized so that concurrent first calls still create only one instance.
   */
  public static synchronized JRebelClientSettings getInstance() {
    if (instance == null) {
      instance = new EclipseJRebelClientSettings();
    }
    return instance;
  }

  public String getCoreVersion() {
    return JRebelAgentResolver.getJRebelJarVersion();
  }

  public String getIdePluginVersion() {
    return FrontendData.extensionVersion;
  }

  public @NotNull String getIdeName() {
    return "vscode";
  }

  public String getIdeProduct() {
    return "vscode";
  }

  public String getIdeVersion() {
    return FrontendData.vscodeVersion;
  }

  public String getIdePlatformVersion() {
    // Reports the editor version again as the platform version.
    return getIdeVersion();
  }

  public ProxyProvider getProxyProvider() {
    return new NoProxyProvider();
  }

  @Override
  public @NotNull Product getProduct() {
    return Product.VSCODE;
  }

  @Override
  public boolean isNotificationsEnabled() {
    // Notifications are enabled only when the inherited check allows them and the system property
    // is not true.
    return super.isNotificationsEnabled() && !NOTIFICATIONS_DISABLED_VSCODE;
  }

  public Integer getJavaProjectsCount() {
    return EclipseUtil.getWorkspaceJavaProjectsCount();
  }

  public Integer getJavaServersCount() {
    return ServersData.availableServersCount;
  }

  /**
   * Left empty, so no implementation switch happens; getAgentSelection always reports GRIFFIN.
   */
  protected void switchJRebelClientToGriffinImpl() {
    // no-op
  }

  public JRebelClientSettings.AgentSelection getAgentSelection() {
    return JRebelClientSettings.AgentSelection.GRIFFIN;
  }

  public String getExternalAgentPath() {
    return "";
  }

  public @NotNull SyncOnBuildState isRemoteSyncOnBuild() {
    // Converts the global synchronize-on-build flag into the two-state enum.
    return VSCodeRemoting.getSynchronizeOnBuildGlobal() ? SyncOnBuildState.ENABLED : SyncOnBuildState.DISABLED;
  }
}
