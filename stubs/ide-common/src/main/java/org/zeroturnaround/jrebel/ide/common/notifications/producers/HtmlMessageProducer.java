// Stand-in for the maker's ide-common library: a notification with a title and an HTML body.
package org.zeroturnaround.jrebel.ide.common.notifications.producers;

import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;

public class HtmlMessageProducer implements MessageProducer {
    private final String title;
    private final String body;
    private final List<NotificationLinkListener> linkListeners;

    /** Links in the body whose href is a listener's id run that listener when clicked. */
    public HtmlMessageProducer(String title, String body, NotificationLinkListener... linkListeners) {
        this.title = title;
        this.body = body;
        this.linkListeners = Arrays.asList(linkListeners);
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public List<NotificationLinkListener> getLinkListeners() {
        return linkListeners;
    }

    @Override
    public String getMessage(boolean withTitle) {
        return withTitle ? title + ": " + body : body;
    }
}
