/*
 * Unchecked error for input or a state the plugin cannot handle, such as a failed request or a
 * reference of the wrong type.
 */
package api.exeptions;

public class PluginIllegalStateException extends RuntimeException {

    public PluginIllegalStateException(String message) {
        super(message);
    }

    public PluginIllegalStateException(Throwable cause) {
        super(cause);
    }
}
