/*
 * Pulls events from an HTTP provider in time windows, moving forward from a time-based position
 * until a window yields events or the latest allowed time is reached. getNext refills the
 * inherited buffer through loadBufferThatBeginsFrom when the buffer is empty. That method walks
 * fixed-size windows and passes each one to eventsByTimeFrame, which pages either by a next token
 * or by shifting the time range, and stages the parsed events in tempBuffer before moving them to
 * the buffer. The TimeDataRef position records the end of the last window and the last delivered
 * event; the refill start is taken from both, and events already delivered are dropped. Subclasses
 * supply the request, record extraction, token extraction and each event's id and time.
 */
package impl.timebased;

import api.Direction;
import api.exeptions.PluginBadConfigException;
import api.exeptions.PluginErrorResponseException;
import api.exeptions.PluginIllegalStateException;
import api.pojo.dataref.DataRef;
import api.pojo.dataref.TimeDataRef;
import api.pojo.event.Event;
import api.pojo.event.JsonEvent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.xpolog.plugins.common.interfaces.services.http.XpoLogHttpResponse;

import impl.AbstractDataSourcePlugin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class TimeBasedPlugin extends AbstractDataSourcePlugin {
    /**
     * Sentinel that getStartingTime treats as "no point set"; it is compared by reference, not
     * with equals.
     */
    public static final Instant DEFAULT_TIME = Instant.MIN;
    /**
     * Orders events by ascending time. It is used to find the newest staged event and to sort each
     * window's results.
     */
    public static final Comparator<JsonEvent> JSON_WRAPPER_BY_TIME_COMPARATOR = Comparator.comparing(JsonEvent::getTime);


    public static final String NEXT_TOKEN = "NEXT_TOKEN";

    /**
     * Events of the window being collected. The list is emptied before each window and moved into
     * buffer only after the whole window succeeds, so a failed window adds nothing to buffer.
     */
    protected List<JsonEvent> tempBuffer = new ArrayList<>();
    /**
     * Holds NEXT_TOKEN between requests. The token loop reads it after each request, so paging
     * continues only while a non-empty token is stored here.
     */
    protected Map<String, String> localConfig = new HashMap<>();

    protected TimeDataRef getTimedDataRef() {
        return getTimedDataRef(currentPosition);
    }

    /**
     * Any other position, including null (instanceof is false for null), throws
     * PluginBadConfigException.
     */
    protected TimeDataRef getTimedDataRef(DataRef dataRef) {
        if (dataRef instanceof TimeDataRef) {
            return (TimeDataRef) dataRef;
        } else {
            throw new PluginBadConfigException("currentPosition is not time based");
        }
    }

    protected TimeDataRef createNewDataRefObject() {
        return new TimeDataRef();
    }

    /**
     * A null reference only clears the position, so the next load starts at the earliest allowed
     * time. For any other reference the buffers are cleared first, so events loaded for the old
     * position are not returned after the jump.
     */
    @Override
    public void goToRef(DataRef ref) {
        if (ref == null) {
            this.currentPosition = null;
            return;
        }

        if (!(ref instanceof TimeDataRef)) {
            throw new PluginIllegalStateException("Reference is not type of TimeDataRef");
        }

        clearBuffers();
        currentPosition = ref;
        if (isReferenceBroken()) {
            logger.error("dataRef was broken. the old reference was : with the time of  " + getTimedDataRef().getLastPointPulled() +
                    (getTimedDataRef().getEvent() != null ? " and event of " + getTimedDataRef().getEvent().getStringForPrint() : " "));
            fixReference();
        }
    }

    protected abstract XpoLogHttpResponse sendRequest(Instant startTime, Instant endTime) throws Exception;

    /**
     * A position is broken when its last pulled point is older than now minus maxMillisToGoBack; a
     * position without a point is never broken.
     */
    protected boolean isReferenceBroken() {
        Instant lastValidPoint = getLastValidPoint();
        return getTimedDataRef().getLastPointPulled() != null && getTimedDataRef().getLastPointPulled().isBefore(lastValidPoint);
    }

    /**
     * Moves the point up to the oldest allowed time. For example, with maxMillisToGoBack at
     * 86400000 a point three days old becomes now minus one day; a null point also gets that time.
     */
    protected void fixReference() {
        // reference timed DataRef is broken.
        Instant newRefPoint = getTimedDataRef().getLastPointPulled();
        Instant lastValidPoint = getLastValidPoint();
        if (newRefPoint != null) {
            if (newRefPoint.isBefore(lastValidPoint)) {
                newRefPoint = lastValidPoint;
            } // else we leave the same ref as before
        } else {
            newRefPoint = lastValidPoint;
        }

        getTimedDataRef().setLastPointPulled(newRefPoint);
    }

    protected Instant getLastValidPoint() {
        // This reads the raw maxMillisToGoBack key, so the formData override in
        // getMaxMillisToGoBack does not affect this check.
        return Instant.now().minus(pluginConfig.getConfigAsLong(TimedPluginConfiguration.MAX_MILLIS_TO_GO_BACK), ChronoUnit.MILLIS);
    }

    /**
     * Returns the later of the filter start and now minus getMaxMillisToGoBack. Any failure
     * becomes PluginBadConfigException, and the cause is not attached.
     */
    protected Instant getTimeOfFirstPossibleEvent() {
        try {
            long maxMillisToGoBack = getPluginConfig().getMaxMillisToGoBack();
            Instant earliestTimeFromConfig = Instant.now().minus(maxMillisToGoBack, ChronoUnit.MILLIS);


            if (filter == null || filter.getStartTime() == null) {
                return earliestTimeFromConfig;
            }

            return getLatest(filter.getStartTime(), earliestTimeFromConfig);
        } catch (Exception e) {
            throw new PluginBadConfigException("failed to get earliest possible time");
        }
    }

    /**
     * Returns the earlier of the filter end and now plus maxMillisToGoForward. A missing forward
     * key throws here, before the try, and is not wrapped.
     */
    protected Instant getTimeOfLastPossibleEvent() {
        long maxMillisToGoForward = pluginConfig.getConfigAsLong(TimedPluginConfiguration.MAX_MILLIS_TO_GO_FORWARD);
        Instant latestTimeFromConfig = Instant.now().plus(maxMillisToGoForward, ChronoUnit.MILLIS);

        try {
            if (filter == null || filter.getEndTime() == null) {
                return latestTimeFromConfig;
            }

            return getEarliest(filter.getEndTime(), latestTimeFromConfig);
        } catch (Exception e) {
            throw new PluginBadConfigException("failed to get earliest possible time");
        }
    }

    /**
     * eventsByTimeFrame either returns true or throws, so staged events reach buffer only when the
     * whole frame succeeded.
     */
    protected void requestByTimeFrame(Instant startTime, Instant endTime) {
        tempBuffer.clear();
        if (eventsByTimeFrame(startTime, endTime)) {
            buffer.addAll(tempBuffer);
            tempBuffer.clear();
        }
    }

    /**
     * The token flow repeats the full-range request until NEXT_TOKEN is empty; the time flow
     * narrows the range after each response. PluginErrorResponseException passes through
     * unchanged, and every other failure is wrapped in PluginIllegalStateException.
     */
    protected boolean eventsByTimeFrame(Instant startTime, Instant endTime) {
        Instant curStartTime = startTime;
        Instant curEndTime = endTime;
        // Reset here so a token left over from an earlier frame does not continue paging into this
        // one.
        localConfig.put(NEXT_TOKEN, null);

        try {
            if (this.getPluginConfig().isActivateNextTokenFlow()) {
                do {
                    loadEventsFromSingleRequestAndReturnIsValid(startTime, endTime);
                } while (StringUtils.isNotEmpty(localConfig.get(NEXT_TOKEN)));
            } else {
                boolean responseContainedValidData = false;
                do {
                    // Nothing staged yet, so the first request covers the full frame.
                    if (tempBuffer.isEmpty()) {
                        curStartTime = startTime;
                        curEndTime = endTime;
                    } else {
                        // continue from the latest collected event, shifted by the window size in the configured direction
                        JsonEvent latestEvent = Collections.max(tempBuffer, JSON_WRAPPER_BY_TIME_COMPARATOR);

                        // Example: going forward with a window of 60000 and the newest staged
                        // event at 10:00:20, the next start is 10:01:20. Going backward, the end
                        // becomes 09:59:20 instead.
                        long millisToShift = getPluginConfig().getWindowTimeInMillis();
                        if (getPluginConfig().getDirection() == Direction.BACKWARD) {
                            curEndTime = latestEvent.getTime().minusMillis(millisToShift);
                        } else {
                            curStartTime = latestEvent.getTime().plusMillis(millisToShift);
                        }
                    }

                    // An inverted range ends paging without sending a request.
                    if (curStartTime.isAfter(curEndTime)) {
                        responseContainedValidData = false;
                    } else {
                        responseContainedValidData = loadEventsFromSingleRequestAndReturnIsValid(curStartTime, curEndTime);
                    }

                } while (responseContainedValidData);
            }

            return true;
        } catch (PluginErrorResponseException e) {
            // in case of error response we want to inform the client.
            throw e;
        } catch (Exception e) {
            // the frame failed: the client must not take it as empty, or its events are skipped
            logger.error("failed at collecting events", e);
            throw new PluginIllegalStateException(e);
        }
    }

    private boolean loadEventsFromSingleRequestAndReturnIsValid(Instant startTime, Instant endTime) throws Exception {
        List<String> records = getRecordsFromSingleRequest(startTime, endTime);
        return loadFromListToLocalBuffer(records, startTime, endTime);
    }

    /**
     * The throttle sleep follows every response, including unsuccessful ones, and comes before the
     * status check. A missing throttle key throws before any request is sent.
     */
    private List<String> getRecordsFromSingleRequest(Instant startTime, Instant endTime) throws Exception {
        long sleepTime = pluginConfig.getConfigAsLong(TimedPluginConfiguration.THROTTLE_SLEEP);
        XpoLogHttpResponse response = sendRequest(startTime, endTime);

        // A subclass must always return a response; null aborts the frame.
        if (response == null) {
            throw new PluginIllegalStateException("the response is null");
        }

        if (sleepTime > 0) {
            Thread.sleep(sleepTime);
        }

        // Only a status in the configured list counts as success; the list is 200 alone when none
        // is configured.
        if (getPluginConfig().getListOfOkHttpStatuses().contains(response.getStatusCode())) {
            String content = response.getContent();

            List<String> records = extractRecordsFromEvent(content);

            // An empty page clears the token, which is what ends the token loop.
            if (this.getPluginConfig().isActivateNextTokenFlow()) {
                if (!records.isEmpty()) {
                    extractNextToken(response);
                } else {
                    localConfig.put(NEXT_TOKEN, null);
                }
            }

            if (this.getPluginConfig().isRecordGivenAsUrl()) {
                records = getRecordsFromUrlList(records);
            }

            return records;
        }
        logger.error("response was not successful");
        logger.error(response.getContent());
        logger.error(String.valueOf(response.getStatusCode()));
        throw new PluginErrorResponseException("the response from the provider wasn't successful, please see the errors");
    }

    protected abstract List<String> getRecordsFromUrlList(List<String> urlList);

    protected abstract void extractNextToken(XpoLogHttpResponse response) throws JsonProcessingException;

    protected abstract List<String> extractRecordsFromEvent(String content) throws Exception;

    /**
     * In backward direction records are converted first to last, and in forward direction last to
     * first. The scan stops at a record with the id of the position's last event, or at one older
     * than that event. The kept events in [start, end) are sorted by ascending time and inserted
     * at the front of tempBuffer. The method returns whether any were kept, and returns false for
     * an empty list without parsing anything.
     */
    private boolean loadFromListToLocalBuffer(List<String> records, Instant startTime, Instant endTime) {
        if (records.isEmpty()) return false;

        int i = 0;
        int lastIndex = records.size() - 1;
        List<JsonEvent> newRecords = new ArrayList<>();
        ObjectNode event;
        while (i < records.size()) {
            try {
                String recordToConvert; // in backward direction we convert from the first index to the last.
                if (getPluginConfig().getDirection() == Direction.BACKWARD) {
                    recordToConvert = records.get(i);
                } else { // in forward direction we convert from last to first.
                    recordToConvert = records.get(lastIndex - i);
                }

                event = mapper.readValue(recordToConvert, ObjectNode.class);
                JsonEvent curRecord = eventObjectToJsonWrapper(event);

                // Example: if the position's event has id x and time 10:00:05, a record with id x
                // or time 10:00:04 stops the scan, and records after it in scan order are never
                // read.
                if (currentPosition != null &&
                        ((getTimedDataRef().getEvent() != null && getTimedDataRef().getEvent().getId().equals(curRecord.getId())) ||
                                (getTimedDataRef().getEvent() != null && getTimedDataRef().getEvent().getTime().isAfter(curRecord.getTime())))) {
                    // reached the last event already pulled or an older one, stop collecting
                    break;
                }

                newRecords.add(curRecord);
            } catch (Exception e) {
                throw new PluginIllegalStateException(e);
            }
            i++;
        }

        // Start is inclusive and end exclusive, so an event exactly at the end is picked up by the
        // next window.
        newRecords = newRecords.stream()
                .filter(record -> !record.getTime().isBefore(startTime) && record.getTime().isBefore(endTime))
                .sorted(JSON_WRAPPER_BY_TIME_COMPARATOR)
                .collect(Collectors.toList());

        // Later pages are placed before earlier ones.
        tempBuffer.addAll(0, newRecords);

        return !newRecords.isEmpty();
    }

    private JsonEvent eventObjectToJsonWrapper(ObjectNode event) {
        String id = getIdFromEvent(event);
        Instant timeFieldInstant = getTimeFromEvent(event);
        return new JsonEvent(id, timeFieldInstant, event);
    }

    /**
     * Returns null only when a refill also found nothing up to the latest allowed time.
     */
    @Override
    public Event getNext() throws Exception {
        if (isRefreshRequired()) {
            loadBufferThatBeginsFrom(getStartingTime(currentPosition));
        }

        if (buffer.isEmpty()) {
            // no more events for pulling.
            return null;
        }

        return getNextDataElement();
    }

    protected boolean isRefreshRequired() {
        return buffer.isEmpty();
    }

    /**
     * Stores the event in the position so later loads stop at it. The cast relies on buffer
     * holding only the JsonEvents copied from tempBuffer.
     */
    private Event getNextDataElement() {
        Event event = buffer.poll();
        if (event != null) {
            getTimedDataRef().setEvent((JsonEvent) event);
        }
        return event;
    }

    /**
     * A null position starts at the earliest allowed time. Otherwise the start is the earlier of
     * the last event's time and the last pulled point, so a refill never starts after the last
     * delivered event.
     */
    public Instant getStartingTime(DataRef currentPosition) {
        if (currentPosition == null) {
            return getTimeOfFirstPossibleEvent();
        }

        if (currentPosition instanceof TimeDataRef) {
            TimeDataRef currentTimePosition = (TimeDataRef) currentPosition;

            // Both points must not be the sentinel, or there is nothing to resume from.
            if (currentTimePosition.getLastPointPulled() == DEFAULT_TIME &&
                    (currentTimePosition.getEvent() == null || currentTimePosition.getEvent().getTime() == DEFAULT_TIME)) {
                throw new PluginBadConfigException("both times are null and we dont have point to refer to ");
            }

            if (currentTimePosition.getEvent() != null) {
                return getEarliest(currentTimePosition.getEvent().getTime(), currentTimePosition.getLastPointPulled());
            }

            return currentTimePosition.getLastPointPulled();
        }

        throw new PluginIllegalStateException("in timed plugin the dataref should be from type time");
    }

    protected Instant getEarliest(Instant first, Instant second) {
        return first.isBefore(second) ? first : second;
    }

    protected Instant getLatest(Instant first, Instant second) {
        return first.isAfter(second) ? first : second;
    }

    /**
     * Example: with a window of 60000, starting at 10:00:00 and a latest time of 10:02:30, the
     * frames are 10:00–10:01, 10:01–10:02 and 10:02–10:02:30, stopping early at the first frame
     * that fills buffer. The loop also ends once a frame was clamped to the same
     * latestPossibleTime object, or when start equals end, in which case no request is sent.
     */
    protected void loadBufferThatBeginsFrom(Instant timestamp) {
        long timePeriodForBufferInMillis = this.getPluginConfig().getWindowTimeInMillis();

        Instant latestPossibleTime = getTimeOfLastPossibleEvent();
        Instant timeFrameStart;
        Instant timeFrameEnd = timestamp;
        do {
            timeFrameStart = timeFrameEnd;
            timeFrameEnd = timeFrameStart.plus(timePeriodForBufferInMillis, ChronoUnit.MILLIS);
            if (timeFrameEnd.isAfter(latestPossibleTime)) {
                timeFrameEnd = latestPossibleTime;
            }

            if (timeFrameStart.equals(timeFrameEnd)) {
                break;
            }

            try {
                requestByTimeFrame(timeFrameStart, timeFrameEnd);
            } catch (Exception e) {
                logger.error("request failed , stopping collection");
                throw e;
            }
        } while (buffer.isEmpty() && timeFrameEnd != latestPossibleTime);

        if (currentPosition == null) {
            currentPosition = createNewDataRefObject();
        }

        // The end of the last frame tried becomes the pulled point even when no events were found,
        // so the next refill resumes from there.
        getTimedDataRef().setLastPointPulled(timeFrameEnd);
    }

    /**
     * Also drops events staged for a window in progress.
     */
    @Override
    public void clearBuffers() {
        super.clearBuffers();
        tempBuffer.clear();
    }

    @Override
    public Class<? extends DataRef> getReferenceClassType() {
        return TimeDataRef.class;
    }


    public abstract Instant getTimeFromEvent(Object event);

    public abstract String getIdFromEvent(Object event);

    /**
     * pluginConfig must hold a TimedPluginConfiguration, or this cast throws ClassCastException.
     */
    @Override
    public TimedPluginConfiguration getPluginConfig() {
        return (TimedPluginConfiguration) this.pluginConfig;
    }
}
