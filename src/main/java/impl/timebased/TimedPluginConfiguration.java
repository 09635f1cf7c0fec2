/*
 * Adds the settings a time-windowed data source reads: key names and typed accessors for paging,
 * window size, direction, throttling, accepted HTTP statuses and how far back to look. Unlike the
 * parent, getConfigAsString here throws NullPointerException for a missing key instead of
 * returning null. Accessors without a fallback, such as window size, limit and the flags, fail
 * when their key is missing, while direction and the OK statuses fall back to defaults.
 */
package impl.timebased;

import api.Direction;
import api.pojo.config.PluginConfiguration;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public abstract class TimedPluginConfiguration extends PluginConfiguration {

    public static final String NEXT_TOKEN_FLOW = "nextTokenFlow";
    public static final String MAX_MILLIS_TO_GO_BACK = "maxMillisToGoBack";
    public static final String MAX_MILLIS_TO_GO_FORWARD = "maxMillisToGoForward";
    public static final String LIMIT_PER_REQUSET = "limitPerRequest";
    public static final String WINDOW_SIZE_IN_MILLIS = "windowsSizeInMillis";
    public static final String DIRECTION = "direction";
    public static final String RECORDS_GIVEN_AS_URL = "recordsGivenAsUrl";
    public static final String THROTTLE_SLEEP = "throttlePreventionSleepTimeInMillis";
    public static final String OK_HTTP_STATUSES = "okHttpStatuses";

    public TimedPluginConfiguration(JsonNode pluginConfiguration) {
        super(pluginConfiguration);
    }

    /**
     * Reads asText directly, so a missing key throws NullPointerException, which is printed and
     * rethrown; getName therefore needs the name key to be set.
     */
    @Override
    public String getConfigAsString(String property) {
        try {
            return pluginConfiguration.get(property).asText();
        } catch (Exception e) {
            System.out.println("failed to get property with the key of : " + property + " the value found was " + pluginConfiguration.get(property));
            throw e;
        }
    }

    @Override
    public long getConfigAsLong(String property) {
        try {
            return Long.parseLong(pluginConfiguration.get(property).toString());
        } catch (Exception e) {
            System.out.println("failed to get property with the key of : " + property + " the value found was " + pluginConfiguration.get(property));
            throw e;
        }
    }

    @Override
    public boolean getConfigAsBoolean(String property) {
        try {
            return Boolean.parseBoolean(pluginConfiguration.get(property).toString());
        } catch (Exception e) {
            System.out.println("failed to get property with the key of : " + property + " the value found was " + pluginConfiguration.get(property));
            throw e;
        }
    }

    public boolean isActivateNextTokenFlow(){
        return getConfigAsBoolean(NEXT_TOKEN_FLOW);
    }

    public long getLimitPerRequest() {
        return getConfigAsLong(LIMIT_PER_REQUSET);
    }

    public long getWindowTimeInMillis() {
        return getConfigAsLong(WINDOW_SIZE_IN_MILLIS);
    }

    public String getName(){
        return getConfigAsString(NAME);
    }

    public boolean isRecordGivenAsUrl() {
        return getConfigAsBoolean(RECORDS_GIVEN_AS_URL);
    }

    /**
     * Only text equal to the string form of BACKWARD selects BACKWARD; any other value, or a
     * missing key, gives FORWARD.
     */
    public Direction getDirection() {
        JsonNode directionNode = pluginConfiguration.get(DIRECTION);
        if (directionNode != null) {
            return Direction.BACKWARD.toString().equals(directionNode.asText()) ? Direction.BACKWARD : Direction.FORWARD;
        }

        return Direction.FORWARD;
    }

    /**
     * A missing or empty list falls back to a new list holding only 200.
     */
    public List<Integer> getListOfOkHttpStatuses() {
        List<Integer> configAsListOfIntegers = getConfigAsListOfIntegers(OK_HTTP_STATUSES);
        if (configAsListOfIntegers == null || configAsListOfIntegers.isEmpty()) {
            configAsListOfIntegers = new ArrayList<>();
            configAsListOfIntegers.add(200);
        }

        return configAsListOfIntegers;
    }

    /**
     * A timeToGoBack value in formData takes precedence over maxMillisToGoBack, and is read with
     * the parent's null-returning lookup. "INF" gives -1. Any other value is split on underscores
     * and its third part decoded, so "a_b_60000" gives 60000. Long.decode also accepts 0x or # for
     * hex, and a leading 0 for octal. Fewer than three parts throws
     * ArrayIndexOutOfBoundsException.
     */
    public long getMaxMillisToGoBack() {
        String timeToGoBack = getConfigAsString(this.formData,"timeToGoBack");
        if (timeToGoBack == null) {
            return getConfigAsLong(MAX_MILLIS_TO_GO_BACK);
        }

        if ("INF".equals(timeToGoBack)) {
            return -1;
        }

        return Long.decode(timeToGoBack.split("_")[2]);
    }
}
