/*
 * A console log line whose level and message are fixed at construction; the stack trace may be set
 * afterwards.
 */
package org.zeroturnaround.vscode.config.dto;

/**
 * Contains a console log message.
 */
public class ConsoleLogMessageData {

    public final String level;
    public final String message;
    public String exceptionStackTrace;

    public ConsoleLogMessageData(String level, String message) {
        this.level = level;
        this.message = message;
    }

}
