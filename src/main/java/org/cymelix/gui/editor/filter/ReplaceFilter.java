/*
 * Restricts the editor to the entries of a search and replace, and applies the replacement to
 * them. The searcher finds the matches in a translation, and the dialog turns those matches into
 * the replaced string. replaceAll does this for every listed entry and, when the searcher covers
 * orphans, for orphaned translations too, storing each changed text in the project. The control
 * strip instead edits the current entry's text in the editor and relies on moving to the next
 * entry to commit it.
 */
package org.cymelix.gui.editor.filter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.cymelix.core.Core;
import org.cymelix.core.data.IProject;
import org.cymelix.core.data.PrepareTMXEntry;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.data.TMXEntry;
import org.cymelix.core.search.ProjectSearcher;
import org.cymelix.core.search.ReplaceSearcher;
import org.cymelix.core.search.SearchMatch;
import org.cymelix.gui.editor.IEditorFilter;
import org.cymelix.gui.search.ReplaceDialog;
import org.cymelix.util.OStrings;
import org.cymelix.util.StringUtil;
import org.openide.awt.Mnemonics;

/**
 * Editor filter of a search and replace: shows the found entries, replaces in all of them
 * (replaceAll) or one by one from its control strip.
 */
public class ReplaceFilter implements IEditorFilter {

    /**
     * The list keeps the given processing order, while m_allowed holds the same numbers for quick
     * lookup in allowed().
     */
    private final List<Integer> m_entries;
    private final Set<Integer> m_allowed;
    private final ReplaceSearcher m_searcher;
    private final ReplaceDialog m_dialog;
    /**
     * Built on the first call of getControlComponent and reused after that.
     */
    private Component m_controls;

    public ReplaceFilter(List<Integer> entries, ReplaceSearcher searcher, ReplaceDialog dialog) {
        m_entries = new ArrayList<>(entries);
        m_allowed = new HashSet<>(entries);
        m_searcher = searcher;
        m_dialog = dialog;
    }

    @Override
    public boolean allowed(SourceTextEntry ste) {
        return m_allowed.contains(ste.entryNum());
    }

    /** Replaces in every listed entry, and in the orphans when the searcher searches them. */
    public void replaceAll(JLabel label) {
        IProject project = Core.getProject();
        List<SourceTextEntry> all = project.getAllEntries();
        // Orphans are collected first: the project must not change while it is iterated.
        List<SourceTextEntry> orphanEntries = new ArrayList<>();
        List<TMXEntry> orphanTrans = new ArrayList<>();
        if (m_searcher.searchOn(ProjectSearcher.SEARCH_SCOPE_ORPHANS)) {
            project.iterateByDefaultTranslations((source, trans) -> {
                if (project.isOrphaned(source)) {
                    // Orphans have no entry in the project list, so an entry is built from the
                    // source text. Default translations get a null key here, and alternatives get
                    // their own key below.
                    orphanEntries.add(new SourceTextEntry(null, 0, source, "", null, null));
                    orphanTrans.add(trans);
                }
            });
            project.iterateByMultipleTranslations((key, trans) -> {
                if (project.isOrphaned(key)) {
                    orphanEntries.add(new SourceTextEntry(key, 0, trans.source, "", null, null));
                    orphanTrans.add(trans);
                }
            });
        }
        // The total counts the listed entries plus the orphans: with 12 entries and 3 orphans, the
        // label runs from 1/15 to 15/15.
        int total = m_entries.size() + orphanEntries.size();
        int done = 0;
        for (int num : m_entries) {
            // Entry numbers start at 1, hence num - 1.
            SourceTextEntry ste = all.get(num - 1);
            replace(project, ste, project.getTranslationInfo(ste));
            label.setText(StringUtil.format(OStrings.getString("SW_REPLACE_PROGRESS"), ++done, total));
        }
        for (int i = 0; i < orphanEntries.size(); i++) {
            replace(project, orphanEntries.get(i), orphanTrans.get(i));
            label.setText(StringUtil.format(OStrings.getString("SW_REPLACE_PROGRESS"), ++done, total));
        }
        // The view is refreshed once after all replacements.
        Core.getEditor().refreshView();
    }

    private void replace(IProject project, SourceTextEntry ste, TMXEntry en) {
        // Returns without storing when there is no translation, when it has no match, or when the
        // replacement leaves it unchanged, so untouched entries keep their change data.
        if (en.translation == null) {
            return;
        }
        List<SearchMatch> matches = m_searcher.searchInTranslation(en.translation);
        if (matches == null || matches.isEmpty()) {
            return;
        }
        String replaced = m_dialog.buildReplacedString(en.translation, matches);
        if (replaced == null || replaced.equals(en.translation)) {
            return;
        }
        PrepareTMXEntry prep = new PrepareTMXEntry();
        prep.source = ste.getSrcText();
        prep.translation = replaced;
        // Note, creator, creation date and other properties are carried over; only the text and
        // the changer fields are new.
        prep.note = en.note;
        prep.creator = en.creator;
        prep.creationDate = en.creationDate;
        prep.changer = System.getProperty("user.name");
        prep.changeDate = System.currentTimeMillis();
        prep.otherProperties = en.otherProperties;
        // en.defaultTranslation keeps a default translation as default and an alternative as an
        // alternative.
        project.setTranslation(ste, prep, en.defaultTranslation);
    }

    /** Replace / Skip / Close on the active entry. */
    @Override
    public Component getControlComponent() {
        // Later calls return the same strip instead of building new buttons.
        if (m_controls == null) {
            Box box = Box.createHorizontalBox();
            JButton replace = new JButton();
            Mnemonics.setLocalizedText(replace, OStrings.getString("BUTTON_REPLACE"));
            replace.addActionListener(e -> replaceCurrent());
            JButton skip = new JButton();
            Mnemonics.setLocalizedText(skip, OStrings.getString("BUTTON_SKIP"));
            skip.addActionListener(e -> Core.getEditor().nextEntry());
            JButton close = new JButton();
            Mnemonics.setLocalizedText(close, OStrings.getString("BUTTON_CLOSE"));
            close.addActionListener(e -> Core.getEditor().removeAttachedFilter());
            box.add(new JLabel(OStrings.getString("SW_REPLACE_FILTER")));
            // The glue pushes the buttons to the right end of the strip, away from the title
            // label.
            box.add(Box.createHorizontalGlue());
            box.add(replace);
            box.add(skip);
            box.add(close);
            m_controls = box;
        }
        return m_controls;
    }

    /** Replaces in the text being edited, then goes to the next entry (which commits it). */
    private void replaceCurrent() {
        // With no active entry nothing is replaced, but the editor still moves on.
        if (Core.getEditor().getCurrentEntry() != null) {
            String translation = Core.getEditor().getCurrentTranslation();
            List<SearchMatch> matches = m_searcher.searchInTranslation(translation);
            // If the edited text no longer matches, it is left as it is and only the move to the
            // next entry happens.
            if (matches != null && !matches.isEmpty()) {
                Core.getEditor().replaceEditText(m_dialog.buildReplacedString(translation, matches));
            }
        }
        Core.getEditor().nextEntry();
    }
}
