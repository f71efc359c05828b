/*
 * An editor filter that keeps only the entries of one cross-source search group, fixed when it is
 * built. Its control strip holds a button that detaches the filter, so the editor lists every
 * entry again.
 */
package org.cymelix.gui.editor.filter;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;

import org.cymelix.core.Core;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.search.CrossSourceSearcher;
import org.cymelix.gui.editor.IEditorFilter;
import org.cymelix.util.OStrings;
import org.openide.awt.Mnemonics;

/**
 * Shows the entries of one group found by a cross-source search.
 */
public class CrossSourceFilter implements IEditorFilter {
    /**
     * Entry numbers of the group, so allowed tests membership by number rather than by entry
     * object.
     */
    private final Set<Integer> m_entries = new HashSet<>();

    public CrossSourceFilter(CrossSourceSearcher searcher, int group) {
        // The group is read once here; later searches leave this filter unchanged.
        for (SourceTextEntry ste : searcher.getGroup(group)) {
            m_entries.add(ste.entryNum());
        }
    }

    public boolean allowed(SourceTextEntry ste) {
        return m_entries.contains(ste.entryNum());
    }

    /** A Remove filter button, which shows all entries again. */
    public Component getControlComponent() {
        Box strip = Box.createHorizontalBox();
        JButton remove = new JButton();
        Mnemonics.setLocalizedText(remove, OStrings.getString("BUTTON_REMOVEFILTER"));
        remove.addActionListener(e -> Core.getEditor().removeAttachedFilter());
        strip.add(remove);
        return strip;
    }
}
