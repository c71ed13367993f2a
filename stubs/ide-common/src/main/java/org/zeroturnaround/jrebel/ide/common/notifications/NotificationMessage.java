// Stand-in for the maker's ide-common library: a message the agent asks the IDE to show.
package org.zeroturnaround.jrebel.ide.common.notifications;

public class NotificationMessage {
    private final Level level;
    private final String title;
    private final String message;

    public NotificationMessage(Level level, String title, String message) {
        this.level = level;
        this.title = title;
        this.message = message;
    }

    public Level getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
