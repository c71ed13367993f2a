// Stand-in for the maker's ide-common library: reads an agent message sent as string pairs.
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Map;

/**
 * Keys: "message" (required, HTML text), "title" (default "Agent"), "level" (a {@link Level} name,
 * any case, default INFO).
 */
class NotificationMessageParser {

    static NotificationMessage toIdeMessage(Map<String, String> params) {
        String message = params.get("message");
        if (message == null || message.isEmpty()) {
            throw new IllegalArgumentException("Notification message has no \"message\": " + params);
        }
        String level = params.get("level");
        String title = params.get("title");
        return new NotificationMessage(level == null ? Level.INFO : Level.valueOf(level.toUpperCase()),
            title == null ? "Agent" : title, message);
    }
}
