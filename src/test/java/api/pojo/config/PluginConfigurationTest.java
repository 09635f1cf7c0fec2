/*
 * Checks how plugin configurations read JSON settings: the general getters of PluginConfiguration,
 * and the time-based getters of TimedPluginConfiguration with their defaults. Each case builds a
 * configuration straight from inline JSON and reads values back through the getters. A value that
 * cannot be turned into the type asked for must surface as PluginBadConfigException.
 */
package api.pojo.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import api.Direction;
import api.exeptions.PluginBadConfigException;

import com.fasterxml.jackson.databind.JsonNode;

import impl.timebased.TimedPluginConfiguration;

import java.util.List;

import org.junit.Test;

import utils.FileUtil;

public class PluginConfigurationTest {

    /**
     * Lets JSON be written with single quotes inside Java strings; every ' becomes ", so the text
     * itself cannot contain an apostrophe.
     */
    private static JsonNode json(String singleQuoted) throws Exception {
        return FileUtil.mapper.readTree(singleQuoted.replace('\'', '"'));
    }

    private static TimedPluginConfiguration timed(String singleQuoted) throws Exception {
        // Builds the time-based configuration through an empty anonymous subclass, so these tests
        // need no named configuration class.
        return new TimedPluginConfiguration(json(singleQuoted)) {
        };
    }

    @Test
    public void readsSettingsFromJsonConfiguration() throws Exception {
        PluginConfiguration config = new PluginConfiguration(json("{'name':'n','tags':['x','y'],'tag':'z','codes':[1,2],"
                + "'size':5,'count':7,'on':true,'items':[1],'formData':{'k':'v'}}"));

        assertEquals("n", config.getConfigAsString("name"));
        assertNull(config.getConfigAsString("absent"));
        assertEquals(List.of("x", "y"), config.getConfigAsListOfString("tags"));
        // A single string under a list key comes back as a one-element list, as 'z' shows here.
        assertEquals(List.of("z"), config.getConfigAsListOfString("tag"));
        assertEquals(List.of(1, 2), config.getConfigAsListOfIntegers("codes"));
        assertEquals(5, config.getConfigAsLong("size"));
        assertEquals(7, config.getConfigAsInt("count", 3));
        // A missing key gives null for strings and the passed default for ints: 'absent' with
        // default 3 yields 3.
        assertEquals(3, config.getConfigAsInt("absent", 3));
        assertTrue(config.getConfigAsBoolean("on"));
        assertEquals(1, config.getConfigAsArrayNode("items").size());
        // formData is read as a nested object, separate from the top-level keys.
        assertEquals("v", config.getFromData().get("k").asText());
    }

    @Test
    public void readsTimeBasedSettingsAndTheirDefaults() throws Exception {
        // With no direction or status list set, the defaults are FORWARD and a list holding only
        // 200; maxMillisToGoBack comes from the top-level key.
        TimedPluginConfiguration defaults = timed("{'maxMillisToGoBack':5,'formData':{}}");
        assertEquals(Direction.FORWARD, defaults.getDirection());
        assertEquals(List.of(200), defaults.getListOfOkHttpStatuses());
        assertEquals(5, defaults.getMaxMillisToGoBack());

        TimedPluginConfiguration set = timed("{'direction':'BACKWARD','okHttpStatuses':[200,204],"
                + "'maxMillisToGoBack':5,'formData':{'timeToGoBack':'a_b_3600000'}}");
        assertEquals(Direction.BACKWARD, set.getDirection());
        assertEquals(List.of(200, 204), set.getListOfOkHttpStatuses());
        // formData.timeToGoBack, here 'a_b_3600000', takes priority over the top-level value of 5
        // and gives 3600000.
        assertEquals(3600000, set.getMaxMillisToGoBack());
        // A timeToGoBack of 'INF' is reported as -1, even with no top-level maxMillisToGoBack.
        assertEquals(-1, timed("{'formData':{'timeToGoBack':'INF'}}").getMaxMillisToGoBack());
    }

    @Test(expected = PluginBadConfigException.class)
    public void malformedListIsBadConfig() throws Exception {
        // The string 'x' in the status list must raise PluginBadConfigException, not some other
        // exception type.
        timed("{'okHttpStatuses':['x']}").getListOfOkHttpStatuses();
    }
}
