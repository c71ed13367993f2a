// Stand-in for the maker's ide-common library: severity of a user notification.
package org.zeroturnaround.jrebel.ide.common.notifications;

public enum Level {
    INFO, WARNING, ERROR
}
