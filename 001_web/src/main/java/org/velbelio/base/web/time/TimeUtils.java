package org.velbelio.base.web.time;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Date format helpers for the session's dateFormat, which is written with strftime-style codes
 * as JavaScript date pickers take them.</p>
 */
public abstract class TimeUtils {
    private static final String DEFAULT_FORMAT = "dd/MMM/yyyy HH:mm:ss";
    private static final Map<Character, String> CODES = new HashMap<Character, String>();
    static {
        String[] codes = {"Y", "yyyy", "y", "yy", "m", "MM", "b", "MMM", "B", "MMMM", "d", "dd", "e", "d",
                "a", "EEE", "A", "EEEE", "H", "HH", "I", "hh", "M", "mm", "S", "ss", "p", "a", "j", "DDD",
                "Z", "z", "%", "%"};
        for (int i = 0; i < codes.length; i += 2) {
            CODES.put(codes[i].charAt(0), codes[i + 1]);
        }
    }

    /**
     * Turns a strftime-style format into a SimpleDateFormat pattern, e.g. "%Y-%m-%d %H:%M" gives
     * "yyyy-MM-dd HH:mm". Other text stays literal, quoted where it holds letters. null gives
     * dd/MMM/yyyy HH:mm:ss.
     */
    public static String convertToSimpleDateFormat(String format) {
        if (format == null) {
            return DEFAULT_FORMAT;
        }
        StringBuilder pattern = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '%' && i + 1 < format.length() && CODES.containsKey(format.charAt(i + 1))) {
                pattern.append(quote(literal.toString()));
                literal.setLength(0);
                pattern.append(CODES.get(format.charAt(++i)));
            } else {
                literal.append(c);
            }
        }
        return pattern.append(quote(literal.toString())).toString();
    }

    private static String quote(String literal) {
        String escaped = literal.replace("'", "''");
        return literal.matches("(?s).*[A-Za-z].*") ? "'" + escaped + "'" : escaped;
    }
}
