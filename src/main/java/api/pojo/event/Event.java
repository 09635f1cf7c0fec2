/*
 * Common type for whatever a plugin's getNext returns; it only has to give printable text.
 */
package api.pojo.event;

public interface Event {

    String getStringForPrint();
}
