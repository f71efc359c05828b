package org.cymelix.gui.editor;

import java.awt.Component;

import org.cymelix.core.data.SourceTextEntry;

/**
 * Restricts the entries the editor shows.
 */
public interface IEditorFilter {
    boolean allowed(SourceTextEntry ste);

    /** A strip of controls shown above the editor, or null. */
    Component getControlComponent();
}
