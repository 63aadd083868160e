package com.zalberio.util;

import java.awt.GraphicsEnvironment;

/**
 * Facts about the hosting virtual machine.
 */
public class VMInfo {
    private static boolean s_fontsLoaded = false;

    /** Java 17 has no applet host, so this is false unless an applet viewer marks itself. */
    public static boolean isInsideApplet() {
        try {
            return System.getProperty("browser") != null;
        } catch (SecurityException e) {
            return true;
        }
    }

    /** Warms up font loading once; never fails. */
    public static synchronized void preloadFonts() {
        if (s_fontsLoaded) {
            return;
        }
        s_fontsLoaded = true;
        try {
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        } catch (Throwable t) {
            // fonts load lazily later
        }
    }
}
