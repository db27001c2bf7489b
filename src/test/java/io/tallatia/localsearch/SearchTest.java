/*
 * Exercises the query methods on the fixture's shared service, running most checks once per origin
 * so the cloud copy must agree with the local index. Results are compared by external id, and as
 * sets where order is not part of what is tested. All requests are lenient JSON built by string
 * concatenation.
 */
package io.tallatia.localsearch;

import static io.tallatia.localsearch.Fixture.ORIGINS;
import static io.tallatia.localsearch.Fixture.ids;
import static io.tallatia.localsearch.Fixture.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Search, get, list and filters, against the local index and the cloud copy of it.
 */
public class SearchTest {

    /**
     * Builds an argument object with origin first, then the given request members, which must form
     * a valid member list.
     */
    private static JsonElement call(String method, String origin, String request) throws Exception {
        return Fixture.service().call(method, "{'origin':'" + origin + "'," + request + "}");
    }

    @Test
    public void searchFindsAWordAndANamePrefixWithHighlights() throws Exception {
        for (String origin : ORIGINS) {
            JsonObject budget = search(origin, "{'query':'budget'}");
            assertEquals(Set.of("m1", "f1"), new HashSet<>(ids(budget)));
            for (JsonElement r : budget.getAsJsonArray("results"))
                assertTrue(r.toString(), r.getAsJsonObject().getAsJsonArray("highlights").toString().contains("budget"));
            // A partial word matches as a prefix of a name, here the start of "Lunch plans".
            assertEquals(List.of("m2"), ids(origin, "{'query':'lunc'}"));
            // Both words must match: only m1 contains "review", so f1 drops out.
            assertEquals(List.of("m1"), ids(origin, "{'query':'budget review'}"));
            // A blank query matches everything that is searchable, the five survivors.
            assertEquals(5, search(origin, "{'query':' '}").get("totalResults").getAsInt());
        }
    }

    @Test
    public void preFiltersNarrowTheResults() throws Exception {
        for (String origin : ORIGINS) {
            String alice = null;
            // The sender filter takes an opaque token, so Alice's is looked up from getfilters
            // rather than built.
            for (JsonElement e : call("query.getfilters", origin, "'x':0").getAsJsonObject().getAsJsonObject("sentFrom").getAsJsonArray("email"))
                if (e.getAsJsonObject().get("name").getAsString().equals("Alice"))
                    alice = e.getAsJsonObject().get("filterToken").getAsString();
            assertEquals(Set.of("m1", "m2", "n1"), new HashSet<>(ids(origin, "{'preFilters':{'appId':['gmail']}}")));
            assertEquals(List.of("f1"), ids(origin, "{'preFilters':{'type':['file']}}"));
            assertEquals(List.of("d3"), ids(origin, "{'preFilters':{'linkId':['L3']}}"));
            assertEquals(List.of("m1"), ids(origin, "{'preFilters':{'sentFrom':['" + alice + "']}}"));
            assertEquals(List.of("m2"), ids(origin, "{'preFilters':{'label':['personal']}}"));
            // Only m1's modifiedAt lies between the two bounds, which are epoch milliseconds.
            assertEquals(List.of("m1"), ids(origin, "{'preFilters':{'fromTime':[1704067200000],'untilTime':[1706745600000]}}"));
            // Filters on different dimensions combine: m1 has attachments and f1 is not an email,
            // leaving m2.
            assertEquals(List.of("m2"), ids(origin, "{'preFilters':{'hasAttachments':[false],'type':['email']}}"));
        }
    }

    @Test
    public void aFilterWithTwoTimesIsRefused() throws Exception {
        try {
            search("local", "{'preFilters':{'fromTime':[1,2]}}");
            fail();
        } catch (Peer.RpcError e) {
            assertTrue(e.getMessage(), e.getMessage().contains("length of fromTime"));
        }
    }

    @Test
    public void postFiltersNarrowAndSuggestedFiltersCountEachDimensionSideways() throws Exception {
        for (String origin : ORIGINS) {
            JsonObject r = search(origin, "{'postFilters':{'type':['email'],'appId':['gmail','drive']}}");
            assertEquals(Set.of("m1", "m2"), new HashSet<>(ids(r)));
            JsonObject suggested = r.getAsJsonObject("suggestedFilters");
            assertEquals(Set.of("email=2", "file=1", "note=1"), counts(suggested, "type"));
            assertEquals(Set.of("gmail=2"), counts(suggested, "appId"));
            assertEquals(Set.of("L1=2"), counts(suggested, "linkId"));
        }
    }

    private static Set<String> counts(JsonObject suggested, String dim) {
        Set<String> counts = new HashSet<>();
        for (JsonElement v : suggested.getAsJsonObject(dim).getAsJsonArray("values"))
            counts.add(v.getAsJsonObject().get("name").getAsString() + "=" + v.getAsJsonObject().get("count").getAsInt());
        return counts;
    }

