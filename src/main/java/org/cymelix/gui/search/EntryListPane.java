/*
 * Renders search results as styled text in a read-only pane and maps clicks back to entries.
 * displaySearchResult expands the given template for each result through appendEntry. appendEntry
 * copies the template's literal text, inserts entry fields and colours their matches through
 * insert, or asks SearchVarExpansion for other variables. After each result the pane records the
 * entry number and the document length in two parallel lists, which the mouse listener searches to
 * find the entry under a double click. A third list keeps each positive entry number once and is
 * returned by getEntryList.
 */
package org.cymelix.gui.search;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

import org.cymelix.core.Core;
import org.cymelix.core.data.ProjectOptions;
import org.cymelix.core.search.PreTranslateSearchResultEntry;
import org.cymelix.core.search.SearchMatch;
import org.cymelix.core.search.SearchResultEntry;
import org.cymelix.util.Log;
import org.cymelix.util.gui.Styles;

/**
 * Shows the search results, one expanded template per entry, with the matches highlighted.
 * A double click on a project entry opens it in the editor.
 */
@SuppressWarnings("serial")
public class EntryListPane extends JTextPane {

    /**
     * Matches are coloured blue and replaced text green; insert merges these onto the plain text.
     */
    private static final AttributeSet MATCH = Styles.createAttributeSet(Color.BLUE, null, true, null);
    private static final AttributeSet REPLACED = Styles.createAttributeSet(new Color(0x00, 0x80, 0x00), null,
            true, null);

    private final SearchWindow m_window;
    /** Entry numbers of the shown project entries, each once. */
    private final List<Integer> m_entryList = new ArrayList<>();
    /** For each shown entry, its entry number and the end offset of its text. */
    private final List<Integer> m_shownNums = new ArrayList<>();
    private final List<Integer> m_offsetList = new ArrayList<>();

