package com.zalberio.mapj;

/**
 * Parses one line of a geoset file, such as <code>"\TABLE\1\ZOOM\MIN" = "0"</code>.
 */
class KeyValueParser {

    /** The line holds a key and a value. */
    static final int FOUND = 0;
    /** The line is not in the section named by the prefix. */
    static final int NOT_IN_SECTION = 1;
    /** The line is in the section but holds no key and value. */
    static final int MALFORMED = 2;
    /** The value is not closed on this line; it continues on the next. */
    static final int INCOMPLETE = 3;

    /**
     * Parses a line of the section named by prefix (e.g. <code>"\GEOSET</code> or
     * <code>"\TABLE\1</code>, leading quote included). The prefix is matched ignoring case and
     * leading white space. On FOUND, keyValue[0] holds the key in upper case (e.g. ZOOM\MIN) and
     * keyValue[1] the value without its quotes.
     */
    static int parseKeyValuePair(String prefix, String line, String[] keyValue) {
        String p = prefix.trim();
        String s = line.trim();
        if (!s.regionMatches(true, 0, p, 0, p.length())) return NOT_IN_SECTION;
        int pos = p.length();
        if (pos >= s.length()) return INCOMPLETE;
        char c = s.charAt(pos);
        if (c == '"') return MALFORMED;
        if (c != '\\') return NOT_IN_SECTION;
        int keyEnd = s.indexOf('"', pos + 1);
        if (keyEnd == -1) return INCOMPLETE;
        int eq = s.indexOf('=', keyEnd + 1);
        if (eq == -1) return INCOMPLETE;
        int valStart = s.indexOf('"', eq + 1);
        if (valStart == -1) return INCOMPLETE;
        int valEnd = s.indexOf('"', valStart + 1);
        if (valEnd == -1) return INCOMPLETE;
        String key = s.substring(pos + 1, keyEnd);
        if (key.length() == 0) return MALFORMED;
        keyValue[0] = key.toUpperCase();
        keyValue[1] = s.substring(valStart + 1, valEnd);
        return FOUND;
    }
}
