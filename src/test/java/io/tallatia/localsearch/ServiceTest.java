/*
 * Covers what surrounds the queries: the startup ping, a failed start, client capacity, links,
 * unloading and reloading the cloud index, stats, commit on shutdown, and log records sent to the
 * peer. Most tests use the Fixture's shared service and restore any state they change, since the
 * other test classes rely on it.
 */
package io.tallatia.localsearch;

import static io.tallatia.localsearch.Fixture.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The start, links, the cloud index lifecycle, stats, shutdown and the log, over the socket.
 */
public class ServiceTest {

    @Test
    public void pingsAClientThatConnects() throws Exception {
        // The program pings each client it accepts, and the reader records that as an invoke.
        assertFalse(Fixture.service().invoked("connection.ping").isEmpty());
    }

    @Test
    public void aStartThatCannotListenEnds() throws Exception {
        Path dir = Files.createTempDirectory("localsearch");
        // A regular file already sits at the socket path, so the program cannot bind there and
        // must exit with status 1 within 30 seconds.
        Process program = Peer.start(dir.resolve("indices"), Files.createFile(dir.resolve("taken")), "v1");
        assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, program.exitValue());
    }

    @Test
    public void servesAsManyClientsAsThereAreCores() throws Exception {
        // A separate program with an empty indices directory, so the shared service is not loaded
        // with extra clients.
        Peer first = new Peer(Files.createTempDirectory("localsearch").resolve("indices"), "v1");
        List<Socket> others = new ArrayList<>();
        try {
            // Opens as many further clients as there are cores, then checks that the first one is
            // still answered.
            while (others.size() < Runtime.getRuntime().availableProcessors()) {
                others.add(Peer.connect(first.sock.toString()));
                // its ping comes once the program has taken the client in
                others.get(others.size() - 1).getInputStream().read();
            }
            assertEquals("idle", first.call("indexer.status", null).getAsString());
        } finally {
            for (Socket s : others)
                s.close();
            first.stop();
        }
    }

    @Test
    public void setLinksDecidesWhichLinksAreSearched() throws Exception {
        Peer service = Fixture.service();
        assertEquals(0, Fixture.searchBeforeLinks.getAsJsonObject().get("totalResults").getAsInt());
        try {
            // A setlinks that only names L1 answers null, and afterwards both origins return only
            // L1 resources.
            assertTrue(service.call("indexer.setlinks", "[{'id':'L1','appId':'gmail'}]") == null);
            for (String origin : Fixture.ORIGINS)
                for (JsonElement r : search(origin, "{}").getAsJsonArray("results"))
                    assertEquals("L1", r.getAsJsonObject().getAsJsonObject("resource").get("linkId").getAsString());
        } finally {
            // Restored in finally because the other tests expect all four links.
            service.call("indexer.setlinks", Fixture.LINKS);
        }
        // Checked on the cloud origin to show the cloud index follows the restored links too.
        assertEquals(5, search("cloud", "{}").get("totalResults").getAsInt());
    }

    @Test
    public void unloadThenReloadBringsTheCloudIndexBack() throws Exception {
        Peer service = Fixture.service();
        // Unload answers true and empties the cloud origin while the local index keeps its five.
        assertTrue(service.call("indexer.unload", null).getAsBoolean());
        assertEquals(0, search("cloud", "{}").get("totalResults").getAsInt());
        assertEquals(5, search("local", "{}").get("totalResults").getAsInt());
        assertTrue(service.call("indexer.reload", null).getAsBoolean());
        // Reload answers before the index is open, so the test waits for the status to return to
        // idle.
        Peer.waitFor(() -> status(service).equals("idle"), "the reload");
        assertEquals(5, search("cloud", "{}").get("totalResults").getAsInt());
    }

    private static String status(Peer service) {
        try {
            return service.call("indexer.status", null).getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void statsReportTimingsSystemAndDocumentsPerLink() throws Exception {
        Peer service = Fixture.service();
        // A search first, so the stats hold a timing for the local search endpoint.
        search("local", "{}");
        JsonObject stats = service.call("indexer.stats", null).getAsJsonObject();
        List<String> endpoints = new ArrayList<>();
        for (JsonElement e : stats.getAsJsonArray("endpoints"))
            endpoints.add(e.getAsJsonObject().get("key").getAsString());
        assertTrue(endpoints.toString(), endpoints.contains("LOCAL_SEARCH") && endpoints.contains("CLOUD_SET_LINKS"));
        assertTrue(stats.getAsJsonObject("cpu").get("count").getAsInt() > 0);
        assertTrue(stats.getAsJsonObject("gc").has("count"));
        assertTrue(stats.getAsJsonObject("heap").get("heapMaxSizeBytes").getAsLong() > 0);
        assertTrue(stats.getAsJsonObject("threads").has("countMax"));
        assertTrue(stats.getAsJsonObject("localIndexDir").get("sizeBytes").getAsLong() > 0);
        // cloud first, then local; the -next and other-version links are not opened
        List<String> counts = new ArrayList<>();
        for (JsonElement e : stats.getAsJsonArray("indices"))
            counts.add(e.getAsJsonObject().get("linkId").getAsString() + "=" + e.getAsJsonObject().get("docCount").getAsLong());
        counts.sort(null);
        // Each link appears twice, once per origin: L1 holds m1, m2 and n1; L2 holds f1; L3 holds
        // d3; L4 is gone.
        assertEquals(List.of("L1=3", "L1=3", "L2=1", "L2=1", "L3=1", "L3=1"), counts);
    }

    @Test
    public void shutdownCommitsTheLocalIndexForTheNextStart() throws Exception {
        Fixture.service();
        // The service reads the index the first program committed at shutdown, so all five
        // survivors are there.
        assertEquals(5, search("local", "{}").get("totalResults").getAsInt());
    }

    @Test
    public void logRecordsReachThePeerWithTheirException() throws Exception {
        Peer service = Fixture.service();
        // The reload also tries the empty v1-broken index, which fails with a Lucene error that is
        // logged.
        service.call("indexer.reload", null);
        Peer.waitFor(() -> service.invoked("log.write").toString().contains("no segments* file found"), "the logged exception");
        JsonObject write = service.invoked("log.write").get(0);
        // Log records are sent with target app-backend, and the exception is carried with its
        // fields, such as detailMessage.
        assertEquals("app-backend", write.get("target").getAsString());
        assertTrue(write.toString().contains("\"detailMessage\""));
    }
}
