package com.zalberio.beans.util;

import javax.swing.JTextArea;

/**
 * A text area that looks and acts like a label: transparent, read-only, not focusable, wrapping
 * at word boundaries.
 */
public class LegendTextArea extends JTextArea {

    public LegendTextArea() {
        this("");
    }

    public LegendTextArea(String text) {
        super(text);
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        setLineWrap(true);
        setWrapStyleWord(true);
    }
}