    @Test
    public void eachSortOrdersAsAsked() throws Exception {
        // Restricting to these types drops n1, which has no name to sort on.
        String named = "'preFilters':{'type':['email','file','message']},";
        for (String origin : ORIGINS) {
            // Names compare without regard to case: Budget, docs, Lunch, retro; a plain character
            // order would put both capitals first.
            assertEquals(List.of("m1", "f1", "m2", "d3"), ids(origin, "{" + named + "'sort':{'by':'Alphabetical'}}"));
            assertEquals(List.of("d3", "m2", "f1", "m1"), ids(origin, "{" + named + "'sort':{'by':'Alphabetical','order':'Descending'}}"));
            // Index time, latest first: d3 was indexed last, f1 after m2's second update, and m1
            // first.
            assertEquals(List.of("d3", "f1", "m2", "m1"), ids(origin, "{" + named + "'sort':{'by':'Timestamp','order':'Descending'}}"));
            // Ascending by the modifiedAt trait, where f1's value comes from its
            // data.lastModified.
            assertEquals(List.of("f1", "m1", "m2"), ids(origin, "{'preFilters':{'type':['email','file']},'sort':{'by':'Trait','key':'modifiedAt'}}"));
        }
    }

    @Test
    public void aPageTokenReturnsTheNextPage() throws Exception {
        for (String origin : ORIGINS) {
            List<String> seen = new ArrayList<>();
            String token = null;
            do {
                // The token is opaque and may contain double quotes, so they are escaped before
                // embedding it in the request.
                JsonObject page = search(origin, "{'pageSize':2" + (token == null ? "" : ",'pageToken':'" + token.replace("\"", "\\\"") + "'") + "}");
                assertTrue(ids(page).size() <= 2);
                seen.addAll(ids(page));
                // A page without paging is the last one.
                token = page.has("paging") ? page.getAsJsonObject("paging").get("next").getAsString() : null;
            } while (token != null);
            assertEquals(Set.of("m1", "m2", "n1", "f1", "d3"), new HashSet<>(seen));
            // Size five as well as set equality shows no resource came back on two pages.
            assertEquals(5, seen.size());
        }
    }

    @Test
    public void getReturnsTheResourceById() throws Exception {
        for (String origin : ORIGINS) {
            // query.get takes the internal id, so it is read from a search result first.
            String id = search(origin, "{'query':'budget report'}").getAsJsonArray("results").get(0)
                .getAsJsonObject().getAsJsonObject("resource").get("id").getAsString();
            JsonObject resource = call("query.get", origin, "'id':'" + id + "'").getAsJsonObject();
            assertEquals("m1", resource.get("id").getAsString());
            assertEquals("t1", resource.getAsJsonObject("data").get("threadId").getAsString());
            // An unknown id answers null rather than an error.
            assertNull(call("query.get", origin, "'id':'unknown'"));
        }
    }

    private static Set<String> values(JsonArray entries, String key) {
        Set<String> values = new HashSet<>();
        for (JsonElement e : entries)
            values.add(e.getAsJsonObject().get(key).getAsString());
        return values;
    }

    @Test
    public void getByExternalIdFindsEachOne() throws Exception {
        for (String origin : ORIGINS) {
            JsonArray found = call("query.getbyexternal", origin, "'externalIds':['m1','f1','zz']").getAsJsonObject().getAsJsonArray("entries");
            // Ids that match nothing, like zz, are left out instead of failing the call.
            assertEquals(Set.of("m1", "f1"), values(found, "externalId"));
            assertEquals(0, call("query.getbyexternal", origin, "'externalIds':[]").getAsJsonObject().getAsJsonArray("entries").size());
        }
    }

    @Test
    public void listGivesTheAskedResourcesOfOneLink() throws Exception {
        for (String origin : ORIGINS) {
            // Only ids under the named link are listed, so f1, which belongs to L2, is dropped.
            JsonArray entries = call("query.list", origin, "'linkId':'L1','ids':['m1','m2','f1']").getAsJsonObject().getAsJsonArray("entries");
            assertEquals(Set.of("m1", "m2"), values(entries, "id"));
            assertEquals(0, call("query.list", origin, "'linkId':'L9','ids':['m1']").getAsJsonObject().getAsJsonArray("entries").size());
        }
        // Before links were set, even a listing of L1 came back empty.
        assertEquals(0, Fixture.listBeforeLinks.getAsJsonObject().getAsJsonArray("entries").size());
    }

    @Test
    public void getFiltersGivesTypeCountsAndDecodedIdentities() throws Exception {
        for (String origin : ORIGINS) {
            JsonObject filters = call("query.getfilters", origin, "'x':0").getAsJsonObject();
            JsonObject types = filters.getAsJsonObject("typeCounts");
            // Counts are per type across the searchable index: m1 and m2 are emails, n1 the only
            // note.
            assertEquals(2, types.get("email").getAsInt());
            assertEquals(1, types.get("note").getAsInt());
            JsonObject alice = null;
            for (JsonElement e : filters.getAsJsonObject("sentFrom").getAsJsonArray("email"))
                if (e.getAsJsonObject().get("name").getAsString().equals("Alice"))
                    alice = e.getAsJsonObject();
            assertEquals("alice@x.com", alice.get("email").getAsString());
            assertEquals("alice", alice.get("username").getAsString());
            assertTrue(alice.get("isMe").getAsBoolean());
            // m1's two recipients, Bob and Carol.
            assertEquals(2, filters.getAsJsonObject("sentTo").getAsJsonArray("email").size());
            // Labels are grouped by the type of the resource carrying them, so n1's label appears
            // under note.
            assertTrue(filters.getAsJsonObject("label").getAsJsonArray("note").toString().contains("orphan"));
        }
    }
}
