// Stand-in for the maker's ide-common library: one notification shown to the user.
package org.zeroturnaround.jrebel.ide.common.notifications;

public class Notification {
    private final Level level;
    private final MessageProducer messageProducer;

    public Notification(Level level, MessageProducer messageProducer) {
        this.level = level;
        this.messageProducer = messageProducer;
    }

    public Level getLevel() {
        return level;
    }

    public MessageProducer getMessageProducer() {
        return messageProducer;
    }

    public Object getMessage(boolean withTitle) {
        return messageProducer.getMessage(withTitle);
    }

    @Override
    public String toString() {
        return level + ": " + messageProducer.getMessage(true);
    }
}
