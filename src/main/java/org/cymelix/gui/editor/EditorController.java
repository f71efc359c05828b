/*
 * A Swing panel that lists the project's source entries passing the current filter in a table and
 * edits one entry at a time in a text area below it. Selecting a row activates that entry: any
 * changed translation of the previously active entry is first stored in the project, then the new
 * entry's source and stored translation are loaded. The table model and navigation share m_shown,
 * which refreshView rebuilds before reselecting the kept entry or the first row. Project load and
 * close events drop the active entry and filter on the Swing event thread before rebuilding.
 */
package org.cymelix.gui.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.cymelix.core.Core;
import org.cymelix.core.CoreEvents;
import org.cymelix.core.data.IProject;
import org.cymelix.core.data.PrepareTMXEntry;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.data.TMXEntry;
import org.cymelix.core.events.IProjectEventListener;
import org.cymelix.util.OStrings;

/**
 * The editor: a table of the entries the filter allows, and a field to edit the active translation.
 */
@SuppressWarnings("serial")
public class EditorController extends JPanel {
    private final EntriesModel m_model = new EntriesModel();
    private final JTable m_table = new JTable(m_model);
    private final JTextArea m_source = new JTextArea(3, 40);
    private final JTextArea m_edit = new JTextArea(3, 40);
    private final JPanel m_strip = new JPanel(new BorderLayout());
    /**
     * Row i of the table is m_shown.get(i); refreshView replaces the list as a whole.
     */
    private List<SourceTextEntry> m_shown = Collections.emptyList();
    private IEditorFilter m_filter;
    private SourceTextEntry m_current;
    /**
     * The translation as loaded or last stored, "" when absent; commitAndLeave stores only when
     * the edit field differs from it.
     */
    private String m_loadedText = "";
    /**
     * While true, the selection listener ignores events, since replacing the table data clears the
     * selection and would otherwise activate null in the middle of a refresh.
     */
    private boolean m_refreshing;

    public EditorController() {
        super(new BorderLayout());
        m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_table.getColumnModel().getColumn(0).setMaxWidth(60);
        m_table.getSelectionModel().addListSelectionListener(e -> {
            // Events during a drag are skipped; a cleared selection (row -1) activates null.
            if (!e.getValueIsAdjusting() && !m_refreshing) {
                int row = m_table.getSelectedRow();
                activate(row < 0 ? null : m_shown.get(row));
            }
        });
        m_source.setEditable(false);
        m_source.setLineWrap(true);
        m_edit.setLineWrap(true);
        m_edit.setEnabled(false);
        JPanel active = new JPanel(new BorderLayout());
        active.add(new JScrollPane(m_source), BorderLayout.NORTH);
        active.add(new JScrollPane(m_edit), BorderLayout.CENTER);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(m_table), active);
        split.setResizeWeight(0.8);
        add(m_strip, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        CoreEvents.registerProjectChangeListener(eventType -> {
            if (eventType == IProjectEventListener.PROJECT_CHANGE_TYPE.LOAD
                    || eventType == IProjectEventListener.PROJECT_CHANGE_TYPE.CLOSE) {
                // m_current is cleared before refreshView, so its commitAndLeave stores nothing
                // into the newly loaded or closed project.
                javax.swing.SwingUtilities.invokeLater(() -> {
                    m_current = null;
                    m_filter = null;
                    m_strip.removeAll();
                    refreshView();
                });
            }
        });
    }

    public void setFilter(IEditorFilter filter) {
        // Commit first so an edit is not lost when its entry drops out of the new filter's list.
        commitAndLeave();
        m_filter = filter;
        m_strip.removeAll();
        // A filter may offer no control strip; the strip area then stays empty.
        Component strip = filter == null ? null : filter.getControlComponent();
        if (strip != null) {
            m_strip.add(strip, BorderLayout.CENTER);
        }
        m_strip.revalidate();
        m_strip.repaint();
        refreshView();
    }

    public void removeAttachedFilter() {
        setFilter(null);
    }

