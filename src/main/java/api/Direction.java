/*
 * Names the two orders a source can answer in: oldest first (FORWARD) or newest first (BACKWARD).
 */
package api;

public enum Direction {
    FORWARD,
    BACKWARD
}
