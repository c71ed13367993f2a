/*
 * Turns form data from the remote server settings UI into a RemoteServerConfiguration, or returns
 * null and leaves the reason in getErrorMessage. Both public getters take the same validation
 * path. First the URL must parse and any enabled security option must have its fields filled.
 * Then, for getResult only, the client is asked to confirm a localhost URL and the URL is checked
 * for uniqueness against all instance servers. errorMessage is reset at the start of each call, so
 * it describes only the latest attempt.
 */
package org.zeroturnaround.vscode.config.remoting;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.util.ServerConfigurationValidator;

import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.vscode.config.dto.RemoteServerConfigurationData;

public class RemoteServerSettingsHelper {
	
    private final RemoteServerConfiguration server;
    private final RemoteServerConfigurationData serverData;
    /**
     * Empty after a successful build and holds the last failure reason otherwise; it is null until
     * the first getter call.
     */
    private String errorMessage;

    public RemoteServerSettingsHelper(RemoteServerConfiguration server, RemoteServerConfigurationData data) {
		this.server = server;
		this.serverData = data;
	}
    
    /**
     * Always builds a new instance and skips the localhost and uniqueness checks, so the stored
     * server is never modified.
     */
    public RemoteServerConfiguration getWorkingServerCopy() {
    	return getServerFromInput(true);
    }
    
    /**
     * When editing, the stored server object itself is updated in place and returned.
     */
    public RemoteServerConfiguration getResult() {
    	return getServerFromInput(false);
    }

    private RemoteServerConfiguration getServerFromInput(boolean newCopy) {
    	setErrorMessage("");
    	if (!validateFormContent()) {
    		return null;
    	}
        if (!newCopy && (!verifyUsingLocalhost() || !verifyUniqueUrl())) {
        	return null;
        }
    	// The existing server is reused only for getResult on an edit. For example, newCopy=false
    	// with server set gives server, while every other combination gives a new instance.
    	RemoteServerConfiguration saveServer = (!(newCopy || isNew())) ? server : new RemoteServerConfiguration();
    	saveServer.setName((serverData.name != null) ? serverData.name.trim() : "");
        // The URL is parsed again here because validateFormContent already rejected unparsable
        // input; this mainly yields the URI value and clears the error message.
        URI url = validateServerUrl();
        if (url != null) {
	        saveServer.setUrl(url);
	        saveServer.setUseServerAuthentication(serverData.useServerAuthentication);
	        saveServer.setServerAuthenticationPassword(serverData.serverAuthenticationPassword);
	        saveServer.setUseHttpBasicAuthentication(serverData.useHttpBasicAuthentication);
	        saveServer.setHttpBasicAuthenticationUser(serverData.httpBasicAuthenticationUser);
	        saveServer.setHttpBasicAuthenticationPassword(serverData.httpBasicAuthenticationPassword);
	        return saveServer;
        } else {
        	return null;
        }
    }
    
    private boolean verifyUsingLocalhost() {
    	if (RemoteServerConfiguration.isLocalhostUrl(serverData.url)) {
    		if (isServerUrlChanged()) {
    			// Asks the client to confirm a localhost URL, but only when the URL is new or
    			// differs from the stored one, so re-saving an unchanged localhost server does not
    			// prompt again.
    			boolean continueWithLocalhost = (boolean) JavaLanguageServerPlugin.getInstance().getClientConnection().executeClientCommand("jrebel-vscode.confirmLocalhostUrl");
        		if (!continueWithLocalhost) {
        			return false;
        		}
    		}       			
		}
    	return true;
    }
    
    private boolean verifyUniqueUrl() {
    	if (!isServerUrlChanged()) {
    		return true;
    	}
    	URI url = RemoteServerConfiguration.parseUrl(serverData.url);
    	List<RemoteServerConfiguration> allServers = IdeRemoting.getInstance().getConfigurations().getInstanceServers();
        String warning = ServerConfigurationValidator.validateServerUriUniqueness(url, server, allServers);
        if (warning != null) {
        	setErrorMessage(warning);
        	return false;
        }
        return true;
    }
    
    private boolean isServerUrlChanged() {
    	if (server == null || !serverData.url.equalsIgnoreCase(server.getUrl().toString())) {
    		return true;
		}
    	return false;
    } 

    private void setErrorMessage(String message) {
		errorMessage = message; 
    }
    
    public String getErrorMessage() {
		return errorMessage;
	}
    
    private URI validateServerUrl() {
    	URI url = RemoteServerConfiguration.parseUrl(serverData.url);
    	setErrorMessage((url == null) ? "Malformed URL" : "");
    	return url;
    }
    
    private boolean isNew() {
    	if (server == null) {
    		return true;
		}
    	return false;
    }
    
    private boolean validateFormContent() {
    	// The URL check runs first, and an authentication error overwrites its empty message. HTTP
    	// basic authentication needs both a user and a password.
    	if (validateServerUrl() == null) {
    		return false;
    	}
    	if (serverData.useServerAuthentication) {
			if (StringUtils.isEmpty(serverData.serverAuthenticationPassword)) {
				setErrorMessage("Server security settings are missing!");
				return false;
			}				
		}
		if (serverData.useHttpBasicAuthentication) {
			if (StringUtils.isEmpty(serverData.httpBasicAuthenticationPassword) ||
					StringUtils.isEmpty(serverData.httpBasicAuthenticationUser)) {
				setErrorMessage("Server security settings are missing!");
				return false;
			}
		}
		return true;
    }

}
