// Stand-in for the maker's ide-common library (remoting): a module's remoting configuration.
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;

import java.util.List;

/**
 * The module id from rebel-remote.xml and the dirs (with their remote paths) from rebel.xml.
 */
public class Configuration {

    private final String moduleId;
    private final List<Dir> dirs;

    public Configuration(String moduleId, List<Dir> dirs) {
        this.moduleId = moduleId;
        this.dirs = dirs;
    }

    public String getModuleId() {
        return moduleId;
    }

    public List<Dir> getDirs() {
        return dirs;
    }
}
