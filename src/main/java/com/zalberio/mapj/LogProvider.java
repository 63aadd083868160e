package com.zalberio.mapj;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The library's loggers (commons-logging underneath).
 */
public class LogProvider {
    private static final Log s_log = LogFactory.getLog("com.zalberio");

    /** The shared library logger. */
    public static Log getLog() {
        return s_log;
    }

    public static Log getLog(String name) {
        return LogFactory.getLog(name);
    }
}
