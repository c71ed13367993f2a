// Stand-in for the maker's ide-common library: the content of a user notification.
package org.zeroturnaround.jrebel.ide.common.notifications;

public interface MessageProducer {

    /** The message text, with the title in front when withTitle is set. */
    String getMessage(boolean withTitle);
}
