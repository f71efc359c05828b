package org.cymelix.gui.editor.filter;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.search.CrossSourceSearcher;
import org.cymelix.gui.editor.IEditorFilter;

/**
 * Shows the entries of one group found by a cross-source search.
 */
public class CrossSourceFilter implements IEditorFilter {
    private final Set<Integer> m_entries = new HashSet<>();

    public CrossSourceFilter(CrossSourceSearcher searcher, int group) {
        for (SourceTextEntry ste : searcher.getGroup(group)) {
            m_entries.add(ste.entryNum());
        }
    }

    public boolean allowed(SourceTextEntry ste) {
        return m_entries.contains(ste.entryNum());
    }

    public Component getControlComponent() {
        return null;
    }
}
