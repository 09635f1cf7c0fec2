/*
 * Unchecked error raised when a source answers with a status that is not in the accepted list.
 */
package api.exeptions;

public class PluginErrorResponseException extends RuntimeException {

    public PluginErrorResponseException(String message) {
        super(message);
    }
}
