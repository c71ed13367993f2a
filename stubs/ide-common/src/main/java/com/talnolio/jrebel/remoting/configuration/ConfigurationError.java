// Stand-in for the maker's ide-common library (remoting): a broken rebel.xml or rebel-remote.xml.
package com.talnolio.jrebel.remoting.configuration;

public class ConfigurationError extends Exception {

    public ConfigurationError(String message) {
        super(message);
    }
}
