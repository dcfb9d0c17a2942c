package org.ow2.jasmine.probe.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts comma separated values.
 */
public final class CsvConverter {

    private CsvConverter() {
    }

    /**
     * @param csv comma separated items, may be null
     * @return the items, trimmed; an empty list for a null or empty string
     */
    public static List<String> csv2list(String csv) {
        List<String> list = new ArrayList<String>();
        if (csv == null || csv.trim().isEmpty()) {
            return list;
        }
        // Items are trimmed but not dropped, so "a,,b" gives a, "", b; split drops trailing empty
        // items, so "a," gives only a.
        for (String item : csv.split(",")) {
            list.add(item.trim());
        }
        return list;
    }
}
