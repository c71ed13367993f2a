// Stand-in for the maker's ide-common library: the action behind a link in a notification.
package org.zeroturnaround.jrebel.ide.common.notifications.feature;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class NotificationLinkListener {
    private static final AtomicInteger counter = new AtomicInteger();
    private final String id = "jrebel-link-" + counter.incrementAndGet();

    /** The href of this listener's link; the client sends it back when the link is clicked. */
    public String getId() {
        return id;
    }

    public abstract void onClick();
}
