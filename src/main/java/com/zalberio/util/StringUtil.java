package com.zalberio.util;

/**
 * String helpers for SQL text.
 */
public class StringUtil {

    /**
     * Replaces each occurrence of symbol (quoted or not) in sql by the bind variable "?".
     * SQL without the symbol comes back unchanged, so the call may be repeated.
     */
    public static String makeSymbolIntoBindVariable(String sql, String symbol) {
        return sql.replace("'" + symbol + "'", "?").replace(symbol, "?");
    }
}
