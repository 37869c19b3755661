package org.velbelio.base.web.datainfo.util;

import java.util.HashMap;
import java.util.Map;

public abstract class Utils {

    /**
     * Reads a metadata string of name=value pairs separated by ';', e.g. "run=12; mode = fast"
     * gives {run=12, mode=fast}. Names and values are trimmed; a pair without '=' is skipped.
     */
    public static Map<String, String> parseString(String str) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : str.split(";")) {
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return map;
    }
}
