/*
 * Builds the shared test service once: a first Peer indexes a fixed mix of emails, files, notes
 * and messages, deletes some, and commits by shutting down; its index files are copied for the
 * cloud origin, and a second Peer answers every test. Tests reach it through service(), which must
 * run before the static answers it records are read. search, ids and waitForTotal wrap
 * query.search for either origin.
 */
package io.tallatia.localsearch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * One program indexes and deletes resources, then shuts down; a second one is started over the
 * committed index, with a copy of it linked in as a cloud index. The tests share the second.
 */
class Fixture {
    /**
     * Lenient JSON with single quotes, as every call argument here; Gson's parser accepts it.
     */
    static final String LINKS = "[{'id':'L1','appId':'gmail'},{'id':'L2','appId':'drive'},{'id':'L3','appId':'slack'},{'id':'L4','appId':'jira'}]";
    static final String[] ORIGINS = { "local", "cloud" };
    /**
     * The first program, kept after it stops so tests can read what it logged.
     */
    static Peer indexer;
    /**
     * These three are set inside service() and are null until it has run.
     */
    static JsonElement invalidLinkAnswer;
    static JsonElement searchBeforeLinks;
    static JsonElement listBeforeLinks;
    private static Peer service;

    /**
     * Synchronized so that tests running at once start the programs only once and all get the same
     * Peer.
     */
    static synchronized Peer service() throws Exception {
        if (service != null)
            return service;
        Path root = Files.createTempDirectory("localsearch");
        Path indices = root.resolve("indices");
        indexer = new Peer(indices, "v1");
        index(indexer);
        // Asking for shutdown before stopping the process lets the program commit, so the second
        // program opens a complete index.
        indexer.call("indexer.shutdown", null);
        indexer.stop();

        Path cloud = Files.createDirectories(root.resolve("cloud/index"));
        // The lock file is skipped so the copy opens as a separate index rather than one still
        // held by a writer.
        try (Stream<Path> files = Files.list(indices.resolve("local-index/v1"))) {
            for (Path f : (Iterable<Path>) files::iterator)
                if (!f.endsWith("write.lock"))
                    Files.copy(f, cloud.resolve(f.getFileName()));
        }
        Path remote = Files.createDirectories(indices.resolve("remote"));
        // The program looks for cloud indices under remote; v1-x is the one the stats test expects
        // opened, while -next and v0 entries point at the same files and are expected to be
        // ignored.
        Files.createSymbolicLink(remote.resolve("v1-x"), cloud.getParent());
        Files.createSymbolicLink(remote.resolve("v1-x-next"), cloud.getParent());
        Files.createSymbolicLink(remote.resolve("v0-x"), cloud.getParent());
        // An empty directory with no index in it; reloading makes the program log the failure that
        // the log test waits for.
        Files.createSymbolicLink(remote.resolve("v1-broken"), Files.createDirectories(root.resolve("broken")));

        service = new Peer(indices, "v1");
        // Taken before any links are set on the second program, when nothing is searchable yet.
        searchBeforeLinks = service.call("query.search", "{'origin':'local'}");
        listBeforeLinks = service.call("query.list", "{'origin':'local','linkId':'L1','ids':['m1']}");
        service.call("indexer.setlinks", LINKS);
        // Five results remain after the deletes: m1, m2, n1, f1 and d3.
        waitForTotal("local", "{}", 5);
        return service;
    }

