/*
 * Runs a project-wide, find-only search from a dialog built on ProjectSearchWindow. The dialog
 * collects up to three text expressions (source, translation, notes), scope checkboxes, a
 * translation-state choice, an optional file-name pattern and the author, translator and date
 * fields of the superclass, and turns them into one FullProjectSearcher. Recent entries for each
 * field and search mode sit in one static map that every window of this class shares. The map is
 * handed to a project-change listener at class load. The constructor swaps each field's history to
 * the set for the current mode and wires glossary popups so that a translation can suggest its
 * source terms and a source can suggest its translations.
 */
package org.cymelix.gui.search;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import org.cymelix.core.Core;
import org.cymelix.core.CoreEvents;
import org.cymelix.core.glossaries.GlossaryEntryStore;
import org.cymelix.core.search.FullProjectSearcher;
import org.cymelix.core.search.ProjectSearcher;
import org.cymelix.core.search.Searcher;
import org.cymelix.core.search.TextExpression;
import org.cymelix.core.search.TranslationStateFilter;
import org.cymelix.gui.editor.EditorPopups;
import org.cymelix.gui.editor.IPopupMenuConstructor;
import org.cymelix.gui.editor.SegmentBuilder;
import org.cymelix.gui.editor.filter.SearchFilter;
import org.cymelix.gui.main.MainWindow;
import org.cymelix.util.OStrings;
import org.cymelix.util.Preferences;
import org.cymelix.util.StringUtil;
import org.openide.awt.Mnemonics;

public class FullProjectSearchWindow extends ProjectSearchWindow {
    /**
     * History sets keyed as "FIELD:MODE", for example "SW_SEARCH_SOURCE:REGEXP". Because the map
     * is static, every open window reads and adds to the same sets.
     */
    private static final Map<String, Set<String>> theMap = new HashMap<>();

    static {
        // Gives each of the three text fields a separate TreeSet per mode, nine sets in all, so
        // entries are kept sorted and without duplicates.
        for (String field : new String[] { "SW_SEARCH_SOURCE", "SW_SEARCH_TRANSLATION", "SW_SEARCH_NOTES" }) {
            for (String mode : new String[] { "EXACT", "KEYWORD", "REGEXP" }) {
                theMap.put(field + ":" + mode, new TreeSet<String>());
            }
        }
        // The file-name field gets one set under all three mode keys, so a pattern typed in one
        // mode also appears in the others.
        TreeSet<String> constantlyEmpty = new TreeSet<String>();
        theMap.put("SW_SEARCH_FILE:EXACT", constantlyEmpty);
        theMap.put("SW_SEARCH_FILE:KEYWORD", constantlyEmpty);
        theMap.put("SW_SEARCH_FILE:REGEXP", constantlyEmpty);
        // Registration happens once, when the class is loaded, and passes this shared map under
        // the key "FullProjectSearchWindow".
        CoreEvents.registerProjectChangeListener(new SearchesLoader<>("FullProjectSearchWindow", theMap));
    }

    @Override
    public void refreshLists(boolean open) {
        m_searchSource.changeValuesSet(theMap.get("SW_SEARCH_SOURCE:" + m_modePanel.searchTypeString()), open);
        m_searchTarget
                .changeValuesSet(theMap.get("SW_SEARCH_TRANSLATION:" + m_modePanel.searchTypeString()), open);
        m_searchNotes.changeValuesSet(theMap.get("SW_SEARCH_NOTES:" + m_modePanel.searchTypeString()), open);
        // This replaces the L_FILES set that the file field received when it was built, so the
        // file history shown after this call comes from theMap.
        m_FileNameField.changeValuesSet(theMap.get("SW_SEARCH_FILE:" + m_modePanel.searchTypeString()), open);
    }

