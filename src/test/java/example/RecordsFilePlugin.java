/*
 * Serves records held in memory as if they came from a remote, time-windowed HTTP source, by
 * implementing the hooks of TimeBasedPlugin. sendRequest builds the response body for one window,
 * extractNextToken and extractRecordsFromEvent read that body back, and getRecordsFromUrlList
 * fetches records that are listed by URL. The state shared between calls is the records list and
 * the NEXT_TOKEN entry of localConfig, which extractNextToken writes and sendRequest reads.
 */
package example;

import api.Direction;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.xpolog.plugins.common.interfaces.services.http.XpoLogHttpResponse;

import impl.timebased.TimeBasedPlugin;
import impl.timebased.TimedPluginConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An example plugin over a JSON file of records, each an object with an "id" and an ISO-8601 "time".
 * Each request answers {"records": [...], "nextToken": ...} with the records in [start, end), in the
 * order its direction expects; with recordsGivenAsUrl it lists each record's "url" instead.
 */
public class RecordsFilePlugin extends TimeBasedPlugin {

    /**
     * Adds nothing to TimedPluginConfiguration; it gives the example a named configuration class
     * to construct.
     */
    public static class Configuration extends TimedPluginConfiguration {

        public Configuration(JsonNode pluginConfiguration) {
            super(pluginConfiguration);
        }
    }

    /**
     * Every record of the file, in file order, loaded once; each request filters and sorts a fresh
     * list of the matching ones.
     */
    private final List<JsonNode> records = new ArrayList<>();

    public RecordsFilePlugin(File recordsFile) throws IOException {
        // The file's top level is expected to be a JSON array; each element is kept as one record.
        mapper.readTree(recordsFile).forEach(records::add);
    }

    @Override
    protected XpoLogHttpResponse sendRequest(Instant startTime, Instant endTime) {
        List<JsonNode> inFrame = new ArrayList<>();
        for (JsonNode record : records) {
            Instant time = getTimeFromEvent(record);
            // Half-open window: for 00:00 to 03:00, a record at 00:00 is kept and e at 03:00 is
            // not. A record without a parsable time makes the whole request throw.
            if (!time.isBefore(startTime) && time.isBefore(endTime)) {
                inFrame.add(record);
            }
        }

        // Sorting oldest first and then reversing for BACKWARD gives newest first, the order in
        // which a backward-reading source answers.
        inFrame.sort(Comparator.comparing(this::getTimeFromEvent));
        if (getPluginConfig().getDirection() == Direction.BACKWARD) {
            Collections.reverse(inFrame);
        }

        int from = 0;
        int to = inFrame.size();
        String nextToken = null;
        // The token is an index into this window's sorted list, so paging relies on the list being
        // rebuilt in the same order on each request. With four records and a limit of 3, the first
        // call returns indexes 0 to 3 with nextToken "3", and the second returns 3 to 4 with null.
        if (getPluginConfig().isActivateNextTokenFlow()) {
            String token = localConfig.get(NEXT_TOKEN);
            from = token == null ? 0 : Integer.parseInt(token);
            to = (int) Math.min(to, from + getPluginConfig().getLimitPerRequest());
            nextToken = to < inFrame.size() ? String.valueOf(to) : null;
        }

        ObjectNode content = mapper.createObjectNode();
        ArrayNode page = content.putArray("records");
        for (JsonNode record : inFrame.subList(from, to)) {
            // In URL mode only each record's url node goes into the page; it is later read back as
            // plain text.
            page.add(getPluginConfig().isRecordGivenAsUrl() ? record.get("url") : record);
        }
        // A null token is written as JSON null. extractNextToken then stores null, which ends
        // paging and makes the next request start again at index 0.
        content.put("nextToken", nextToken);
        // Always answers with status 200; whether 200 counts as success is decided by the
        // configured list of OK statuses.
        return new XpoLogHttpResponse(200, content.toString());
    }

    @Override
    protected List<String> getRecordsFromUrlList(List<String> urlList) {
        List<String> contents = new ArrayList<>();
        for (String url : urlList) {
            try (InputStream in = new URL(url).openStream()) {
                contents.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return contents;
    }

    @Override
    protected void extractNextToken(XpoLogHttpResponse response) throws JsonProcessingException {
        // path returns a missing node rather than null when the key is absent, and textValue gives
        // null for that node or for JSON null, so a body without a token clears the stored one.
        localConfig.put(NEXT_TOKEN, mapper.readTree(response.getContent()).path("nextToken").textValue());
    }

    @Override
    protected List<String> extractRecordsFromEvent(String content) throws JsonProcessingException {
        List<String> texts = new ArrayList<>();
        for (JsonNode record : mapper.readTree(content).get("records")) {
            // URL entries are JSON strings, so asText yields the bare URL without quotes; objects
            // are turned back into JSON text.
            texts.add(record.isTextual() ? record.asText() : record.toString());
        }
        return texts;
    }

    @Override
    public Instant getTimeFromEvent(Object event) {
        // Expects a JsonNode whose time is an ISO-8601 instant such as 2026-01-01T01:30:00Z; any
        // other event type makes the cast throw.
        return Instant.parse(((JsonNode) event).get("time").asText());
    }

    @Override
    public String getIdFromEvent(Object event) {
        return ((JsonNode) event).get("id").asText();
    }
}
