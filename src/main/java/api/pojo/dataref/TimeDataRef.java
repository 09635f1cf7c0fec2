/*
 * A saved time-based position that holds how far in time reading had got and the event last
 * delivered. The tests show that the event may stay null and only the instant be set before the
 * reference is passed to goToRef.
 */
package api.pojo.dataref;

import api.pojo.event.JsonEvent;

import java.time.Instant;

public class TimeDataRef extends DataRef {

    private Instant lastPointPulled;
    private JsonEvent event;

    public Instant getLastPointPulled() {
        return lastPointPulled;
    }

    public void setLastPointPulled(Instant lastPointPulled) {
        this.lastPointPulled = lastPointPulled;
    }

    public JsonEvent getEvent() {
        return event;
    }

    public void setEvent(JsonEvent event) {
        this.event = event;
    }
}