    private JCheckBox m_sourceSearchCB;
    private JCheckBox m_tmSearchCB, m_ongoingSearchCB, m_orphansSearchCB, m_glossaryCB;
    /**
     * Fields assigned in the panel-building methods have no initializers. An initializer would run
     * after the superclass constructor and overwrite any value assigned from it.
     */
    private MemoryTextField m_FileNameField;
    private JRadioButton m_searchTranslated, m_searchUntranslated, m_searchTranslatedUntranslated;
    private MemoryTextField m_searchSource, m_searchTarget;
    private MemoryTextField m_searchNotes;
    private JCheckBox m_searchAllSame;
    private JRadioButton m_AND, m_OR, m_ANDTHEN;
    private JButton m_filterButton, m_removeAttachedFilterButton;

    /**
     * Initial history for the file-name field. It is public and static, so it is shared by every
     * instance.
     */
    public static final Set<String> L_FILES = new TreeSet<String>();

    public FullProjectSearchWindow(final MainWindow mainWindow, String initialText) {
        super(mainWindow, initialText);

        // The text fields were created with their EXACT sets, and this call switches them to the
        // sets for the mode that is actually selected.
        refreshLists(true);

        // add glossary popup menu in Search window
        Map<MemoryTextField, PopupFactory> popups = new HashMap<MemoryTextField, PopupFactory>();
        // Each of the three text fields gets a PopupFactory listening for mouse events on the
        // combo's editor. The map keeps the factories so that popup constructors can be added to
        // the source and translation fields below.
        for (MemoryTextField mtf : new MemoryTextField[] { m_searchSource, m_searchTarget, m_searchNotes }) {
            final JTextComponent tf = (JTextComponent) mtf.getTextField().getEditor().getEditorComponent();
            popups.put(mtf, new PopupFactory(tf));
            tf.addMouseListener(popups.get(mtf));
        }
        // Source Popup
        popups.get(m_searchSource).popupConstructors
                .put(600, new IPopupMenuConstructor() {
                    // Source-field popup: lists the glossary source terms whose translation equals
                    // the current translation-field text exactly. Choosing one puts it into the
                    // source field.
                    @Override
                    public void addItems(final JPopupMenu menu, JTextComponent comp, int mousepos,
                            boolean isInActiveEntry, boolean isInActiveTranslation, SegmentBuilder sb) {
                        // Only runs when the translation field holds non-blank text. If it is
                        // blank, no glossary lookup is made and no separator is added.
                        if (m_searchTarget.getValue() != null && m_searchTarget.getValue().trim().length() > 0) {
                            Set<String> allInList = new TreeSet<>();
                            for (GlossaryEntryStore entry : Core.getGlossaryManager().getGlossaryEntries(m_searchTarget.getValue())) {
                                // Exact, case-sensitive match on the translation. The TreeSet
                                // sorts the terms and collapses a term that appears in several
                                // entries into a single menu item.
                                if (m_searchTarget.getValue().equals(entry.getLocText())) {
                                    allInList.add(entry.getSrcText());
                                }
                            }
                            EditorPopups.IMenuReceiver receiver = EditorPopups.createReceiver(menu, allInList.size(), "Insert from glossary");
                            for (final String updString : allInList) {
                                receiver.addItem(updString, ev -> m_searchSource.getTextField().setSelectedItem(updString));
                            }
                            // The separator is added even when no entry matched, so the menu may
                            // show an empty "Insert from glossary" group followed by a separator.
                            menu.addSeparator();
                        }
                    }
                });
        // Target Popup
        popups.get(m_searchTarget).popupConstructors
                .put(600, new IPopupMenuConstructor() {
                    // Mirror of the source popup: lists translations of glossary entries whose
                    // source text equals the source-field text exactly. Choosing one fills the
                    // translation field.
                    @Override
                    public void addItems(final JPopupMenu menu, JTextComponent comp, int mousepos,
                            boolean isInActiveEntry, boolean isInActiveTranslation, SegmentBuilder sb) {
                        if (m_searchSource.getValue() != null && m_searchSource.getValue().trim().length() > 0) {
                            Set<String> allInList = new TreeSet<>();
                            for (GlossaryEntryStore entry : Core.getGlossaryManager().getGlossaryEntries(m_searchSource.getValue())) {
                                if (m_searchSource.getValue().equals(entry.getSrcText())) {
                                    allInList.add(entry.getLocText());
                                }
                            }
                            EditorPopups.IMenuReceiver receiver = EditorPopups.createReceiver(menu, allInList.size(), "Insert from glossary");
                            for (final String updString : allInList) {
                                receiver.addItem(updString, ev -> m_searchTarget.getTextField().setSelectedItem(updString));
                            }
                            menu.addSeparator();
                        }
                    }
                });
        // end of glossary popup menu in Search window

        if (initialText != null) {
            // The initial text goes into the first open field in the order source, translation,
            // notes, author, not always into the source field.
            getMainSearchTextField().setSelectedItem(initialText);
        }

        // One listener per text field, each bound to its own editor component, so every field
        // reacts to a mode change.
        m_modePanel.addModeChangeListener(new RegexModeSwitchListener(m_modePanel,
                (JTextComponent) m_searchSource.getTextField().getEditor().getEditorComponent()));
        m_modePanel.addModeChangeListener(new RegexModeSwitchListener(m_modePanel,
                (JTextComponent) m_searchTarget.getTextField().getEditor().getEditorComponent()));
        m_modePanel.addModeChangeListener(new RegexModeSwitchListener(m_modePanel,
                (JTextComponent) m_searchNotes.getTextField().getEditor().getEditorComponent()));

        getMainSearchTextField().requestFocus();
    }

