/*
 * Runs the search program as a child JVM and drives it through a Unix domain socket using
 * form-feed separated JSON envelopes. The constructor starts the process, retries the connection
 * until the program listens and launches a reader thread; call writes an rpc-invoke and polls
 * until the reader has stored the matching rpc-result. Any invoke the program sends toward the
 * peer is recorded for invoked. The replies map and invokes list are shared between the reader and
 * the test threads under the Peer's monitor.
 */
package io.tallatia.localsearch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.scalasbt.ipcsocket.UnixDomainSocket;

/**
 * Starts Main in its own JVM and talks to it over its socket, as the peer does.
 */
class Peer {
    private final Process process;
    final Path sock;
    private final Socket socket;
    private final Writer out;
    /**
     * Replies keyed by the id of the invoke they answer, filled by the reader thread.
     */
    private final Map<String, JsonObject> replies = new HashMap<>();
    /** What the program invoked on the peer, in order. */
    final List<JsonObject> invokes = new ArrayList<>();

    Peer(Path indicesDir, String remoteVersion) throws Exception {
        // A short random name beside the indices directory keeps several programs from sharing a
        // socket path.
        sock = indicesDir.resolveSibling("rpc-" + UUID.randomUUID().toString().substring(0, 8));
        process = start(indicesDir, sock, remoteVersion);
        socket = connect(sock.toString());
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::read);
        // A daemon thread, so a reader blocked on the socket never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Its output goes to a file beside the socket. */
    static Process start(Path indicesDir, Path sock, String remoteVersion) throws IOException {
        // The child uses the same java and class path as the tests, with java.lang opened for
        // reflective access; its arguments are the indices directory, the socket path and the
        // remote index version.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                "io.tallatia.localsearch.Main", indicesDir.toString(), sock.toString(), remoteVersion)
            .redirectErrorStream(true)
            .redirectOutput(new File(sock + ".log"))
            .start();
        // Forcibly kills the child if the test JVM exits without stopping it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        return process;
    }

    /** The socket file is there from bind on, but a connection is refused until the program listens. */
    static Socket connect(String path) throws Exception {
        // Retries every 50 ms for up to 30 seconds, then rethrows the last refusal.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(50)) {
            try {
                return new UnixDomainSocket(path);
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
    }

    private void read() {
        try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder frame = new StringBuilder();
            for (int c = in.read(); c != -1; c = in.read()) {
                // Character 12, a form feed, ends each frame; everything before it is one JSON
                // envelope whose data member carries the message.
                if (c != 12) {
                    frame.append((char) c);
                    continue;
                }
                JsonObject data = JsonParser.parseString(frame.toString()).getAsJsonObject().getAsJsonObject("data");
                frame.setLength(0);
                synchronized (this) {
                    // Results are stored for call to pick up; anything else is the program
                    // invoking the peer, such as a ping or log.write.
                    if (data.get("type").getAsString().equals("rpc-result"))
                        replies.put(data.get("id").getAsString(), data);
                    else
                        invokes.add(data);
                    notifyAll();
                }
            }
        } catch (Exception e) {
            // the program went away
        }
    }

    /** Calls a method with one argument, given as lenient JSON; returns the result or fails with the error. */
    JsonElement call(String source, String method, String argument) throws Exception {
        // A fresh UUID per call lets replies from several threads be matched to their callers.
        String id = UUID.randomUUID().toString();
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("type", "rpc-invoke");
        data.addProperty("source", source);
        data.addProperty("target", "local-search");
        data.addProperty("method", method);
        // The argument is wrapped as a one-element arguments array; a null argument sends an empty
        // array.
        data.add("arguments", JsonParser.parseString(argument == null ? "[]" : "[" + argument + "]"));
        data.addProperty("async", false);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("type", "rpc");
        envelope.add("data", data);
        // Locking the writer keeps frames from concurrent calls from interleaving on the socket.
        synchronized (out) {
            out.write(envelope.toString());
            out.write(12);
            out.flush();
        }
        // Polls for up to 30 seconds; a missing reply fails the test with the method's name.
        waitFor(() -> reply(id) != null, method);
        JsonObject reply = reply(id);
        if (reply.has("error"))
            throw new RpcError(reply.get("error").getAsString());
        return reply.get("result");
    }

    JsonElement call(String method, String argument) throws Exception {
        return call("main", method, argument);
    }

    /**
     * Synchronized because the reader thread writes the map.
     */
    private synchronized JsonObject reply(String id) {
        return replies.get(id);
    }

    /**
     * Returns a snapshot copy, so later invokes do not change a list already handed out.
     */
    synchronized List<JsonObject> invoked(String method) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject invoke : invokes)
            if (invoke.get("method").getAsString().equals(method))
                found.add(invoke);
        return found;
    }

    /**
     * Checks every 20 ms and fails after 30 seconds; the condition is tested before any sleep, so
     * one already true returns at once.
     */
    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
        }
    }

    /**
     * Closing the socket first ends the reader thread, then the process is asked to end and
     * awaited.
     */
    void stop() throws Exception {
        socket.close();
        process.destroy();
        process.waitFor();
    }

    /**
     * Thrown by call when the reply carries an error, with that error as its message.
     */
    static class RpcError extends Exception {
        RpcError(String message) {
            super(message);
        }
    }
}
