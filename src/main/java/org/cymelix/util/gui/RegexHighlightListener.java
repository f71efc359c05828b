package org.cymelix.util.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * Colours the parts of a text component named by the flags, each time its document changes:
 * 1 regex operators, 2 regex groups, classes and escapes (3 = the whole regex syntax), 4 the
 * {@code *} and {@code ?} jokers, 8 {@code $n} and 16 {@code ${name}} in a replacement, 32
 * {@code ${name}} template variables. A StyledDocument gets coloured characters, any other
 * document highlights.
 */
public class RegexHighlightListener implements DocumentListener {

    private final JTextComponent comp;
    private final Map<Pattern, Color> patterns = new LinkedHashMap<>();
    private final List<Object> highlights = new ArrayList<>();

    public RegexHighlightListener(JTextComponent comp, int flags) {
        this.comp = comp;
        if ((flags & 1) != 0) {
            patterns.put(Pattern.compile("[.*+?|^$]|\\{\\d+(,\\d*)?\\}"), Color.BLUE);
        }
        if ((flags & 2) != 0) {
            patterns.put(Pattern.compile("\\\\.|[()\\[\\]]"), new Color(0x00, 0x80, 0x00));
        }
        if ((flags & 4) != 0) {
            patterns.put(Pattern.compile("[*?]"), Color.BLUE);
        }
        if ((flags & 8) != 0) {
            patterns.put(Pattern.compile("(?<!\\\\)\\$\\^?\\d+"), Color.MAGENTA);
        }
        if ((flags & 16) != 0) {
            patterns.put(Pattern.compile("(?<!\\\\)\\$\\{\\w+\\}"), new Color(0x80, 0x00, 0x80));
        }
        if ((flags & 32) != 0) {
            patterns.put(Pattern.compile("\\$\\{\\w+\\}"), Color.BLUE);
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        update(e.getDocument());
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        update(e.getDocument());
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // Attribute changes, our own colouring included: nothing to do.
    }

    /** The document may not be changed during its own notification, so colouring comes later. */
    private void update(Document doc) {
        SwingUtilities.invokeLater(() -> colour(doc));
    }

    private void colour(Document doc) {
        String text;
        try {
            text = doc.getText(0, doc.getLength());
        } catch (BadLocationException ex) {
            return;
        }
        if (doc instanceof StyledDocument) {
            StyledDocument sdoc = (StyledDocument) doc;
            sdoc.setCharacterAttributes(0, text.length(), new SimpleAttributeSet(), true);
            for (Map.Entry<Pattern, Color> p : patterns.entrySet()) {
                AttributeSet attr = Styles.createAttributeSet(p.getValue(), null, true, null);
                Matcher m = p.getKey().matcher(text);
                while (m.find()) {
                    sdoc.setCharacterAttributes(m.start(), m.end() - m.start(), attr, false);
                }
            }
        } else if (doc == comp.getDocument()) {
            for (Object tag : highlights) {
                comp.getHighlighter().removeHighlight(tag);
            }
            highlights.clear();
            for (Map.Entry<Pattern, Color> p : patterns.entrySet()) {
                Color c = p.getValue();
                // a light shade of the colour, as background
                DefaultHighlighter.DefaultHighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(
                        new Color((c.getRed() + 765) / 4, (c.getGreen() + 765) / 4, (c.getBlue() + 765) / 4));
                Matcher m = p.getKey().matcher(text);
                while (m.find()) {
                    try {
                        highlights.add(comp.getHighlighter().addHighlight(m.start(), m.end(), painter));
                    } catch (BadLocationException ex) {
                        // text changed meanwhile; the next event colours again
                    }
                }
            }
        }
    }
}
