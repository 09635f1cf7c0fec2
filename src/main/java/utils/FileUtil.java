/*
 * Holds one shared Jackson ObjectMapper that the plugins, the example and the tests all read JSON
 * with.
 */
package utils;

import com.fasterxml.jackson.databind.ObjectMapper;

public class FileUtil {

    public static final ObjectMapper mapper = new ObjectMapper();
}
