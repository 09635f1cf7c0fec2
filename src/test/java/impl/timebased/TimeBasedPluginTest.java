/*
 * Tests TimeBasedPlugin end to end through the example RecordsFilePlugin. Each case loads
 * config.json, overlays a few keys, sets a filter that ends at 03:00 and drains getNext until it
 * returns null. Anonymous subclasses change sendRequest to act as a source that includes its
 * window end, or one that fails once. The cases pin down event order, the absence of duplicates,
 * the look-back and filter limits, paging, records given as URLs, status checks and resuming from
 * a TimeDataRef.
 */
package impl.timebased;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import api.exeptions.PluginErrorResponseException;
import api.exeptions.PluginIllegalStateException;
import api.pojo.dataref.DataRef;
import api.pojo.dataref.TimeDataRef;
import api.pojo.event.Event;
import api.pojo.event.JsonEvent;
import api.pojo.filter.Filter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.xpolog.plugins.common.interfaces.services.http.XpoLogHttpResponse;

import example.RecordsFilePlugin;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.FileUtil;

/**
 * Drives the example plugin over the sample records a, b, c, d, e at 00:10, 00:50, 01:30, 02:20
 * and 03:00 on 2026-01-01, as a host does; the filter ends at 03:00.
 */
public class TimeBasedPluginTest {

    private static final File RECORDS = new File("src/test/resources/example/records.json");
    private static final Instant START = Instant.parse("2026-01-01T00:00:00Z");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * setAll replaces whole top-level keys of config.json with the overrides, and nested objects
     * are not merged. The filter always ends at 03:00, so record e, at exactly 03:00, is expected
     * never to appear.
     */
    private static RecordsFilePlugin init(RecordsFilePlugin plugin, String singleQuotedOverrides, Instant filterStart) throws Exception {
        ObjectNode config = (ObjectNode) FileUtil.mapper.readTree(new File("src/test/resources/example/config.json"));
        config.setAll((ObjectNode) FileUtil.mapper.readTree(singleQuotedOverrides.replace('\'', '"')));
        plugin.init(new RecordsFilePlugin.Configuration(config), new Filter(filterStart, Instant.parse("2026-01-01T03:00:00Z")));
        return plugin;
    }

    private static RecordsFilePlugin plugin(String singleQuotedOverrides) throws Exception {
        return init(new RecordsFilePlugin(RECORDS), singleQuotedOverrides, START);
    }

    /**
     * Drains the plugin until getNext returns null and keeps each event's id, so the list shows
     * both the order and any repeats.
     */
    private static List<String> ids(TimeBasedPlugin plugin) throws Exception {
        List<String> ids = new ArrayList<>();
        for (Event event = plugin.getNext(); event != null; event = plugin.getNext()) {
            ids.add(((JsonEvent) event).getId());
        }
        return ids;
    }

    /**
     * Builds a look-back that reaches the given time at the moment of the call; records earlier
     * than that time, such as a and b for 01:00, are expected to be skipped.
     */
    private static String lookBackTo(String time) {
        return "{'maxMillisToGoBack':" + Duration.between(Instant.parse(time), Instant.now()).toMillis() + "}";
    }

    @Test
    public void collectsForwardOldestFirstOnceWithinLookBackAndFilter() throws Exception {
        // A filter starting at 00:30 drops a at 00:10, and e at 03:00 falls outside the half-open
        // end.
        assertEquals(List.of("b", "c", "d"), ids(init(new RecordsFilePlugin(RECORDS), "{}", Instant.parse("2026-01-01T00:30:00Z"))));
        // A look-back to 01:00 is tighter than the filter start of 00:00, so a and b are dropped
        // as well.
        assertEquals(List.of("c", "d"), ids(plugin(lookBackTo("2026-01-01T01:00:00Z"))));
    }

    @Test
    public void windowIsHalfOpenWhenSourceAlsoSendsItsEnd() throws Exception {
        // This source keeps records up to 1 ms past each window's end, so a record lying exactly
        // on a window end also comes back in that window. The plugin is still expected to return
        // each record once and never e.
        RecordsFilePlugin inclusiveSource = new RecordsFilePlugin(RECORDS) {
            @Override
            protected XpoLogHttpResponse sendRequest(Instant startTime, Instant endTime) {
                return super.sendRequest(startTime, endTime.plusMillis(1));
            }
        };
        assertEquals(List.of("a", "b", "c", "d"), ids(init(inclusiveSource, "{}", START)));
    }

