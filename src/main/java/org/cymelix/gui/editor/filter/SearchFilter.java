/*
 * Restricts the editor to a fixed set of entry numbers found by a search, and offers no control
 * strip.
 */
package org.cymelix.gui.editor.filter;

import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.gui.editor.IEditorFilter;

/**
 * Editor filter showing only the entries found by a search.
 */
public class SearchFilter implements IEditorFilter {

    private final Set<Integer> m_entries;

    public SearchFilter(List<Integer> entryNumbers) {
        // The numbers are copied into a set, so later changes to the caller's list do not affect
        // the filter and duplicates count once.
        m_entries = new HashSet<>(entryNumbers);
    }

    @Override
    public boolean allowed(SourceTextEntry ste) {
        return m_entries.contains(ste.entryNum());
    }

    @Override
    public Component getControlComponent() {
        return null;
    }
}
