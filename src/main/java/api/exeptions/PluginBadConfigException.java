/*
 * Unchecked error for a configuration value that cannot be read as the type asked for, such as a
 * non-numeric status in a list.
 */
package api.exeptions;

public class PluginBadConfigException extends RuntimeException {

    public PluginBadConfigException(String message) {
        super(message);
    }

    public PluginBadConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
