/*
 * Starts the host as a separate JVM on temporary copies of sample folders and talks to it over its
 * standard streams, one JSON object per line. A daemon reader thread sorts each incoming line.
 * Notifications are collected, client commands are answered from clientAnswers, and any other line
 * with an id completes the future that answer registered under that id. request and answer wait up
 * to 120 seconds. close asks the host to shut down and then destroys the process; the host's
 * standard error goes to host.log in the temporary directory.
 */
package org.zeroturnaround.vscode.e2e;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.Gson;

/** The host (stubs/jdtls/host) run as a subprocess on copies of sample folders from src/test/resources. */
public final class Host implements AutoCloseable {
    private static final Gson gson = new Gson();
    /**
     * A fresh temporary directory per host, holding rebel-base, workspace, host.log and the sample
     * copies.
     */
    public final Path dir;
    public final Path rebelBase;
    /**
     * Copies in the order the samples were passed; tests pick them by index.
     */
    public final List<Path> folders = new ArrayList<>();
    /** Notification lines as received: keys "notification" and "params". */
    public final List<Map<String, Object>> notifications = new CopyOnWriteArrayList<>();
    /** Answers to client commands by command id; commands without an entry are answered with null. */
    public final Map<String, Function<List<Object>, Object>> clientAnswers = new ConcurrentHashMap<>();
    /**
     * Futures by request id. Both answer and the reader use computeIfAbsent, so whichever comes
     * first creates the entry and both share the same future.
     */
    private final Map<Long, CompletableFuture<Map<String, Object>>> answers = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 and rise by one per request.
     */
    private final AtomicLong ids = new AtomicLong();
    private final Process process;
    private final Writer in;

    public static Host start(String... samples) throws IOException {
        return new Host(List.of(), samples);
    }

    public Host(List<String> jvmOptions, String... samples) throws IOException {
        dir = Files.createTempDirectory("e2e");
        rebelBase = Files.createDirectories(dir.resolve("rebel-base"));
        for (String sample : samples) {
            // Each sample is copied from the test resources, resolved against the working
            // directory, so tests can change the files without touching the sources.
            folders.add(copy(Paths.get("src/test/resources", sample), dir.resolve(sample)));
        }
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Drebel.base=" + rebelBase));
        // Caller options follow this and the rebel base on the command line, so a caller may pass
        // its own rebel.base or workspace and the later value is used.
        if (jvmOptions.stream().noneMatch(o -> o.startsWith("-Duser.home="))) {
            cmd.add("-Dosgi.instance.area=" + dir.resolve("workspace").toUri()); // else the host's lasting workspace in that home
        }
        cmd.addAll(jvmOptions);
        // The host jar path is relative to the working directory. The sample folders follow the
        // jar as program arguments.
        cmd.addAll(List.of("-jar", Paths.get("../stubs/jdtls/host/target/jdtls-host.jar").toAbsolutePath().toString()));
        folders.forEach(f -> cmd.add(f.toString()));
        // Standard error goes to a file so no unread pipe is left behind; standard output is
        // consumed by the reader thread.
        process = new ProcessBuilder(cmd).redirectError(dir.resolve("host.log").toFile()).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // A daemon thread, so an unclosed host cannot keep the test JVM alive.
        Thread reader = new Thread(this::read, "host-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private static Path copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : files.collect(Collectors.toList())) {
                // The relative path is resolved as a string so that from and to need not share a
                // file system provider.
                Path target = to.resolve(from.relativize(f).toString());
                // Files.walk lists a directory before its contents, so parent folders exist before
                // files are copied into them.
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target);
                }
            }
        }
        return to;
    }

    @SuppressWarnings("unchecked")
    private void read() {
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = out.readLine()) != null) {
                // Gson reads numbers in a raw Map as Double, hence the Number cast for ids below.
                Map<String, Object> msg = gson.fromJson(line, Map.class);
                if (msg.containsKey("notification")) {
                    notifications.add(msg);
                } else if (msg.containsKey("clientCommand")) {
                    // Client commands without a registered answer get null as their result.
                    Function<List<Object>, Object> answer = clientAnswers.getOrDefault((String) msg.get("clientCommand"), a -> null);
                    Map<String, Object> response = new HashMap<>();
                    response.put("clientResponse", msg.get("id"));
                    response.put("result", answer.apply((List<Object>) msg.get("arguments")));
                    send(response);
                } else if (msg.get("id") != null) {
                    // answer registers the future before sending, so this normally completes an
                    // existing entry; computeIfAbsent still covers an unregistered id.
                    answers.computeIfAbsent(((Number) msg.get("id")).longValue(), k -> new CompletableFuture<>()).complete(msg);
                }
            }
        } catch (IOException e) {
            // If the stream fails, every pending request fails at once instead of waiting for its
            // timeout. At a normal end of stream, pending futures are left to time out.
            answers.values().forEach(a -> a.completeExceptionally(e));
        }
    }

    /**
     * Synchronized because the reader thread's client responses and the test threads' requests
     * write to the same stream, and their lines must not interleave.
     */
    private synchronized void send(Object msg) {
        try {
            in.write(gson.toJson(msg) + "\n");
            in.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The whole answer line of a request ("result" or "error"). */
    public Map<String, Object> answer(String command, Object... arguments) throws Exception {
        // The future is registered before sending, so the reader finds it however soon the answer
        // arrives.
        long id = ids.incrementAndGet();
        CompletableFuture<Map<String, Object>> answer = answers.computeIfAbsent(id, k -> new CompletableFuture<>());
        send(Map.of("id", id, "command", command, "arguments", Arrays.asList(arguments)));
        // A timeout, or an I/O failure seen by the reader, surfaces as an exception from get.
        return answer.get(120, TimeUnit.SECONDS);
    }

    public Object request(String command, Object... arguments) throws Exception {
        Map<String, Object> answer = answer(command, arguments);
        // Turns an error answer into an exception; tests that expect an error call answer instead.
        if (answer.containsKey("error")) {
            throw new IllegalStateException(command + ": " + answer.get("error"));
        }
        return answer.get("result");
    }

    public List<Object> notifications(String name) {
        return notifications.stream().filter(n -> name.equals(n.get("notification"))).collect(Collectors.toList());
    }

    public String log() throws IOException {
        return Files.readString(dir.resolve("host.log"));
    }

    @Override
    public void close() throws Exception {
        // The shutdown request waits for its answer first. If it fails or times out, the finally
        // block still destroys the process.
        try {
            answer("host.shutdown");
        } finally {
            process.destroy();
            process.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
