package com.zalberio.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The logger of the util package (commons-logging underneath).
 */
public class UtilLogProvider {
    private static final Log s_log = LogFactory.getLog("com.zalberio.util");

    public static Log getLog() {
        return s_log;
    }
}
