/*
 * Wires the example plugin up the way a host would. It builds the plugin over the records file,
 * calls init with the configuration and an optional filter, then prints events until getNext
 * returns null.
 */
package example;

import api.pojo.event.Event;
import api.pojo.filter.Filter;

import java.io.File;
import java.time.Instant;

import utils.FileUtil;

/**
 * The host's part: PrintEvents CONFIG_FILE RECORDS_FILE [FILTER_START FILTER_END] prints every event.
 */
public class PrintEvents {

    public static void main(String[] args) throws Exception {
        RecordsFilePlugin plugin = new RecordsFilePlugin(new File(args[1]));
        // With exactly three arguments the third is ignored and no filter is used; both filter
        // ends must be given.
        Filter filter = args.length > 3 ? new Filter(Instant.parse(args[2]), Instant.parse(args[3])) : null;
        plugin.init(new RecordsFilePlugin.Configuration(FileUtil.mapper.readTree(new File(args[0]))), filter);
        for (Event event = plugin.getNext(); event != null; event = plugin.getNext()) {
            System.out.println(event.getStringForPrint());
        }
    }
}
