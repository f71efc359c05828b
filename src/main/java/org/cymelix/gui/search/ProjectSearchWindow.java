/*
 * Extends the search window for whole-project searches. advancedPanel() appends two rows to the
 * panel built by the superclass: one with two remembering text fields for author and translator,
 * and one with two optional date bounds. Each DateField exposes whether its bound is switched on
 * and which date it holds. The format hooks supply the template option name, its default and the
 * variables offered, and searchEnded hands a finished search's results to the display before
 * passing the counts on through UIThreadsUtil.executeInSwingThread.
 */
package org.cymelix.gui.search;

import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import org.cymelix.core.data.ProjectOptions;
import org.cymelix.core.search.SearchResultEntry;
import org.cymelix.gui.main.MainWindow;
import org.cymelix.util.OStrings;
import org.cymelix.util.gui.UIThreadsUtil;
import org.openide.awt.Mnemonics;

/**
 * Search window over the project: adds the author, translator and date filters to the advanced
 * options.
 */
@SuppressWarnings("serial")
public abstract class ProjectSearchWindow extends SearchWindow {

    // Assigned in advancedPanel(), which runs inside SearchWindow's constructor: no initializers.
    protected MemoryTextField m_authorField, m_translatorField;
    protected DateField m_dateFrom, m_dateTo;

    public ProjectSearchWindow(MainWindow par, String startText) {
        super(par, startText);
    }

    @Override
    protected JComponent advancedPanel() {
        // The superclass panel is added to rather than replaced, so the author and date rows come
        // after its own options.
        JComponent adv = super.advancedPanel();
        Box bAuthor = Box.createHorizontalBox();
        bAuthor.add(m_authorField = new MemoryTextField("SW_SEARCH_AUTHOR", true, new TreeSet<String>()));
        bAuthor.add(m_translatorField = new MemoryTextField("SW_SEARCH_TRANSLATOR", true, new TreeSet<String>()));
        adv.add(bAuthor);
        Box bDate = Box.createHorizontalBox();
        bDate.add(m_dateFrom = new DateField("SW_SEARCH_DATE_FROM"));
        bDate.add(m_dateTo = new DateField("SW_SEARCH_DATE_TO"));
        adv.add(bDate);
        return adv;
    }

    @Override
    protected ProjectOptions getOptions() {
        return new ProjectOptions();
    }

    @Override
    protected String[] getFormatVariablesList() {
        // Each name here is one that SearchVarExpansion.value resolves; ${preTranslation},
        // ${groupCount} and ${allSources} are resolved there too but are not offered in this list.
        return new String[] { "${preamble}", "${creationId}", "${creationDate}", "${sourceText}", "${targetText}",
                "${note}", "${fileName}", "${fileNameOnly}", "${filePath}", "${fileShortPath}" };
    }

    @Override
    protected String getFormatOptionName() {
        return "search_window_template";
    }

    @Override
    protected String getFormatOptionDefaultValue() {
        // Default result block: the preamble, source and target lines, a blank line, then a dashed
        // separator closing each entry.
        return "${preamble}\n${sourceText}\n${targetText}\n\n-----------------------\n";
    }

    /**
     * Called by the searcher when it has finished, from its own thread: shows the results and the
     * counts.
     */
    public void searchEnded(Collection<SearchResultEntry> results, int finds) {
        displaySearchResult(results);
        // The lambda captures the collection, so results.size() is read when the queued task runs,
        // not at this call.
        UIThreadsUtil.executeInSwingThread(() -> searchEnded(results.size(), finds));
    }

    /** A date filter: a check box telling whether it is used, and the date. */
    public static class DateField extends Box {
        private final JCheckBox m_used = new JCheckBox();
        private final JSpinner m_date = new JSpinner(new SpinnerDateModel());

        public DateField(String labelKey) {
            super(BoxLayout.X_AXIS);
            Mnemonics.setLocalizedText(m_used, OStrings.getString(labelKey));
            m_date.setEditor(new JSpinner.DateEditor(m_date, "yyyy-MM-dd HH:mm"));
            // The spinner starts disabled, and the listener below enables it only while the box is
            // ticked, so an unused bound cannot be edited.
            m_date.setEnabled(false);
            m_used.addActionListener(e -> m_date.setEnabled(m_used.isSelected()));
            add(m_used);
            add(m_date);
        }

        public boolean isUsed() {
            // The spinner holds a date even while disabled, so this flag, not the value, tells
            // whether the bound applies.
            return m_used.isSelected();
        }

        public Date getValue() {
            // SpinnerDateModel values are Date objects, so the cast holds; the editor shows
            // minutes only, but the value may still carry seconds.
            return (Date) m_date.getValue();
        }
    }
}
