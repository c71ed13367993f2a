// Stand-in for the maker's ide-common library: leveled logger writing to the configured log file.
package org.zeroturnaround.jrebel.client.logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;

public class Log {
    public enum Product { VSCODE }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static volatile Product product;
    protected final String name;

    protected Log(String name) {
        this.name = name;
    }

    public static void init(Product p) {
        product = p;
    }

    public static Log getInstance(Class<?> c) {
        return new Log(c.getName());
    }

    public static Log getInstance(String name) {
        return new Log(name);
    }

    public LogLevel getLogLevel() {
        return JRebelConfiguration.getDefault().logLevel().getValueOrDefault();
    }

    public boolean isDebugEnabled() {
        return getLogLevel().allows(LogLevel.DEBUG);
    }

    public boolean isTraceEnabled() {
        return getLogLevel().allows(LogLevel.TRACE);
    }

    public void trace(String msg, Object... args) {
        log(LogLevel.TRACE, msg, args);
    }

    public void debug(String msg, Object... args) {
        log(LogLevel.DEBUG, msg, args);
    }

    public void info(String msg, Object... args) {
        log(LogLevel.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(LogLevel.WARN, msg, args);
    }

    public void warn(Throwable t) {
        log(LogLevel.WARN, String.valueOf(t), new Object[] {t});
    }

    public void error(String msg, Object... args) {
        log(LogLevel.ERROR, msg, args);
    }

    public void error(Throwable t) {
        log(LogLevel.ERROR, String.valueOf(t), new Object[] {t});
    }

    protected void log(LogLevel level, String msg, Object[] args) {
        if (!getLogLevel().allows(level)) {
            return;
        }
        String text = format(msg, args);
        String stack = stackTrace(args);
        String line = TIME.format(LocalDateTime.now()) + " " + level + " [" + Thread.currentThread().getName() + "] "
            + name + (product == null ? "" : " (" + product + ")") + ": " + text + System.lineSeparator()
            + (stack == null ? "" : stack);
        write(JRebelConfiguration.getDefault().logFile().getValueOrDefault(), line);
    }

    private static synchronized void write(File file, String line) {
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                Files.createDirectories(dir.toPath());
            }
            Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.print(line);
        }
    }

    /** Replaces each {} with the next argument, in order; extra arguments are left out. */
    public static String format(String msg, Object... args) {
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }

    /** The stack of a Throwable given as the last argument, else null. */
    protected static String stackTrace(Object[] args) {
        if (args == null || args.length == 0 || !(args[args.length - 1] instanceof Throwable)) {
            return null;
        }
        StringWriter sw = new StringWriter();
        ((Throwable) args[args.length - 1]).printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
