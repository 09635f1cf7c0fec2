/*
 * Wraps a JSON configuration tree and reads typed values from it by key. The constructor keeps the
 * tree and caches its formData child, which getFromData returns. Each getter looks the key up on
 * the root, or on a given node in the two overloads that take one. On failure a getter prints the
 * key and the value it found, then rethrows; the two list getters that parse through
 * FileUtil.mapper wrap the error in PluginBadConfigException instead.
 */
package api.pojo.config;

import api.exeptions.PluginBadConfigException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import utils.FileUtil;

public class PluginConfiguration {

    /**
     * Key under which the configuration holds its name.
     */
    public static final String NAME = "name";

    protected JsonNode pluginConfiguration;
    protected JsonNode formData;

    /**
     * A null tree is accepted and leaves formData null, but every getter that reads the root then
     * fails with NullPointerException.
     */
    public PluginConfiguration(JsonNode pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
        if (pluginConfiguration != null) {
            this.formData = getConfigAsJsonNode("formData");
        }
    }

    public String getConfigAsString(String property) {
        return getConfigAsString(pluginConfiguration, property);
    }


    /**
     * An absent key yields null; otherwise asText is used, so a number node 5000 comes back as the
     * string "5000".
     */
    public String getConfigAsString(JsonNode node, String property) {
        try {
            return node.get(property) == null ? null : node.get(property).asText();
        } catch (Exception e) {
            System.out.println("failed to get property with the key of : " + property + " the value found was " + node.get(property));
            throw e;
        }
    }

    public List<String> getConfigAsListOfString(String property) {
        return getConfigAsListOfString(pluginConfiguration, property);
    }

    /**
     * An array node is converted element by element into String[]; any other node becomes a
     * one-element list of its text, so both "a" and ["a"] give ["a"]. The list from Arrays.asList
     * is fixed-size, so callers can't add to or remove from it.
     */
    public List<String> getConfigAsListOfString(JsonNode node, String property) {
        try {
            JsonNode jsonNode = node.get(property);
            if (jsonNode == null) {
                return null;
            }

            if (jsonNode instanceof ArrayNode) {
                return Arrays.asList(FileUtil.mapper.treeToValue(jsonNode, String[].class));
            } else {
                return Collections.singletonList(jsonNode.asText());
            }
        } catch (Exception e) {
            String message = "failed to get property with the key of : " + property + " the value found was " + node.get(property);
            System.out.println(message);
            throw new PluginBadConfigException(message, e);
        }
    }

    /**
     * An absent key yields null. Unlike the string version there is no single-value fallback: the
     * node goes straight to conversion into Integer[], and any conversion failure becomes
     * PluginBadConfigException.
     */
    public List<Integer> getConfigAsListOfIntegers(String property) {
        try {
            JsonNode jsonNode = pluginConfiguration.get(property);
            if (jsonNode == null) {
                return null;
            }

            return Arrays.asList(FileUtil.mapper.treeToValue(jsonNode, Integer[].class));
        } catch (Exception e) {
            String message = "failed to get property with the key of : " + property + " the value found was " + pluginConfiguration.get(property);
            System.out.println(message);
            throw new PluginBadConfigException(message, e);
        }
    }

    /**
     * The node's JSON text is parsed, so a number node 5000 parses but a quoted "5000" keeps its
     * quotes and throws NumberFormatException. A missing key throws NullPointerException; both are
     * printed and rethrown.
     */
    public long getConfigAsLong(String property) {
        try {
            return Long.parseLong(pluginConfiguration.get(property).toString());
        } catch (Exception e) {
            System.out.println("failed to get property with the key of : " + property + " the value found was " + pluginConfiguration.get(property));
            throw e;
        }
    }

    /**
     * Only an absent key yields the default; a present value goes through asInt, which gives 0 for
     * text that is not a number.
     */
    public int getConfigAsInt(String property, int defaultValue) {
        try {
            if (pluginConfiguration.get(property) == null) {
                return defaultValue;
            }

            return pluginConfiguration.get(property).asInt();
        } catch (Exception e) {
            System.out.println("failed to get property with the key of : " + property + " the value found was " + pluginConfiguration.get(property));
            throw e;
        }
    }

    /**
     * An absent key yields null; a value that is not an array throws ClassCastException, which is
     * printed and rethrown.
     */
    public ArrayNode getConfigAsArrayNode(String property) {
        try {
            return (ArrayNode) pluginConfiguration.get(property);
        } catch (Exception e) {
            System.out.println("failed to get property with the key of : " + property + " the value found was " + pluginConfiguration.get(property));
            throw e;
        }
    }

    public JsonNode getConfigAsJsonNode(String property) {
        try {
            return pluginConfiguration.get(property);
        } catch (Exception e) {
            System.out.println("failed to get property with the key of : " + property + " the value found was " + pluginConfiguration.get(property));
            throw e;
        }
    }

    /**
     * This also parses the JSON text, so only an unquoted true gives true. A quoted "true" or any
     * other value gives false, and a missing key throws NullPointerException.
     */
    public boolean getConfigAsBoolean(String property) {
        try {
            return Boolean.parseBoolean(pluginConfiguration.get(property).toString());
        } catch (Exception e) {
            System.out.println("failed to get property with the key of : " + property + " the value found was " + pluginConfiguration.get(property));
            throw e;
        }
    }

    public JsonNode getPluginConfiguration() {
        return pluginConfiguration;
    }

    /**
     * Returns the formData child cached by the constructor, which is null when the tree has no
     * such key.
     */
    public JsonNode getFromData() {
        return formData;
    }
}
