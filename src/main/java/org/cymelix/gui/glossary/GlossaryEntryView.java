package org.cymelix.gui.glossary;

/**
 * Holder of the glossary pane's compiled template engine; cleared when the glossary options change.
 */
public class GlossaryEntryView {
    public static Object engine;
}
