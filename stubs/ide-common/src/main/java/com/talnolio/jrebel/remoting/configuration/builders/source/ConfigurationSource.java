// Stand-in for the maker's ide-common library (remoting): where a configuration file's text comes from.
package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.IOException;

public interface ConfigurationSource {

    String getContent() throws IOException;

    /**
     * Names the source in error messages.
     */
    String getDescription();
}
