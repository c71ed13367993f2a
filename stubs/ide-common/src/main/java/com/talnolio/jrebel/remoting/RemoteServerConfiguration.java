// Stand-in for the maker's ide-common library (remoting): one remote server the IDE syncs to.
package com.talnolio.jrebel.remoting;

import java.net.URI;

public class RemoteServerConfiguration {

    private Integer id;
    private String name;
    private URI url;
    private Boolean syncEnabled = Boolean.FALSE;
    private boolean useServerAuthentication;
    private String serverAuthenticationPassword;
    private boolean useHttpBasicAuthentication;
    private String httpBasicAuthenticationUser;
    private String httpBasicAuthenticationPassword;

    /**
     * An absolute http(s) URL with a host, else null.
     */
    public static URI parseUrl(String url) {
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            if (uri.getHost() == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                return null;
            }
            return uri;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isLocalhostUrl(String url) {
        URI uri = parseUrl(url == null ? "" : url);
        String host = uri == null ? "" : uri.getHost().toLowerCase();
        return host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]") || host.equals("0.0.0.0");
    }

    public Integer getId() {
        return id;
    }

    void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public URI getUrl() {
        return url;
    }

    public void setUrl(URI url) {
        this.url = url;
    }

    public Boolean isSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public boolean isUseServerAuthentication() {
        return useServerAuthentication;
    }

    public void setUseServerAuthentication(boolean useServerAuthentication) {
        this.useServerAuthentication = useServerAuthentication;
    }

    public String getServerAuthenticationPassword() {
        return serverAuthenticationPassword;
    }

    public void setServerAuthenticationPassword(String serverAuthenticationPassword) {
        this.serverAuthenticationPassword = serverAuthenticationPassword;
    }

    public boolean isUseHttpBasicAuthentication() {
        return useHttpBasicAuthentication;
    }

    public void setUseHttpBasicAuthentication(boolean useHttpBasicAuthentication) {
        this.useHttpBasicAuthentication = useHttpBasicAuthentication;
    }

    public String getHttpBasicAuthenticationUser() {
        return httpBasicAuthenticationUser;
    }

    public void setHttpBasicAuthenticationUser(String httpBasicAuthenticationUser) {
        this.httpBasicAuthenticationUser = httpBasicAuthenticationUser;
    }

    public String getHttpBasicAuthenticationPassword() {
        return httpBasicAuthenticationPassword;
    }

    public void setHttpBasicAuthenticationPassword(String httpBasicAuthenticationPassword) {
        this.httpBasicAuthenticationPassword = httpBasicAuthenticationPassword;
    }

    @Override
    public String toString() {
        return (name == null || name.isEmpty() ? "" : name + " ") + "(" + url + ")";
    }
}
