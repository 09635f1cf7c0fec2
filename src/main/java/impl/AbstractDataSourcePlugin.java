/*
 * Shared base for plugins that a host drives. init stores the configuration and filter, then the
 * host calls getNext over and over and may call goToRef to resume from a saved DataRef. Subclasses
 * supply those two methods and getReferenceClassType, and they can queue events that are waiting
 * to be returned in buffer.
 */
package impl;

import api.pojo.config.PluginConfiguration;
import api.pojo.dataref.DataRef;
import api.pojo.event.Event;
import api.pojo.filter.Filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.FileUtil;

public abstract class AbstractDataSourcePlugin {

    /**
     * getClass names the concrete subclass, so each plugin logs under its own class name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final ObjectMapper mapper = FileUtil.mapper;
    /**
     * FIFO queue of events waiting to be returned; clearBuffers drops whatever is still queued.
     */
    protected final Queue<Event> buffer = new LinkedList<>();

    protected DataRef currentPosition;
    protected Filter filter;
    protected PluginConfiguration pluginConfig;

    /**
     * Called by the host first: hands the plugin its configuration and an optional time filter.
     */
    public void init(PluginConfiguration pluginConfig, Filter filter) {
        this.pluginConfig = pluginConfig;
        this.filter = filter;
    }

    public abstract void goToRef(DataRef ref);

    public abstract Event getNext() throws Exception;

    public abstract Class<? extends DataRef> getReferenceClassType();

    public void clearBuffers() {
        buffer.clear();
    }

    public PluginConfiguration getPluginConfig() {
        return pluginConfig;
    }
}
