// Stand-in for the maker's ide-common library: log levels, most detailed first.
package org.zeroturnaround.jrebel.client.config;

import java.util.Arrays;
import java.util.List;

public enum LogLevel {
    TRACE("trace"), DEBUG("debug"), INFO("info"), WARN("warn"), ERROR("error"), OFF("off");

    public final String propertyValue;

    LogLevel(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    /** Case-insensitive; an unknown or null value throws IllegalArgumentException. */
    public static LogLevel fromPropertyValue(String value) {
        for (LogLevel l : values()) {
            if (l.propertyValue.equalsIgnoreCase(value == null ? "" : value.trim())) {
                return l;
            }
        }
        throw new IllegalArgumentException("Unknown log level: " + value);
    }

    /** The order shown to the user: from least to most output. */
    public static List<LogLevel> getPreferredOrder() {
        return Arrays.asList(OFF, ERROR, WARN, INFO, DEBUG, TRACE);
    }

    public boolean allows(LogLevel messageLevel) {
        return this != OFF && messageLevel.ordinal() >= ordinal();
    }
}