    @Test
    public void failedWindowReachesCallerAndIsRequestedAgain() throws Exception {
        // Fails the first request whose window ends after 01:30, then behaves normally.
        RecordsFilePlugin failingOnce = new RecordsFilePlugin(RECORDS) {
            private boolean failed;

            @Override
            protected XpoLogHttpResponse sendRequest(Instant startTime, Instant endTime) {
                if (!failed && endTime.isAfter(Instant.parse("2026-01-01T01:30:00Z"))) {
                    failed = true;
                    throw new IllegalStateException("connection reset");
                }
                return super.sendRequest(startTime, endTime);
            }
        };
        init(failingOnce, "{}", START);
        // These two calls return a and b; the third needs the window holding c, which fails.
        failingOnce.getNext();
        failingOnce.getNext();
        // The source's exception surfaces as PluginIllegalStateException. A later getNext is then
        // expected to request the same window again, yielding c and d with nothing lost.
        assertThrows(PluginIllegalStateException.class, failingOnce::getNext);
        assertEquals(List.of("c", "d"), ids(failingOnce));
    }

    @Test
    public void collectsFromSourceAnsweringNewestFirst() throws Exception {
        // The source answers newest first, yet the ids still come out oldest first.
        assertEquals(List.of("a", "b", "c", "d"), ids(plugin("{'direction':'BACKWARD'}")));
    }

    @Test
    public void pagesThroughTimeFrameWithNextToken() throws Exception {
        // A single window of 10800000 ms, three hours, covers the whole filter, so any split into
        // several requests comes from nextToken paging inside that window.
        assertEquals(List.of("a", "b", "c", "d"),
                ids(plugin("{'direction':'BACKWARD','nextTokenFlow':true,'windowsSizeInMillis':10800000}")));
    }

    @Test
    public void readsRecordsGivenAsUrls() throws Exception {
        File record = folder.newFile();
        // The record's body lives only in this file; the index entry carries only the URL that
        // points to it.
        Files.writeString(record.toPath(), "{\"id\":\"u\",\"time\":\"2026-01-01T01:00:00Z\",\"message\":\"from the url\"}");
        File index = folder.newFile();
        Files.writeString(index.toPath(), "[{\"id\":\"u\",\"time\":\"2026-01-01T01:00:00Z\",\"url\":\"" + record.toURI() + "\"}]");

        // The printed event must be the fetched file's content, not the index entry, which has no
        // message.
        assertTrue(init(new RecordsFilePlugin(index), "{'recordsGivenAsUrl':true}", START).getNext().getStringForPrint().contains("from the url"));
    }

    @Test(expected = PluginErrorResponseException.class)
    public void statusOutsideOkStatusesReachesCaller() throws Exception {
        // The example source always answers 200, so accepting only 201 must make getNext fail with
        // PluginErrorResponseException.
        plugin("{'okHttpStatuses':[201]}").getNext();
    }

    @Test
    public void resumesFromSavedReference() throws Exception {
        RecordsFilePlugin first = plugin("{}");
        first.getNext();
        TimeDataRef saved = new TimeDataRef();
        // The second event from a fresh plugin is b at 00:50; the reference stores it together
        // with a reading point of 01:00.
        saved.setEvent((JsonEvent) first.getNext());
        saved.setLastPointPulled(Instant.parse("2026-01-01T01:00:00Z"));
        RecordsFilePlugin resumed = plugin("{}");
        resumed.goToRef(saved);
        // Resuming from that reference yields only c and d; a and b are not delivered again.
        assertEquals(List.of("c", "d"), ids(resumed));

        TimeDataRef tooOld = new TimeDataRef();
        tooOld.setLastPointPulled(Instant.parse("2020-01-01T00:00:00Z"));
        // A reference from 2020 is older than the look-back reaches, so reading is expected to
        // start at the look-back limit of 01:00, and a and b stay out.
        RecordsFilePlugin limited = plugin(lookBackTo("2026-01-01T01:00:00Z"));
        limited.goToRef(tooOld);
        assertEquals(List.of("c", "d"), ids(limited));
    }

    @Test(expected = PluginIllegalStateException.class)
    public void refusesReferenceOfAnotherType() throws Exception {
        // A DataRef that is not a TimeDataRef must be refused with PluginIllegalStateException.
        plugin("{}").goToRef(new DataRef() {
        });
    }
}
