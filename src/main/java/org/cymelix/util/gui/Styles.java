/*
 * Builds text attribute sets: each non-null argument is written into a fresh SimpleAttributeSet
 * and each null one is left out, so merging the set into a StyledDocument without replacing keeps
 * the text's existing value for that attribute.
 */
package org.cymelix.util.gui;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Text styles.
 */
public final class Styles {
    private Styles() {
    }

    /** An attribute set with the given colours and font styles; null leaves one unset. */
    public static AttributeSet createAttributeSet(Color foregroundColor, Color backgroundColor, Boolean bold,
            Boolean italic) {
        // A new set on each call, so callers share no state through it.
        SimpleAttributeSet r = new SimpleAttributeSet();
        if (foregroundColor != null) {
            StyleConstants.setForeground(r, foregroundColor);
        }
        if (backgroundColor != null) {
            StyleConstants.setBackground(r, backgroundColor);
        }
        if (bold != null) {
            StyleConstants.setBold(r, bold);
        }
        if (italic != null) {
            StyleConstants.setItalic(r, italic);
        }
        return r;
    }
}