    /** Stores the edited translation of the active entry when it changed. */
    public void commitAndLeave() {
        IProject project = Core.getProject();
        if (m_current == null || project == null || m_edit.getText().equals(m_loadedText)) {
            return;
        }
        TMXEntry old = project.getTranslationInfo(m_current);
        PrepareTMXEntry e = new PrepareTMXEntry();
        // An emptied field stores null, which counts as untranslated.
        e.translation = m_edit.getText().isEmpty() ? null : m_edit.getText();
        e.note = old.note;
        e.otherProperties = old.otherProperties;
        // Creator and creation date are kept from the old entry, filled from the current user and
        // time only when absent (null or 0).
        e.creator = old.creator != null ? old.creator : System.getProperty("user.name");
        e.creationDate = old.creationDate != 0 ? old.creationDate : System.currentTimeMillis();
        e.changer = System.getProperty("user.name");
        e.changeDate = System.currentTimeMillis();
        // An already translated entry keeps its default-or-alternative kind; an untranslated one
        // follows the project setting.
        boolean def = old.isTranslated() ? old.defaultTranslation
                : project.getProjectProperties().isSupportDefaultTranslations();
        project.setTranslation(m_current, e, def);
        // Recording the stored text makes a second call without further edits do nothing.
        m_loadedText = m_edit.getText();
        // Redraws the row so the translation column shows the new text; the entry may not be in
        // the shown list.
        int row = m_shown.indexOf(m_current);
        if (row >= 0) {
            m_model.fireTableRowsUpdated(row, row);
        }
    }

    public void commitAndDeactivate() {
        commitAndLeave();
        m_edit.setEnabled(false);
    }

    public void activateEntry() {
        m_edit.setEnabled(m_current != null);
    }

    /** The active entry, or null. */
    public SourceTextEntry getCurrentEntry() {
        return m_current;
    }

    public void gotoEntry(int entryNum) {
        for (int i = 0; i < m_shown.size(); i++) {
            if (m_shown.get(i).entryNum() == entryNum) {
                m_table.setRowSelectionInterval(i, i);
                m_table.scrollRectToVisible(m_table.getCellRect(i, 0, true));
                return;
            }
        }
    }

    /** Commits and moves to the next shown entry, from the last one back to the first. */
    public void nextEntry() {
        commitAndLeave();
        if (m_shown.isEmpty()) {
            return;
        }
        // With 5 shown entries and the active one at index 4, (4+1)%5 = 0 selects the first row;
        // with no active entry indexOf gives -1 and next is 0. The selection listener then
        // activates the row.
        int next = (m_shown.indexOf(m_current) + 1) % m_shown.size();
        m_table.setRowSelectionInterval(next, next);
        m_table.scrollRectToVisible(m_table.getCellRect(next, 0, true));
    }

    /** The text of the edit field. */
    public String getCurrentTranslation() {
        return m_edit.getText();
    }

    public void replaceEditText(String text) {
        m_edit.setText(text);
    }

    /** Reads the entries and translations again from the project. */
    public void refreshView() {
        IProject project = Core.getProject();
        List<SourceTextEntry> shown = new ArrayList<SourceTextEntry>();
        if (project != null) {
            for (SourceTextEntry ste : project.getAllEntries()) {
                if (m_filter == null || m_filter.allowed(ste)) {
                    shown.add(ste);
                }
            }
        }
        // Stores the active edit before the list it belongs to is replaced.
        commitAndLeave();
        SourceTextEntry keep = m_current;
        m_refreshing = true;
        m_shown = shown;
        m_model.fireTableDataChanged();
        m_refreshing = false;
        // The kept entry stays selected when still shown, else the first row; with nothing shown,
        // null is activated.
        int row = shown.indexOf(keep);
        if (row < 0 && !shown.isEmpty()) {
            row = 0;
        }
        // Cleared so that activate, reached through the selection listener, reloads the entry's
        // texts without committing twice.
        m_current = null;
        if (row >= 0) {
            m_table.setRowSelectionInterval(row, row);
        } else {
            activate(null);
        }
    }

    private void activate(SourceTextEntry ste) {
        // Commit only when a different entry is activated.
        if (ste != m_current) {
            commitAndLeave();
        }
        m_current = ste;
        m_source.setText(ste == null ? "" : ste.getSrcText());
        String tra = ste == null ? null : Core.getProject().getTranslationInfo(ste).translation;
        m_loadedText = tra == null ? "" : tra;
        m_edit.setText(m_loadedText);
        m_edit.setEnabled(ste != null);
    }

    /** Number, source and translation of the shown entries. */
    private class EntriesModel extends AbstractTableModel {
        public int getRowCount() {
            return m_shown.size();
        }

        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            // Column index selects the resource key: 0 number, 1 source, 2 translation.
            return OStrings.getString(new String[] { "ED_COLUMN_NUMBER", "ED_COLUMN_SOURCE",
                    "ED_COLUMN_TRANSLATION" }[column]);
        }

        public Object getValueAt(int row, int column) {
            SourceTextEntry ste = m_shown.get(row);
            switch (column) {
            case 0:
                return ste.entryNum();
            case 1:
                return ste.getSrcText();
            default:
                // Read from the project on each paint, so the column shows the stored translation,
                // not the unsaved edit field.
                String tra = Core.getProject() == null ? null : Core.getProject().getTranslationInfo(ste).translation;
                return tra == null ? "" : tra;
            }
        }
    }
}
