// Stand-in for the Java language server's client connection (org.eclipse.jdt.ls.core): forwards to the host's line protocol.
package org.eclipse.jdt.ls.core.internal;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public class JavaClientConnection {
    private final BiConsumer<String, Object[]> notifier;
    private final BiFunction<String, Object[], CompletableFuture<Object>> commands;

    /** Both are supplied by the host: the first writes a notification, the second sends a client command and completes with its answer. */
    public JavaClientConnection(BiConsumer<String, Object[]> notifier, BiFunction<String, Object[], CompletableFuture<Object>> commands) {
        this.notifier = notifier;
        this.commands = commands;
    }

    public void sendNotification(String id, Object... params) {
        notifier.accept(id, params);
    }

    public Object executeClientCommand(String id, Object... params) {
        try {
            return commands.apply(id, params).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException("Client command " + id + " failed", e);
        }
    }

    public Object executeClientCommand(Duration timeout, String id, Object... params) throws InterruptedException, ExecutionException, TimeoutException {
        return commands.apply(id, params).get(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }
}
