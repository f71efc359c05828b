package org.cymelix.gui.editor;

import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Adds items to a popup menu shown on a text component.
 */
public interface IPopupMenuConstructor {
    void addItems(JPopupMenu menu, JTextComponent comp, int mousepos, boolean isInActiveEntry,
            boolean isInActiveTranslation, SegmentBuilder sb);
}