    /**
     * Each step below feeds a specific test: m2 is sent twice, g1, j1, d1 and m3 exist only to be
     * deleted, and x1 names a link never set.
     */
    private static void index(Peer p) throws Exception {
        p.call("indexer.setlinks", LINKS);
        p.call("indexer.update", "{'linkId':'L1','ownerId':'o1','resources':["
            + "{'id':'m1','type':'email','name':'Budget report Q3','text':'Please review the quarterlyBudget numbers','content':'attached spreadsheet',"
            + "'traits':{'sender':{'name':'Alice','email':'alice@x.com','alias':'me','username':'alice'},"
            + "'recipients':[{'name':'Bob','email':'bob@x.com'},{'name':'Carol','email':'carol@x.com'}],"
            + "'labels':['work','finance'],'hasAttachments':true,'modifiedAt':'2024-01-10T00:00:00Z'},'data':{'threadId':'t1'}},"
            + "{'id':'m2','type':'email','name':'Lunch draft'},"
            + "{'id':'m3','type':'email','name':'Spam offer'},"
            + "{'id':'n1','type':'note','traits':{'labels':['orphan']}}]}");
        // Same external id as before, so this replaces the draft m2 instead of adding a second
        // copy.
        p.call("indexer.update", "{'linkId':'L1','ownerId':'o1','resources':[{'id':'m2','type':'email','name':'Lunch plans','text':'tacos on friday',"
            + "'traits':{'sender':{'name':'Bob','email':'bob@x.com'},'labels':['personal'],'hasAttachments':false,'modifiedAt':'2024-03-01T00:00:00Z'}}]}");
        // Sent as if from the app backend, which must index the same way as a call from main.
        p.call("app-backend", "localsearch.update", "{'linkId':'L2','ownerId':'o2','resources':[{'id':'f1','type':'file','name':'docs/budget-2024.xlsx',"
            + "'text':'budget sheet','data':{'path':'/drive/docs/budget-2024.xlsx','name':'budget-2024.xlsx','lastModified':1700000000000}}]}");
        p.call("indexer.update", "{'linkId':'L2','ownerId':'o-del','resources':[{'id':'g1','type':'file','name':'old draft'}]}");
        p.call("indexer.update", "{'linkId':'L3','ownerId':'o3','resources':[{'id':'d1','type':'message','name':'standup notes'}]}");
        // The sleeps put a moment strictly between d1's and d3's index times, so deleting L3
        // updatedBefore that moment removes d1 and keeps d3.
        Thread.sleep(20);
        long between = System.currentTimeMillis();
        Thread.sleep(20);
        p.call("indexer.update", "{'linkId':'L3','ownerId':'o3','resources':[{'id':'d3','type':'message','name':'retro notes'}]}");
        p.call("indexer.update", "{'linkId':'L4','ownerId':'o4','resources':[{'id':'j1','type':'issue','name':'login bug'}]}");
        invalidLinkAnswer = p.call("indexer.update", "{'linkId':'nope','ownerId':'o1','resources':[{'id':'x1','type':'file','name':'ghost'}]}");

        p.call("indexer.delete", "{'ids':['m3']}");
        p.call("app-backend", "localsearch.delete", "{'ownerId':'o-del'}");
        p.call("indexer.delete", "{'linkId':'L4'}");
        p.call("indexer.delete", "{'linkId':'L3','updatedBefore':" + between + "}");
        // The invalid link's error is logged asynchronously, so the fixture waits for it before
        // the first program is shut down.
        Peer.waitFor(() -> p.invoked("log.write").toString().contains("invalid link id"), "the log of the invalid link");
    }

    /**
     * The origin is written into the parsed request, overriding any origin the request already
     * names.
     */
    static JsonObject search(String origin, String request) throws Exception {
        JsonObject req = com.google.gson.JsonParser.parseString(request).getAsJsonObject();
        req.addProperty("origin", origin);
        return service().call("query.search", req.toString()).getAsJsonObject();
    }

    /** The external ids of a search's results, in order. */
    static List<String> ids(JsonObject response) {
        List<String> ids = new ArrayList<>();
        for (JsonElement r : response.getAsJsonArray("results"))
            ids.add(r.getAsJsonObject().getAsJsonObject("resource").get("externalId").getAsString());
        return ids;
    }

    static List<String> ids(String origin, String request) throws Exception {
        return ids(search(origin, request));
    }

    /**
     * Polls until the total matches; the checked exception is rethrown as an AssertionError
     * because BooleanSupplier cannot throw it.
     */
    static void waitForTotal(String origin, String request, int total) throws InterruptedException {
        Peer.waitFor(() -> {
            try {
                return search(origin, request).get("totalResults").getAsInt() == total;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, origin + " search total " + total);
    }
}
