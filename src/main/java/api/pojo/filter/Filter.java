package api.pojo.filter;

import java.time.Instant;

/**
 * The time range a host asks for; either end may be null.
 */
public class Filter {

    private final Instant startTime;
    private final Instant endTime;

    public Filter(Instant startTime, Instant endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }
}
