package com.zalberio.graphics;

import com.zalberio.util.LicenseManager;

import java.awt.Font;

/**
 * Utility class for generating the evaluation watermark.
 */
public class EvalWatermark {
    private static final int FONT_SIZE_BASE = 100;
    private static final String evalMessage;
    private final static Font defaultFont;

    private static final LicenseManager registration = new LicenseManager();

    /**
     * Decode the evaluation message.
     */
    static {
        char[] chars1 = {'N', 'c', 's', 'Y', 'v', 'u', 'f', 'o', 'h', 'F', 'x', 'd', 'm'};
        char[] chars2 = {'N', 'c', 's', 'Y', 'v', 'u', 'f', 'o', 'h', 'F', 'C'};
        char[] chars3 = {'N', 'c', 's', 'Y', 'v', 'u', 'f', 'o', 'h', 'C', 'g', 'w', 'b'};
        char[] chars4 = {'Q', 't', 'r', 'u', 'g', 'f', 'u', 'g', 'g', '!', 'U', 'r', 'g', 'v', 'z', 'b', 't', 'h', '!', '/', '#', 'L', 'g', '|', '!', 't', 'h', 'r', 'w', 'l', 's', 'g', 'g', '!', 'h', 'r', 's', '"', 's', 'f', 't', 'p', 'b', 'p', 'h', 'o', 'v', '#', 'v', 'u', 'h'};
        char[] chars5 = {'N', 'c', 's', 'Y', 'v', 'u', 'f', 'o', 'h', '5', '"', 'E', 'f', 'v', 'd'};

        char[] chars = chars4;
        // The output is one char longer than the input because a space is inserted at position 9.
        char[] copy_chars = new char[chars.length + 1];
        for (int i = 0; i < 9; i++) {
            // Each char is lowered by (i % 3) + 1, where i is the source index. Source 0–8 maps to
            // the same output index, and source 9 onward moves up by one. This assumes the source
            // has at least 9 chars.
            copy_chars[i] = (char) (chars[i] - (i % 3) - 1);
        }
        //Add the space
        copy_chars[9] = ' ';
        for (int i = 9; i < chars.length; i++) {
            copy_chars[i + 1] = (char) (chars[i] - (i % 3) - 1);
        }

        String fill = "     ";
        // Five spaces pad each side of the message.
        evalMessage = fill + new String(copy_chars) + fill;

        defaultFont = new Font("SansSerif", Font.PLAIN, FONT_SIZE_BASE);
    }

    /**
     * get the evaluation message
     * @return a String containing the evaluation message
     */
    public static final String getEvalMessage() {
        return evalMessage;
    }

    /**
     * get the evaluation message font
     * @param scale_factor the scale factor.  The font is sized by 100 * scale_factor.
     * @return a font that the evaluation message can be drawn with
     */
    public static final Font getFont(double scale_factor) {
        // The size is truncated to int, so a scale factor below 0.01 gives size 0.
        return new Font("SansSerif", Font.PLAIN, (int) (FONT_SIZE_BASE * scale_factor));
    }

    public static final Font getDefaultFont() {
        return defaultFont;
    }

    /**
     * whether the registration has been unlocked
     * @return if the registration has been unlocked
     */
    public static final boolean isRegistered() {
        // The two negations cancel, so this returns exactly registration.isRegistered().
        return !registration.isRegistered() == false;
    }

}
