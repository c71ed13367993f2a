// Stand-in for the Java language server's start: runs Equinox with the bundles in bundles/ next to this jar, imports the
// folders given as arguments and speaks one JSON object per line on stdin/stdout (see the README).
package org.zeroturnaround.vscode.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Main {
    private static final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Map<String, CompletableFuture<Object>> pending = new ConcurrentHashMap<>();
    private static final AtomicInteger clientIds = new AtomicInteger();
    private static PrintStream out;
    private static Class<?> server;

    public static void main(String[] args) throws Exception {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(System.err); // logs never reach the protocol stream
        Path bundles = Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().resolve("bundles");
        Path tmp = Files.createTempDirectory("jdtls-host");
        Map<String, String> props = new HashMap<>();
        try (Stream<Path> jars = Files.list(bundles)) {
            props.put("osgi.bundles", jars.sorted().map(p -> "reference:file:" + p.toAbsolutePath() + startLevel(p.getFileName().toString()))
                    .collect(Collectors.joining(",")));
        }
        props.put("osgi.instance.area", System.getProperty("osgi.instance.area", workspace(args).toUri().toString()));
        props.put("osgi.configuration.area", System.getProperty("osgi.configuration.area", tmp.resolve("configuration").toUri().toString()));
        props.put("osgi.user.area", tmp.resolve("user").toUri().toString());
        props.put("osgi.install.area", bundles.toUri().toString());
        props.put("osgi.clean", "true");
        props.put("eclipse.consoleLog", "true");
        EclipseStarter.setInitialProperties(props);
        BundleContext context = EclipseStarter.startup(new String[0], null);

        Bundle ls = bundle(context, "org.eclipse.jdt.ls.core");
        ls.start();
        server = ls.loadClass("org.eclipse.jdt.ls.core.internal.HostServer");
        BiConsumer<String, Object[]> notifier = (m, params) -> write(map("notification", m, "params", params));
        BiFunction<String, Object[], CompletableFuture<Object>> commands = (c, arguments) -> {
            String id = "c" + clientIds.incrementAndGet();
            CompletableFuture<Object> answer = new CompletableFuture<>();
            pending.put(id, answer);
            write(map("clientCommand", c, "arguments", arguments, "id", id));
            return answer;
        };
        call("connect", notifier, commands);
        call("importFolders", Arrays.asList(args));
        for (Bundle b : context.getBundles()) {
            if (b.getSymbolicName() != null && b.getSymbolicName().startsWith("org.zeroturnaround.")) {
                try {
                    b.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        serve();
    }

    /** The lasting workspace of this set of folders, as the editor keeps one storage folder per workspace. */
    private static Path workspace(String[] folders) throws IOException {
        StringBuilder key = new StringBuilder();
        for (String folder : folders) {
            key.append(new File(folder).getCanonicalPath()).append(File.pathSeparator);
        }
        String name = UUID.nameUUIDFromBytes(key.toString().getBytes(StandardCharsets.UTF_8)).toString();
        return Paths.get(System.getProperty("user.home"), ".jdtls-host", "workspaces", name);
    }

    private static String startLevel(String jar) {
        if (jar.startsWith("org.apache.felix.scr-") || jar.startsWith("org.eclipse.equinox.common-")) {
            return "@2:start";
        }
        return jar.startsWith("org.eclipse.core.runtime-") ? "@start" : "";
    }

    private static Bundle bundle(BundleContext context, String name) {
        return Arrays.stream(context.getBundles()).filter(b -> name.equals(b.getSymbolicName())).findFirst()
                .orElseThrow(() -> new IllegalStateException("bundle " + name + " is missing"));
    }

    @SuppressWarnings("unchecked")
    private static void serve() throws Exception {
        ExecutorService requests = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "request");
            t.setDaemon(true);
            return t;
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        Object shutdownId = null;
        // The language server itself frames each JSON-RPC message with a Content-Length header
        // instead of a line end.
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            Map<String, Object> msg;
            try {
                msg = gson.fromJson(line, Map.class);
            } catch (RuntimeException e) {
                write(map("id", null, "error", "Bad JSON: " + e.getMessage()));
                continue;
            }
            if (msg.containsKey("clientResponse")) {
                CompletableFuture<Object> answer = pending.remove(String.valueOf(msg.get("clientResponse")));
                if (answer != null) {
                    answer.complete(msg.get("result"));
                }
            } else if ("host.shutdown".equals(msg.get("command"))) {
                // One host.shutdown message both ends the loop and leads to exit, where the
                // protocol uses a shutdown request followed by a separate exit notification.
                shutdownId = msg.get("id") instanceof Double d && d == Math.rint(d) ? (Object) d.longValue() : msg.get("id");
                break;
            } else {
                requests.execute(() -> answer(msg));
            }
        }
        requests.shutdown();
        requests.awaitTermination(30, TimeUnit.SECONDS);
        try {
            call("save");
        } finally {
            EclipseStarter.shutdown();
            write(map("id", shutdownId, "result", null));
        }
        System.exit(0);
    }

    @SuppressWarnings("unchecked")
    private static void answer(Map<String, Object> request) {
        Object id = request.get("id") instanceof Double d && d == Math.rint(d) ? (Object) d.longValue() : request.get("id");
        String command = String.valueOf(request.get("command"));
        try {
            List<Object> arguments = request.get("arguments") == null ? new ArrayList<>() : (List<Object>) request.get("arguments");
            Object result = "host.build".equals(command) ? call("build")
                    : "host.debug".equals(command) ? DebugRequest.run(server, arguments) : call("execute", command, arguments);
            write(map("id", id, "result", result));
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            cause.printStackTrace();
            StringBuilder message = new StringBuilder(cause.getMessage() != null ? cause.getMessage() : cause.toString());
            for (Throwable c = cause.getCause(); c != null; c = c.getCause()) {
                message.append(": ").append(c.getMessage() != null ? c.getMessage() : c.toString());
            }
            // The error is a plain string, whereas a protocol error is an object with a numeric
            // code and a message.
            write(map("id", id, "error", message.toString()));
        }
    }

    private static Object call(String name, Object... args) throws Exception {
        for (Method m : server.getMethods()) {
            if (m.getName().equals(name)) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static synchronized void write(Map<String, Object> msg) {
        String json;
        try {
            json = gson.toJson(msg);
        } catch (RuntimeException e) {
            json = gson.toJson(map("id", msg.get("id"), "error", "Result not serializable: " + e));
        }
        out.println(json);
    }
}