    protected String getScopeText() {
        return OStrings.getString("SW_HELP_SCOPE_PROJECT");
    }

    protected boolean isReplace() {
        return false;
    }

    /**
     * The three MemoryTextFields start with their EXACT history sets, which refreshLists later
     * replaces. They are created in the order notes, translation, source but laid out in the order
     * source, translation, notes.
     */
    protected JComponent textPanel(String initialText) {
        Box bSearch = Box.createVerticalBox();
        bSearch.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                OStrings.getString("SW_ZONE_TEXT")));

        // The notes field uses a combined key, and its getSelectedField() value is later passed to
        // the searcher next to the notes expression.
        m_searchNotes = new MemoryTextField("SW_SEARCH_NOTES|SW_SEARCH_PROPS", true,
                theMap.get("SW_SEARCH_NOTES:EXACT"));
        m_searchTarget = new MemoryTextField("SW_SEARCH_TRANSLATION", true,
                theMap.get("SW_SEARCH_TRANSLATION:EXACT"));
        m_searchSource = new MemoryTextField("SW_SEARCH_SOURCE", true,
                theMap.get("SW_SEARCH_SOURCE:EXACT"));

        m_searchAllSame = new JCheckBox();
        Mnemonics.setLocalizedText(m_searchAllSame, OStrings.getString("SW_ZONE_TEXT_ALL"));
        // AND, OR and AND-THEN choose how the field expressions combine. The button group makes
        // them exclusive, and AND is selected by default below. buildSearcher passes only the AND
        // and AND-THEN states, so OR is the case where both are false.
        m_AND = new JRadioButton(OStrings.getString("SW_SEARCH_TEXT_AND"));
        m_OR = new JRadioButton(OStrings.getString("SW_SEARCH_TEXT_OR"));
        m_ANDTHEN = new JRadioButton(OStrings.getString("SW_SEARCH_TEXT_AND_THEN"));
        ButtonGroup gOptions = new ButtonGroup();
        gOptions.add(m_AND);
        gOptions.add(m_OR);
        gOptions.add(m_ANDTHEN);

        bSearch.add(m_searchSource);
        bSearch.add(Box.createHorizontalStrut(H_MARGIN));
        bSearch.add(m_searchTarget);
        bSearch.add(Box.createHorizontalStrut(H_MARGIN));
        bSearch.add(m_searchNotes);
        bSearch.add(Box.createHorizontalStrut(H_MARGIN));
        Box bOptions = Box.createHorizontalBox();
        bSearch.add(bOptions);
        bOptions.add(m_searchAllSame);
        bOptions.add(m_AND);
        bOptions.add(m_OR);
        bOptions.add(m_ANDTHEN);
        m_AND.setSelected(true);

        // The "all the same" checkbox copies the source text into the other two fields and keeps
        // them in step while it stays ticked.
        m_searchAllSame.addActionListener(new ActionListener() {
            // mirrors the source field into the translation and notes fields while typing
            private final KeyListener dispatch = new KeyListener() {
                @Override
                public void keyPressed(KeyEvent e) {
                }

                @Override
                public void keyTyped(KeyEvent e) {
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    // Runs on every key release in the source editor, copying its whole text into
                    // both other fields. Typing "cat", for example, leaves "cat" in all three.
                    m_searchTarget.setValue(m_searchSource.getValue());
                    m_searchNotes.setValue(m_searchSource.getValue());
                }
            };

            public void actionPerformed(ActionEvent e) {
                // On ticking, the fields are synchronised at once and the two copies are disabled,
                // so only the source can be edited. AND-THEN is disabled and AND is forced, which
                // leaves AND or OR.
                if (m_searchAllSame.isSelected()) {
                    m_searchTarget.setValue(m_searchSource.getValue());
                    m_searchNotes.setValue(m_searchSource.getValue());
                    m_searchTarget.getTextField().setEnabled(false);
                    m_searchNotes.getTextField().setEnabled(false);
                    // The same dispatch instance is added here and removed on unticking, so the
                    // removal below detaches exactly this listener.
                    m_searchSource.getTextField().getEditor().getEditorComponent().addKeyListener(dispatch);
                    m_ANDTHEN.setEnabled(false);
                    m_AND.setSelected(true);
                } else {
                    // On unticking, each field is re-enabled only if it is open, so a collapsed
                    // field stays disabled.
                    m_searchTarget.getTextField().setEnabled(m_searchTarget.isOpen());
                    m_searchNotes.getTextField().setEnabled(m_searchNotes.isOpen());
                    m_searchSource.getTextField().getEditor().getEditorComponent().removeKeyListener(dispatch);
                    m_ANDTHEN.setEnabled(true);
                }
            }
        });
        return bSearch;
    }

    @Override
    public JComboBox getMainSearchTextField() {
        for (MemoryTextField mem : new MemoryTextField[] { m_searchSource, m_searchTarget, m_searchNotes, m_authorField }) {
            if (mem.isOpen()) {
                return mem.getTextField();
            }
        }
        return m_searchSource.getTextField();
    }

    /**
     * Adds the three translation-state radio buttons after the superclass options. Their button
     * group makes them exclusive, and loadPreferences sets which one is selected.
     */
    protected Box optionsPanel() {
        m_searchTranslated = new JRadioButton();
        m_searchUntranslated = new JRadioButton();
        m_searchTranslatedUntranslated = new JRadioButton();
        Mnemonics.setLocalizedText(m_searchTranslated, OStrings.getString("SW_SEARCH_TRANSLATED"));
        Mnemonics.setLocalizedText(m_searchUntranslated, OStrings.getString("SW_SEARCH_UNTRANSLATED"));
        Mnemonics.setLocalizedText(m_searchTranslatedUntranslated,
                OStrings.getString("SW_SEARCH_TRANSLATEDUNTRANSLATED"));

        Box bOB = super.optionsPanel();
        bOB.add(m_searchTranslated);
        bOB.add(m_searchUntranslated);
        bOB.add(m_searchTranslatedUntranslated);
        addFocusToSearchListener(m_searchTranslated);
        addFocusToSearchListener(m_searchUntranslated);
        addFocusToSearchListener(m_searchTranslatedUntranslated);

        ButtonGroup gOptions = new ButtonGroup();
        gOptions.add(m_searchTranslated);
        gOptions.add(m_searchUntranslated);
        gOptions.add(m_searchTranslatedUntranslated);
        return bOB;
    }

    /**
     * Builds the scope box: five checkboxes for source files, ongoing translations, orphans, TMs
     * and glossaries, followed by the file-name field. buildSearcher and isSearchPossible require
     * at least one box to be ticked.
     */
    public Box wherePanel() {
        Box bWhere = Box.createHorizontalBox();
        m_sourceSearchCB = new JCheckBox();
        m_tmSearchCB = new JCheckBox();
        m_ongoingSearchCB = new JCheckBox();
        m_orphansSearchCB = new JCheckBox();
        m_glossaryCB = new JCheckBox();
        Mnemonics.setLocalizedText(m_sourceSearchCB, OStrings.getString("SW_SEARCH_IN_SOURCE"));
        Mnemonics.setLocalizedText(m_tmSearchCB, OStrings.getString("SW_SEARCH_IN_TMS"));
        Mnemonics.setLocalizedText(m_ongoingSearchCB, OStrings.getString("SW_SEARCH_IN_ONGOING"));
        Mnemonics.setLocalizedText(m_orphansSearchCB, OStrings.getString("SW_SEARCH_IN_ORPHANS"));
        Mnemonics.setLocalizedText(m_glossaryCB, OStrings.getString("SW_SEARCH_IN_GLOSSARIES"));

        bWhere.add(m_sourceSearchCB);
        bWhere.add(m_ongoingSearchCB);
        bWhere.add(m_orphansSearchCB);
        bWhere.add(m_tmSearchCB);
        bWhere.add(m_glossaryCB);

        bWhere.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                OStrings.getString("SW_SEARCH_SCOPE")));
        bWhere.add(Box.createHorizontalStrut(H_MARGIN));
        // The field is created with L_FILES as its history, and refreshLists then replaces that
        // set with the shared file-name set from theMap.
        bWhere.add(this.m_FileNameField = new MemoryTextField("SW_SEARCH_FILE", false, L_FILES));
        addFocusToSearchListener(m_sourceSearchCB);
        addFocusToSearchListener(m_tmSearchCB);
        addFocusToSearchListener(m_ongoingSearchCB);
        addFocusToSearchListener(m_orphansSearchCB);
        addFocusToSearchListener(m_glossaryCB);
        return bWhere;
    }

    /*
     * buttonPanel
     */

    protected Box buttonsPanel() {
        // Both filter buttons start disabled. The filter button is offered through
        // componentsEnabledWhenResults, and the remove button is enabled only after a filter has
        // been applied.
        Box bCB = super.buttonsPanel();
        m_removeAttachedFilterButton = new JButton();
        m_removeAttachedFilterButton.setEnabled(false);
        m_filterButton = new JButton();
        m_filterButton.setEnabled(false);
        Mnemonics.setLocalizedText(m_filterButton, OStrings.getString("BUTTON_FILTER"));
        Mnemonics.setLocalizedText(m_removeAttachedFilterButton, OStrings.getString("BUTTON_REMOVEFILTER"));
        bCB.add(m_removeAttachedFilterButton);
        bCB.add(m_filterButton);

        // Installs an editor filter built from the entries the result viewer holds at click time,
        // then enables the remove button.
        m_filterButton.addActionListener(e -> {
            Core.getEditor().setFilter(new SearchFilter(m_viewer.getEntryList()));
            m_removeAttachedFilterButton.setEnabled(true);
        });
        // The remove button disables itself before detaching the filter from the editor.
        m_removeAttachedFilterButton.addActionListener(e -> {
            m_removeAttachedFilterButton.setEnabled(false);
            Core.getEditor().removeAttachedFilter();
        });
        return bCB;
    }

    /**
     * Each value falls back to the default given here when nothing is stored. Source, ongoing,
     * orphans, TMs and glossaries default to true; the other fields and source files default to
     * false. The open state of the file field is read from "search_window_search_translator".
     */
    protected void loadPreferences() {
        super.loadPreferences();
        m_searchSource.setOpen(Preferences.isPreferenceDefault("search_window_search_source", true));
        m_searchTarget.setOpen(Preferences.isPreferenceDefault("search_window_search_translation", false));
        m_searchNotes.setOpen(Preferences.isPreferenceDefault("search_window_search_notes", false));
        m_FileNameField.setOpen(Preferences.isPreferenceDefault("search_window_search_translator", false));
        m_sourceSearchCB.setSelected(Preferences.isPreferenceDefault("search_window_source_files", false));
        m_ongoingSearchCB.setSelected(Preferences.isPreferenceDefault("search_window_ongoing", true));
        m_orphansSearchCB.setSelected(Preferences.isPreferenceDefault("search_window_orphans", true));
        m_tmSearchCB.setSelected(Preferences.isPreferenceDefault("search_window_tm_search", true));
        m_glossaryCB.setSelected(Preferences.isPreferenceDefault("search_window_glossary_search", true));

        String searchState = Preferences.getPreference("search_window_search_state");
        // No stored state means the translated-and-untranslated button is selected.
        if (StringUtil.isEmpty(searchState)) {
            searchState = "TRANSLATED_AND_UNTRANSLATED";
        }
        // The stored text is compared with each enum's toString(). An unknown value selects no
        // button, and buildTranslationStateFilter then still returns TRANSLATED_AND_UNTRANSLATED.
        m_searchTranslated.setSelected(TranslationStateFilter.TRANSLATED_ONLY.toString().equals(searchState));
        m_searchUntranslated.setSelected(TranslationStateFilter.UNTRANSLATED_ONLY.toString().equals(searchState));
        m_searchTranslatedUntranslated.setSelected(TranslationStateFilter.TRANSLATED_AND_UNTRANSLATED.toString()
                .equals(searchState));
    }

    /**
     * Stores the field open states, scope checkboxes and translation state as strings, then lets
     * the superclass save its own preferences.
     */
    protected void savePreferences() {
        Preferences.setPreference("search_window_search_source", Boolean.toString(m_searchSource.isOpen()));
        Preferences.setPreference("search_window_search_translation", Boolean.toString(m_searchTarget.isOpen()));
        Preferences.setPreference("search_window_search_notes", Boolean.toString(m_searchNotes.isOpen()));
        Preferences.setPreference("search_window_source_files", Boolean.toString(m_sourceSearchCB.isSelected()));
        Preferences.setPreference("search_window_ongoing", Boolean.toString(m_ongoingSearchCB.isSelected()));
        Preferences.setPreference("search_window_orphans", Boolean.toString(m_orphansSearchCB.isSelected()));
        Preferences.setPreference("search_window_tm_search", Boolean.toString(m_tmSearchCB.isSelected()));
        Preferences.setPreference("search_window_glossary_search", Boolean.toString(m_glossaryCB.isSelected()));
        Preferences.setPreference("search_window_search_state", buildTranslationStateFilter().toString());
        super.savePreferences();
    }

    @Override
    protected ProjectSearcher buildSearcher(Searcher prev) throws IllegalArgumentException {
        TextExpression exprSource = null;
        TextExpression exprTarget = null;
        TextExpression exprNote = null;

        if (m_searchSource.isUsed()) {
            exprSource = m_modePanel.buildExpression(m_searchSource.getValue(), m_searchSource.isNot(), true);
        }
        if (m_searchTarget.isUsed()) {
            exprTarget = m_modePanel.buildExpression(m_searchTarget.getValue(), m_searchTarget.isNot(), false);
        }
        if (m_searchNotes.isUsed()) {
            exprNote = m_modePanel.buildExpression(m_searchNotes.getValue(), m_searchNotes.isNot(), false);
        }

        if (exprSource == null && exprTarget == null && exprNote == null) {
            throw new IllegalArgumentException(OStrings.getString("SW_ERROR_ALMOST_ONE_FIELD"));
        }

        // bit flags: source files, ongoing, orphans, TMs, glossaries
        int whereFlags = (m_sourceSearchCB.isSelected() ? FullProjectSearcher.SEARCH_SCOPE_SOURCE_FILES : 0)
                + (m_ongoingSearchCB.isSelected() ? FullProjectSearcher.SEARCH_SCOPE_ONGOING : 0)
                + (m_orphansSearchCB.isSelected() ? FullProjectSearcher.SEARCH_SCOPE_ORPHANS : 0)
                + (m_tmSearchCB.isSelected() ? FullProjectSearcher.SEARCH_SCOPE_TM : 0)
                + (m_glossaryCB.isSelected() ? FullProjectSearcher.SEARCH_SCOPE_GLOSSARIES : 0);
                
        // A value of 0 means no scope box is ticked.
        if (whereFlags == 0) {
            // With, for example, only ongoing and TMs ticked, whereFlags is SEARCH_SCOPE_ONGOING +
            // SEARCH_SCOPE_TM, which is non-zero, so the search goes ahead.
            throw new IllegalArgumentException(OStrings.getString("SW_ERROR_ALMOST_ONE_SCOPE"));
        }

        // The file pattern, author and translator are passed as null when unused. An unused start
        // date becomes Long.MAX_VALUE and an unused end date becomes Long.MIN_VALUE.
        return new FullProjectSearcher(this, Core.getProject(), m_removeDupCB.isSelected(),
                m_trueMissingCB.isSelected(), (Integer) m_numberOfResults.getValue(),
                buildTranslationStateFilter(), whereFlags, m_FileNameField.isUsed() ? m_FileNameField.getValue()
                        : null, exprSource, exprTarget, exprNote,
                m_searchNotes.getSelectedField(), m_AND.isSelected(), m_ANDTHEN.isSelected(), m_authorField.isUsed() ? m_modePanel
                        .buildExpression(m_authorField.getValue(), m_authorField.isNot(), false) : null,
                m_translatorField.isUsed() ? m_modePanel.buildExpression(m_translatorField.getValue(),
                        m_translatorField.isNot(), false) : null,
                        m_dateFrom.isUsed() ? m_dateFrom.getValue().getTime() : Long.MAX_VALUE,
                                m_dateTo.isUsed() ? m_dateTo.getValue().getTime() : Long.MIN_VALUE);
    }

    /**
     * Checks translated first, then untranslated, and otherwise returns both, including when no
     * button is selected.
     */
    private TranslationStateFilter buildTranslationStateFilter() {
        return m_searchTranslated.isSelected() ? TranslationStateFilter.TRANSLATED_ONLY
                : m_searchUntranslated.isSelected() ? TranslationStateFilter.UNTRANSLATED_ONLY
                        : TranslationStateFilter.TRANSLATED_AND_UNTRANSLATED;
    }

    /**
     * The filter button becomes available only while the result viewer holds at least one entry.
     */
    @Override
    protected JComponent[] componentsEnabledWhenResults() {
        if (m_viewer.getEntryList().size() > 0) {
            return new JComponent[] { m_filterButton };
        } else {
            return new JComponent[0];
        }
    }

    @Override
    protected JTextComponent[] textFieldsList() {
        // Returns an empty array, so this window adds no text components to that list.
        return new JTextComponent[] {};
    }

    @Override
    protected boolean isSearchPossible() {
        // Requires at least one scope box, the same rule buildSearcher enforces, together with the
        // superclass conditions.
        return (m_tmSearchCB.isSelected() || m_ongoingSearchCB.isSelected() || m_orphansSearchCB.isSelected()
                || m_sourceSearchCB.isSelected() || m_glossaryCB.isSelected()) && super.isSearchPossible();
    }
}
