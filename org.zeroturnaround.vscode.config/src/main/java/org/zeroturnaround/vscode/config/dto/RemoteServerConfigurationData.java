/*
 * Immutable view of one remote server configuration, built either from a RemoteServerConfiguration
 * or from a string-keyed map of boxed values. Both paths end with the URL held as a string and the
 * same nine fields filled.
 */
package org.zeroturnaround.vscode.config.dto;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.util.Map;

public class RemoteServerConfigurationData {

  /**
   * The id is boxed so it can be null when the map has no id entry.
   */
  public final Integer id;

  public final String name;

  /**
   * The sync flag is boxed and may be null when it comes from a map without that key.
   */
  public final Boolean syncEnabled;

  public final String url;

  public final boolean useServerAuthentication;

  public final String serverAuthenticationPassword;

  public final boolean useHttpBasicAuthentication;

  public final String httpBasicAuthenticationUser;

  public final String httpBasicAuthenticationPassword;

  public RemoteServerConfigurationData(RemoteServerConfiguration conf) {
    this.id = conf.getId();
    this.name = conf.getName();
    this.syncEnabled = conf.isSyncEnabled();
    // The URL object is turned into its string form, and a null URL stays null.
    this.url = conf.getUrl() != null ? conf.getUrl().toString() : null;
    this.useServerAuthentication = conf.isUseServerAuthentication();
    this.serverAuthenticationPassword = conf.getServerAuthenticationPassword();
    this.useHttpBasicAuthentication = conf.isUseHttpBasicAuthentication();
    this.httpBasicAuthenticationUser = conf.getHttpBasicAuthenticationUser();
    this.httpBasicAuthenticationPassword = conf.getHttpBasicAuthenticationPassword();
  }

  public RemoteServerConfigurationData(Map<String, Object> values) {
    // Any Number is accepted, so 7.0 from a parsed double becomes 7, and an absent id gives null.
    Number id = (Number) values.get("id");
    this.id = (id != null ? id.intValue() : null);
    this.name = (String) values.get("name");
    this.syncEnabled = (Boolean) values.get("syncEnabled");
    this.url = (String) values.get("url");
    // Unlike syncEnabled, both authentication flags are required: a missing key throws
    // NullPointerException on unboxing.
    this.useServerAuthentication = (boolean) values.get("useServerAuthentication");
    this.serverAuthenticationPassword = (String) values.get("serverAuthenticationPassword");
    this.useHttpBasicAuthentication = (boolean) values.get("useHttpBasicAuthentication");
    this.httpBasicAuthenticationUser = (String) values.get("httpBasicAuthenticationUser");
    this.httpBasicAuthenticationPassword = (String) values.get("httpBasicAuthenticationPassword");
  }

}
