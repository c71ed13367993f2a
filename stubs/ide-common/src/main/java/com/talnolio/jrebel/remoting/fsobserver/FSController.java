// Stand-in for the maker's ide-common library (remoting): which files hold the remoting configuration.
package com.talnolio.jrebel.remoting.fsobserver;

public class FSController {

    public static boolean isConfigurationFile(String fileName) {
        return "rebel.xml".equals(fileName) || "rebel-remote.xml".equals(fileName);
    }
}
