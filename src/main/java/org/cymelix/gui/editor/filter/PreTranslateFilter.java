/*
 * Builds an editor filter from a pre-translation search. The constructor copies the entry numbers
 * of the searcher's results into a set, and allowed() checks that set; the same searcher later
 * supplies the translations. translateAll writes every result's translation into the project at
 * once. The control strip's Translate button instead asks testSingleEntry again for the current
 * entry and then moves on. Both paths store through setTranslation, which marks the text as
 * default or alternative according to the searcher.
 */
package org.cymelix.gui.editor.filter;

import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.cymelix.core.Core;
import org.cymelix.core.data.PrepareTMXEntry;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.search.PreTranslateSearchResultEntry;
import org.cymelix.core.search.PreTranslateSearcher;
import org.cymelix.core.search.SearchResultEntry;
import org.cymelix.gui.editor.IEditorFilter;
import org.cymelix.util.OStrings;
import org.cymelix.util.StringUtil;
import org.openide.awt.Mnemonics;

/**
 * Shows the entries found by a pre-translation search, and translates them all at once or one by
 * one in the editor.
 */
public class PreTranslateFilter implements IEditorFilter {
    private final PreTranslateSearcher m_searcher;
    /**
     * A set is used because allowed() is asked once for each entry; duplicate results collapse
     * into one number.
     */
    private final Set<Integer> m_entries = new HashSet<>();

    public PreTranslateFilter(PreTranslateSearcher searcher) {
        m_searcher = searcher;
        for (SearchResultEntry e : m_searcher.getSearchResults()) {
            m_entries.add(e.getEntryNum());
        }
    }

    public boolean allowed(SourceTextEntry ste) {
        return m_entries.contains(ste.entryNum());
    }

    /**
     * Stores the pre-translation of every result in the project, as alternative when the searcher
     * says so; the label shows the progress.
     */
    public void translateAll(JLabel label) {
        List<SourceTextEntry> all = Core.getProject().getAllEntries();
        List<SearchResultEntry> results = m_searcher.getSearchResults();
        int done = 0;
        for (SearchResultEntry res : results) {
            String tra = ((PreTranslateSearchResultEntry) res).getTranslationResult();
            if (tra != null) {
                // Entry numbers count from 1 while the list counts from 0, so entry 5 is
                // all.get(4). Results without a translation are skipped but still count toward the
                // progress shown.
                setTranslation(all.get(res.getEntryNum() - 1), tra);
            }
            label.setText(StringUtil.format(OStrings.getString("PRETRA_FILTER_PROGRESS"), ++done, results.size()));
        }
        // The view is refreshed once at the end, so the editor shows all stored translations
        // together.
        Core.getEditor().refreshView();
    }

    private void setTranslation(SourceTextEntry ste, String translation) {
        PrepareTMXEntry tr = new PrepareTMXEntry();
        tr.source = ste.getSrcText();
        tr.translation = translation;
        // The creator is the operating system's user name, and the date is the current time in
        // milliseconds.
        tr.creator = System.getProperty("user.name");
        tr.creationDate = System.currentTimeMillis();
        // The last argument is true for a default translation, so when the searcher asks for
        // alternatives the text is stored as an alternative instead.
        Core.getProject().setTranslation(ste, tr, !m_searcher.translateAsAlternative());
    }

    /** Translate / Skip / Close for the active entry. */
    public Component getControlComponent() {
        Box strip = Box.createHorizontalBox();
        JButton translate = new JButton();
        Mnemonics.setLocalizedText(translate, OStrings.getString("PRETRA_FILTER_TRANSLATE"));
        translate.addActionListener(e -> translateCurrent());
        JButton skip = new JButton();
        Mnemonics.setLocalizedText(skip, OStrings.getString("PRETRA_FILTER_SKIP"));
        // Skip moves on without storing anything; Close detaches this filter from the editor.
        skip.addActionListener(e -> Core.getEditor().nextEntry());
        JButton close = new JButton();
        Mnemonics.setLocalizedText(close, OStrings.getString("BUTTON_CLOSE"));
        close.addActionListener(e -> Core.getEditor().removeAttachedFilter());
        strip.add(translate);
        strip.add(skip);
        strip.add(close);
        return strip;
    }

    private void translateCurrent() {
        SourceTextEntry ste = Core.getEditor().getCurrentEntry();
        // With no active entry the method returns before moving to the next entry.
        if (ste == null) {
            return;
        }
        PreTranslateSearchResultEntry res = m_searcher.testSingleEntry(ste);
        if (res != null && res.getTranslationResult() != null) {
            // Stored first, so that the editor's commit keeps it as default or alternative.
            setTranslation(ste, res.getTranslationResult());
            Core.getEditor().replaceEditText(res.getTranslationResult());
        }
        // This runs whether or not a translation was found, so an entry without one is passed over
        // just as with Skip.
        Core.getEditor().nextEntry();
    }
}