    public EntryListPane(SearchWindow window) {
        m_window = window;
        setEditable(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only left double clicks while the pane is read-only open an entry.
                if (e.getClickCount() != 2 || e.getButton() != MouseEvent.BUTTON1 || isEditable()) {
                    return;
                }
                int pos = viewToModel2D(e.getPoint());
                for (int i = 0; i < m_offsetList.size(); i++) {
                    // The first result whose end offset lies after the click holds it: with ends
                    // 40 and 95, a click at 50 picks the second result.
                    if (pos < m_offsetList.get(i)) {
                        // Numbers of 0 or below are not project entries and are not opened.
                        if (m_shownNums.get(i) > 0) {
                            Core.getEditor().gotoEntry(m_shownNums.get(i));
                        }
                        return;
                    }
                }
            }
        });
    }

    public void reset() {
        m_entryList.clear();
        m_shownNums.clear();
        m_offsetList.clear();
        setText("");
    }

    public List<Integer> getEntryList() {
        return m_entryList;
    }

    public List<Integer> getOffsetList() {
        return m_offsetList;
    }

    /** Shows at most max entries, each as the template expanded. */
    public void displaySearchResult(ProjectOptions options, Collection<SearchResultEntry> entries, int max,
            String template, boolean englobeWords) {
        reset();
        SearchVarExpansion expansion = new SearchVarExpansion(
                Core.getProject() == null ? null : Core.getProject().getProjectProperties(), template);
        StyledDocument doc = getStyledDocument();
        Set<Integer> seen = new HashSet<>();
        try {
            for (SearchResultEntry entry : entries) {
                // max counts shown results, duplicates included, not distinct entries.
                if (m_shownNums.size() >= max) {
                    break;
                }
                appendEntry(doc, expansion, template, entry, englobeWords);
                m_shownNums.add(entry.getEntryNum());
                m_offsetList.add(doc.getLength());
                // seen keeps m_entryList free of repeats and of numbers 0 or below.
                if (entry.getEntryNum() > 0 && seen.add(entry.getEntryNum())) {
                    m_entryList.add(entry.getEntryNum());
                }
            }
        } catch (BadLocationException ex) {
            // The failure is logged, and the remaining results are not shown.
            Log.log(ex);
        }
        // Moves the view back to the first result.
        setCaretPosition(0);
    }

    private void appendEntry(StyledDocument doc, SearchVarExpansion expansion, String template,
            SearchResultEntry entry, boolean englobeWords) throws BadLocationException {
        // The template is scanned variable by variable, and the text between variables is copied
        // as it is.
        Matcher m = SearchVarExpansion.VARIABLE.matcher(template);
        int last = 0;
        while (m.find()) {
            insert(doc, template.substring(last, m.start()), null, null);
            last = m.end();
            String name = m.group(1);
            switch (name) {
            case "sourceText":
                // Source and target matches may be widened to whole words before they are
                // coloured.
                insert(doc, entry.getSrcText(), englobe(entry.getSrcText(), entry.getSrcMatch(), englobeWords), MATCH);
                break;
            case "targetText":
                insert(doc, entry.getTranslation(),
                        englobe(entry.getTranslation(), entry.getTargetMatch(), englobeWords), MATCH);
                break;
            case "note":
                insert(doc, entry.getNote(), entry.getNoteMatch(), MATCH);
                break;
            case "preTranslation":
                // Only pre-translation results have this value; for other results the variable
                // shows nothing.
                if (entry instanceof PreTranslateSearchResultEntry) {
                    PreTranslateSearchResultEntry pre = (PreTranslateSearchResultEntry) entry;
                    insert(doc, pre.getTranslationResult(), pre.getHighlights(), MATCH);
                }
                break;
            case "replacedTarget":
                String translation = entry.getTranslation();
                // In the replace dialog, and when there are target matches, the translation is
                // shown as it would read after replacing, with the replaced parts in green;
                // otherwise it is shown unchanged.
                if (m_window instanceof ReplaceDialog && entry.getTargetMatch() != null) {
                    ReplaceDialog dialog = (ReplaceDialog) m_window;
                    insert(doc, dialog.buildReplacedString(translation, entry.getTargetMatch()),
                            dialog.buildReplacedMatches(translation, entry.getTargetMatch()), REPLACED);
                } else {
                    insert(doc, translation, null, null);
                }
                break;
            default:
                String value = expansion.value(name, entry);
                // A variable with no value stays in the output as written in the template.
                insert(doc, value == null ? m.group() : value, null, null);
            }
        }
        insert(doc, template.substring(last), null, null);
    }

    private static List<SearchMatch> englobe(String text, List<SearchMatch> matches, boolean englobeWords) {
        // Without the option, or with nothing to widen, the same list is returned.
        if (!englobeWords || matches == null || text == null) {
            return matches;
        }
        List<SearchMatch> res = new ArrayList<>(matches.size());
        for (SearchMatch sm : matches) {
            res.add(sm.englobeWord(text));
        }
        return res;
    }

    /** Appends text and colours the matches inside it. */
    private static void insert(StyledDocument doc, String text, List<SearchMatch> matches, AttributeSet attr)
            throws BadLocationException {
        if (text == null || text.isEmpty()) {
            return;
        }
        int start = doc.getLength();
        // The text is inserted unstyled; the matches are coloured afterwards.
        doc.insertString(start, text, new SimpleAttributeSet());
        if (matches == null) {
            return;
        }
        for (SearchMatch sm : matches) {
            // Matches may reach past the shown text (e.g. properties searched with the note).
            int from = Math.min(Math.max(sm.getStart(), 0), text.length());
            int to = Math.min(sm.getEnd(), text.length());
            // For text of length 10, a match 8..15 colours 8..10, and one starting at 12 gives
            // from = to = 10, so nothing is coloured.
            if (to > from) {
                // false merges the colour into the existing attributes instead of replacing them.
                doc.setCharacterAttributes(start + from, to - from, attr, false);
            }
        }
    }
}
