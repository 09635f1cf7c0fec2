/*
 * One record read from a source, with its id and timestamp kept as separate fields next to the
 * whole JSON object. getStringForPrint returns that object as JSON text.
 */
package api.pojo.event;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;

public class JsonEvent implements Event {

    private final String id;
    private final Instant time;
    private final ObjectNode event;

    public JsonEvent(String id, Instant time, ObjectNode event) {
        this.id = id;
        this.time = time;
        this.event = event;
    }

    public String getId() {
        return id;
    }

    public Instant getTime() {
        return time;
    }

    @Override
    public String getStringForPrint() {
        return event.toString();
    }
}
