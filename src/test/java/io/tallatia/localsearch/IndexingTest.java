/*
 * Checks, against the restarted program, what the fixture's updates and deletes left behind,
 * mostly by fetching resources by their external ids. Each test reads state the Fixture built
 * once, so none may change it.
 */
package io.tallatia.localsearch;

import static io.tallatia.localsearch.Fixture.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;

/**
 * What the first program indexed and deleted, as the restarted one finds it.
 */
public class IndexingTest {

    /**
     * Fetches the entries whose external ids are in ids, a JSON array literal; unknown ids are
     * simply absent.
     */
    private static JsonArray byExternalId(String origin, String ids) throws Exception {
        return Fixture.service().call("query.getbyexternal", "{'origin':'" + origin + "','externalIds':" + ids + "}")
            .getAsJsonObject().getAsJsonArray("entries");
    }

    @Test
    public void updateFromMainAndAppBackendIndexesTheResources() throws Exception {
        // Run for both origins because the cloud copy must answer the same as the local index it
        // was copied from.
        for (String origin : Fixture.ORIGINS) {
            assertEquals(List.of("f1"), ids(origin, "{'query':'drive'}"));
            JsonObject file = byExternalId(origin, "['f1']").get(0).getAsJsonObject();
            assertEquals("drive", file.get("appId").getAsString());
            assertEquals("budget-2024.xlsx", file.getAsJsonObject("traits").get("name").getAsString());
            // The file's data.lastModified, given in epoch milliseconds, comes back as the
            // modifiedAt trait in ISO form.
            assertEquals("2023-11-14T22:13:20Z", file.getAsJsonObject("traits").get("modifiedAt").getAsString());
            // Free-form data is returned as it was sent.
            assertEquals("t1", byExternalId(origin, "['m1']").get(0).getAsJsonObject().getAsJsonObject("data").get("threadId").getAsString());
        }
    }

    @Test
    public void updatingTheSameExternalIdReplacesIt() throws Exception {
        // Exactly one entry shows the second update replaced the first rather than adding to it.
        JsonArray found = byExternalId("local", "['m2']");
        assertEquals(1, found.size());
        assertEquals("Lunch plans", found.get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void updateOfALinkNeverSetIndexesNothingAndLogs() throws Exception {
        // The update still answers true; the bad link is only reported in the log.
        assertTrue(Fixture.invalidLinkAnswer.getAsBoolean());
        assertEquals(0, byExternalId("local", "['x1']").size());
        assertTrue(Fixture.indexer.invoked("log.write").toString().contains("invalid link id"));
    }

    @Test
    public void nullFieldsLeaveTheRestOfTheDocument() throws Exception {
        JsonObject note = Fixture.search("local", "{'preFilters':{'label':['orphan']}}")
            .getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonObject("resource");
        assertEquals("n1", note.get("externalId").getAsString());
        assertEquals("L1", note.get("linkId").getAsString());
        assertEquals("note", note.get("type").getAsString());
    }

    @Test
    public void deleteRemovesJustTheResourcesThatMatchEveryCondition() throws Exception {
        // by ids m3, by ownerId g1, by linkId j1, by linkId and updatedBefore d1
        assertEquals(0, byExternalId("local", "['m3','g1','j1','d1']").size());
        // Deletes leave every resource that fails one of the conditions.
        assertEquals(4, byExternalId("local", "['m1','m2','f1','d3']").size());
    }
}
