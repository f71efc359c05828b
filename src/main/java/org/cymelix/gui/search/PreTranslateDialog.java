/*
 * Builds a search window that finds project entries and pre-translates them, on top of
 * ProjectSearchWindow. The panels let the user pick the search text, a translation type (source
 * copy, fuzzy match, machine translation or fixed replacement text), per-type modes and match
 * options. buildSearcher turns these widgets into either a CrossSourceSearcher, when matches are
 * looked up among source groups, or a PreTranslateSearcher carrying a translator. The translate
 * buttons apply its results through a PreTranslateFilter, either one by one in the editor or all
 * at once. A viewer mouse listener offers a group filter or a TMX export. Memorized expressions
 * live in one static map shared by all instances, and every option round-trips through
 * Preferences.
 */
package org.cymelix.gui.search;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.cymelix.core.Core;
import org.cymelix.core.CoreEvents;
import org.cymelix.core.machinetranslators.dummy.SourceTranslate;
import org.cymelix.core.matching.NearString;
import org.cymelix.core.search.CrossSourceSearcher;
import org.cymelix.core.search.PreTranslateSearcher;
import org.cymelix.core.search.ProjectSearcher;
import org.cymelix.core.search.SearchMatch;
import org.cymelix.core.search.SearchResultEntry;
import org.cymelix.core.search.Searcher;
import org.cymelix.core.search.TextExpression;
import org.cymelix.core.search.TranslationStateFilter;
import org.cymelix.gui.editor.filter.CrossSourceFilter;
import org.cymelix.gui.editor.filter.PreTranslateFilter;
import org.cymelix.gui.exttrans.IMachineTranslation;
import org.cymelix.gui.main.MainWindow;
import org.cymelix.util.OStrings;
import org.cymelix.util.Preferences;
import org.cymelix.util.TMXProp;
import org.cymelix.util.TMXWriter2;
import org.cymelix.util.gui.DelegatingComboBoxRenderer;
import org.cymelix.util.gui.RegexHighlightListener;
import org.cymelix.util.gui.UIThreadsUtil;
import org.openide.awt.Mnemonics;

/**
 * Search and pre-translate dialog.
 * <p>
 * The fields of the window are filled from the preferences.
 */
public class PreTranslateDialog extends ProjectSearchWindow {

    /**
     * Sets the labels, then clears and refills both combo boxes with the memorized entries for the
     * current search mode, so startText applied afterwards is not wiped by that refill.
     */
    public PreTranslateDialog(MainWindow par, String startText) {
        super(par, "");
        updateUIText();
        refreshLists(true);

        // add popup menu to search textarea, replace by textarea
        for (JComboBox box : new JComboBox[] { m_searchField, m_translateField }) {
            // The editable combo's editor component is the actual text area the user types in, so
            // the popup is attached there rather than to the combo itself.
            JTextComponent searchFieldArea = (JTextComponent) box.getEditor().getEditorComponent();
            searchFieldArea.addMouseListener(new SearchWindow.PopupFactory(searchFieldArea));
        }

        // Done after refreshLists(true) emptied the field, so this selection is what the user sees
        // first.
        if (startText != null) {
            getMainSearchTextField().setSelectedItem(startText);
        }

        // Setup the mode switches
        m_modePanel.addModeChangeListener(new SearchWindow.RegexModeSwitchListener(m_modePanel,
                (JTextComponent) m_searchField.getEditor().getEditorComponent()));

        // Highlight regex syntax in the replace field when the regex option is on
        m_translateTxtRegex.addActionListener(new ActionListener() {
            // The highlighter is hooked to the replace field's document only while the regex
            // checkbox is on, and unhooked when it is turned off.
            private JTextComponent receiver = (JTextComponent) m_translateField.getEditor().getEditorComponent();
            private RegexHighlightListener listener = new RegexHighlightListener(receiver, 24);
            {
                // The instance initializer runs once when the listener is created; actionPerformed
                // ignores its event argument, so calling it with null syncs the highlighter with
                // the checkbox's state at that moment.
                actionPerformed(null);
            }

            @Override
            public void actionPerformed(ActionEvent ev) {
                if (m_translateTxtRegex.isSelected()) {
                    receiver.getDocument().addDocumentListener(listener);
                } else {
                    receiver.getDocument().removeDocumentListener(listener);
                }
            }
        });

        // Clicks on the results viewer open either the TMX save menu or the cross-source group
        // menu, depending on the searcher that produced the results.
        m_viewer.addMouseListener(this.groupPopupMenuListener);
    }

    @Override
    protected String getScopeText() {
        // Help text describing the search scope for this pre-translate variant.
        return OStrings.getString("SW_HELP_SCOPE_PRETRA");
    }

    @Override
    protected boolean isReplace() {
        // Marks this window as a replacing one for ProjectSearchWindow.
        return true;
    }

    //
    // Will use a static memory to remember the searches
    //
    private static final Map<String, Set<String>> theMap;
    static {
        // Six sets are created, two fields times three modes, with keys such as
        // "SW_SEARCH_TEXT:EXACT". TreeSet keeps each list sorted and free of duplicates, so
        // memorizing the same text twice stores it once.
        theMap = new HashMap<String, Set<String>>();
        // Build an empty map
        for (String field : new String[] { "SW_SEARCH_TEXT", "SW_REPLACE_BY" }) {
            for (String mode : new String[] { "EXACT", "KEYWORD", "REGEXP" }) {
                // refreshLists builds keys the same way from searchTypeString(), so a mode string
                // other than these three would give a null set from get.
                theMap.put(field + ":" + mode, new TreeSet<String>());
            }
        }
        // Load and save the memorized searches when the project changes
        CoreEvents.registerProjectChangeListener(new SearchWindow.SearchesLoader<>("PreTranslateDialog", theMap));
    }

    // indirection to change the set dynamically
    private SearchWindow.SetRef searchRef, replaceRef;

    /**
     * Rebuilds both combo boxes. The first item is the typed text (empty when removeContents),
     * followed by the memorized expressions of the current mode. It also repoints searchRef and
     * replaceRef at that mode's sets, so the memorize buttons store into the right list. Example:
     * in REGEXP mode it reads "SW_SEARCH_TEXT:REGEXP". It needs textPanel to have run first, since
     * that is where both refs are created.
     */
    @Override
    public void refreshLists(boolean removeContents) {
        //
        // Set 'selected' because I don't know yet how to position at the end
        // of the popup so that we see the last entry
        //
        String selected = removeContents ? "" : m_searchField.getSelectedItem().toString();
        // The current text is read before removeAllItems because removing the items also drops the
        // selection.
        m_searchField.removeAllItems();
        m_searchField.addItem(selected);
        searchRef.theSet = theMap.get("SW_SEARCH_TEXT:" + m_modePanel.searchTypeString());
        for (String item : searchRef.theSet) {
            // Wrapping the entries as MemorizedExpression lets the search field's action listener
            // restore the mode each one was saved with.
            m_searchField.addItem(SearchModeBox.MemorizedExpression.forString(item));
        }
        // Re-selects the plain text put in first, so the refill leaves the visible text unchanged.
        m_searchField.setSelectedItem(selected);

        selected = removeContents ? "" : m_translateField.getSelectedItem().toString();
        m_translateField.removeAllItems();
        m_translateField.addItem(selected);
        replaceRef.theSet = theMap.get("SW_REPLACE_BY:" + m_modePanel.searchTypeString());
        for (String item : replaceRef.theSet) {
            m_translateField.addItem(SearchModeBox.MemorizedExpression.forString(item));
        }
        m_translateField.setSelectedItem(selected);
    }

    /**
     * Builds the search row and the two-row replace block. It also creates searchRef and
     * replaceRef, and attaches the listeners that keep the prefix in step with the translation
     * type.
     */
    @Override
    protected JComponent textPanel(String startText) {
        // search textbox: label, text field, button
        m_translateLabel = new JLabel();
        m_translateField = new JComboBox();
        m_translateField.setEditable(true);

        m_searchLabel = new JLabel();
        m_searchField = new JComboBox();
        m_searchField.setEditable(true);
        // When selecting from the combo-box, update the modes
        m_searchField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                try {
                    // When the selection is a plain typed String rather than a memorized entry,
                    // this cast throws and the empty catch ignores it, so only memorized entries
                    // change the mode panel.
                    SearchModeBox.MemorizedExpression item = (SearchModeBox.MemorizedExpression) m_searchField
                            .getSelectedItem();
                    item.applyTo(m_modePanel);
                } catch (Exception e) {
                }
            }
        });
        if (startText != null) {
            m_searchField.setSelectedItem(startText);
        }

        Box bSearch = Box.createHorizontalBox();
        bSearch.add(m_searchLabel);
        bSearch.add(m_searchField);
        // This SetRef starts on the EXACT set; refreshLists later points it at the set of whatever
        // mode is active.
        bSearch.add(createMemorizeButton(getY(), true, m_searchField, null, "SW_SEARCH_TEXT",
                searchRef = new SearchWindow.SetRef(theMap.get("SW_SEARCH_TEXT:EXACT"))));

        // replace options take two rows
        Box bReplace = Box.createVerticalBox();

        // replace with textbox: label and text field
        m_translateLabel = new JLabel();
        m_translateField = new JComboBox();
        m_translateField.setEditable(true);

        Box bReplaceLine1 = Box.createHorizontalBox();
        bReplace.add(bReplaceLine1);
        bReplaceLine1.add(m_translateLabel);
        // These four type radio buttons are grouped and wired to the enable/visibility logic in
        // modePanel, not here.
        bReplaceLine1.add(m_translateSource = new JRadioButton(OStrings.getString("SW_PRETRA_REPLACEBY_SOURCE")));
        bReplaceLine1.add(m_translateMatch = new JRadioButton(OStrings.getString("SW_PRETRA_REPLACEBY_MATCH")));
        bReplaceLine1.add(new JLabel(OStrings.getString("SW_PRETRA_REPLACEBY_MATCH_MIN_SCORE")));
        bReplaceLine1.add(m_scoreSelector = new JComboBox());
        // The score kind chosen here picks the default prefix and is passed to both searchers as
        // the match criterion.
        m_scoreSelector.setModel(new DefaultComboBoxModel<>(
                new NearString.SORT_KEY[] { NearString.SORT_KEY.SCORE, NearString.SORT_KEY.SCORE_NO_STEM,
                        NearString.SORT_KEY.ADJUSTED_SCORE }));
        // Shows each key through the localized string "EXT_TMX_SORT_KEY_" plus the enum name, for
        // example EXT_TMX_SORT_KEY_SCORE.
        m_scoreSelector.setRenderer(new DelegatingComboBoxRenderer<NearString.SORT_KEY>() {
            @Override
            protected Object getDisplayText(NearString.SORT_KEY value) {
                return OStrings.getString("EXT_TMX_SORT_KEY_" + value.name());
            }
        });
        // Keeps the prefix in step with the score kind unless the user has typed their own. Swing
        // sends DESELECTED for the old item before SELECTED for the new one, and the first event
        // records the old default. Example: prefix "[${score} %]", switching to ADJUSTED_SCORE
        // gives "[${adjustedScore} %]", while a custom prefix such as "[fuzzy]" is left as is.
        class ScoreKeyListener implements ItemListener {
            /**
             * Set when the listener is built, right after the model is filled, so it starts as the
             * default for the model's first item, SCORE.
             */
            private String unselectedDefault = defaultText((NearString.SORT_KEY) m_scoreSelector.getSelectedItem());
            /** Default prefix showing the score of the given kind */
            private String defaultText(NearString.SORT_KEY key) {
                // Also called by the match-type listener below, so choosing the match type starts
                // from the prefix of the current score kind.
                switch (key) {
                case SCORE:
                    return "[${score} %]";
                case SCORE_NO_STEM:
                    return "[${noStemScore} %]";
                case ADJUSTED_SCORE:
                    return "[${adjustedScore} %]";
                default:
                    return null;
                }
            }
            @Override
            public void itemStateChanged(ItemEvent ev) {
                // Record the default of the kind being left, so the SELECTED event that follows
                // can tell whether the prefix was still untouched.
                if (ev.getStateChange() == ItemEvent.DESELECTED) {
                    unselectedDefault = defaultText((NearString.SORT_KEY) ev.getItem());
                }
                if (ev.getStateChange() == ItemEvent.SELECTED) {
                    if (m_prefixField.getText().equals(unselectedDefault)) {
                        m_prefixField.setText(defaultText((NearString.SORT_KEY) ev.getItem()));
                    }
                    // An empty prefix is filled as well, so a cleared field picks up the default
                    // of the new kind.
                    if (m_prefixField.getText().equals("")) {
                        m_prefixField.setText(defaultText((NearString.SORT_KEY) ev.getItem()));
                    }
                }
            }
        }
        ScoreKeyListener skListener = new ScoreKeyListener();
        m_scoreSelector.addItemListener(skListener);
        bReplaceLine1.add(m_minScore = new JSpinner());
        // Default 80, range 0 to 100 in steps of 1; loadAdvancedOptionPreferences later replaces
        // the value with the stored score for TM or source matching.
        m_minScore.setModel(new SpinnerNumberModel(80, 0, 100, 1));
        bReplaceLine1.add(m_translateAuto = new JRadioButton(OStrings.getString("SW_PRETRA_REPLACEBY_MT")));
        bReplaceLine1.add(m_preferredMt = new JComboBox());
        // The model is built from the translators array of the machine-translation pane.
        m_preferredMt.setModel(new DefaultComboBoxModel<>(Core.getMachineTranslatePane().translators));
        m_preferredMt.setRenderer(new DelegatingComboBoxRenderer<IMachineTranslation>() {
            @Override
            protected Object getDisplayText(IMachineTranslation value) {
                return value.getName();
            }

        });
        // Pre-selects the translator whose class name equals the "wf_preferredMt" preference. With
        // no match the model's first entry stays selected; with several, the last one wins.
        for (IMachineTranslation tra : Core.getMachineTranslatePane().translators) {
            if (tra.getClass().getName().equals(Preferences.getPreference("wf_preferredMt"))) {
                m_preferredMt.setSelectedItem(tra);
            }
        }
        // With a single translator the combo is hidden, but that translator is still its selected
        // item, which buildSearcher reads.
        if (Core.getMachineTranslatePane().translators.length == 1) {
            m_preferredMt.setVisible(false);
        }
        bReplaceLine1.add(Box.createHorizontalStrut(H_MARGIN));
        // The '&' characters are removed because this label is set directly instead of through
        // Mnemonics.setLocalizedText, which would process them.
        bReplaceLine1.add(new JLabel(OStrings.getString("WF_OPTION_INSERT_FUZZY_PREFIX").replace("&", "")));
        bReplaceLine1.add(m_prefixField = new JTextField());

        Box bReplaceLine2 = Box.createHorizontalBox();
        bReplace.add(bReplaceLine2);
        bReplaceLine2.add(m_translateText = new JRadioButton("\t" + OStrings.getString("SW_PRETRA_REPLACEBY_TEXT")));
        bReplaceLine2.add(m_translateField);

        // Kept in a field so the type logic can enable this button only while the fixed-text type
        // is chosen.
        memTraBtn = createMemorizeButton(getY(), true, m_translateField, null, "SW_REPLACE_BY",
                replaceRef = new SearchWindow.SetRef(theMap.get("SW_REPLACE_BY:EXACT")));
        bReplaceLine2.add(memTraBtn);

        // search and replace boxes, one above the other
        Box bBoth = Box.createVerticalBox();

        bBoth.add(bSearch);
        bBoth.add(bReplace);

        // Reset the prefix and the match options when the translation type changes
        m_translateSource.addActionListener(e -> {
            // Source and fixed-text types start with no prefix, and all types except match turn
            // the match-location options off.
            m_prefixField.setText("");
            setMatchEnabled(false);
        });
        m_translateText.addActionListener(e -> {
            m_prefixField.setText("");
            setMatchEnabled(false);
        });
        m_translateAuto.addActionListener(e -> {
            // Same "[MT]" prefix that loadAdvancedOptionPreferences sets when the stored type is
            // MT.
            m_prefixField.setText("[MT]");
            setMatchEnabled(false);
        });
        m_translateMatch.addActionListener(e -> {
            // Match type starts from the default prefix of the selected score kind and enables the
            // match-location options.
            m_prefixField.setText(skListener.defaultText((NearString.SORT_KEY) m_scoreSelector.getSelectedItem()));
            setMatchEnabled(true);
        });

        return bBoth;
    }

    @Override
    public JComboBox getMainSearchTextField() {
        return m_searchField;
    }

    @Override
    protected JComponent modePanel() {

        // m_modePanel must be set here, because the constructor's mode listener and refreshLists
        // read it afterwards.
        m_modePanel = (SearchModeBox) super.modePanel();

        //
        // Pack all modes into one compact block
        Box bVertical = Box.createVerticalBox();
        bVertical.add(m_modePanel);

        Box bReplace = Box.createHorizontalBox();
        // Text-type options first, then source-type options; the type logic shows only the row
        // that fits the chosen type.
        bReplace.add(m_translateTxtEntire = new JRadioButton(OStrings.getString("SW_PRETRA_ACTION_TXT_ENTIRE")));
        bReplace.add(m_translateTxtFound = new JRadioButton(OStrings.getString("SW_PRETRA_ACTION_TXT_FOUND")));
        bReplace.add(m_translateTxtWhole = new JRadioButton(OStrings.getString("SW_PRETRA_ACTION_TXT_WORDS")));
        bReplace.add(m_translateTxtRegex = new JCheckBox(OStrings.getString("SW_PRETRA_ACTION_TXT_REGEX")));
        bReplace.add(m_translateSrcEntire = new JRadioButton(OStrings.getString("SW_PRETRA_ACTION_SRC_ENTIRE")));
        bReplace.add(m_translateSrcFound = new JRadioButton(OStrings.getString("SW_PRETRA_ACTION_SRC_FOUND")));
        bReplace.add(m_translateSrcGlos = new JCheckBox(OStrings.getString("SW_PRETRA_ACTION_SRC_GLOS")));
        bReplace.add(m_translateSrcGlosOnly = new JCheckBox(OStrings.getString("SW_PRETRA_ACTION_SRC_WITH_GLOS_ONLY")));
        // A ChangeListener fires on any model change, including setSelected, so glossary-only
        // stays usable exactly while the glossary box is selected.
        m_translateSrcGlos
                .addChangeListener(ev -> m_translateSrcGlosOnly.setEnabled(m_translateSrcGlos.isSelected()));
        bReplace.add(new JLabel("   "));
        bReplace.add(m_transAsAlternative = new JCheckBox(OStrings.getString("SW_PRETRA_ACTION_AS_ALTERNATIVE")));
        // When the project has no default translations, the box is disabled and forced on, so
        // PreTranslateSearcher then always receives true for storing as alternative.
        m_transAsAlternative.setEnabled(Core.getProject().getProjectProperties().isSupportDefaultTranslations());
        m_transAsAlternative.setSelected(!Core.getProject().getProjectProperties().isSupportDefaultTranslations());

        bReplace.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                OStrings.getString("SW_PRETRA_MODE")));
        bVertical.add(bReplace);

        // pack options into button groups, like search options,
        ButtonGroup bgExpr = new ButtonGroup();
        // Entire, found and whole-word are mutually exclusive, with found as the start value until
        // preferences are loaded.
        bgExpr.add(m_translateTxtEntire);
        bgExpr.add(m_translateTxtFound);
        bgExpr.add(m_translateTxtWhole);
        m_translateTxtFound.setSelected(true);

        // Entire and found for the source type are exclusive; which one is selected comes from
        // loadAdvancedOptionPreferences.
        bgExpr = new ButtonGroup();
        bgExpr.add(m_translateSrcEntire);
        bgExpr.add(m_translateSrcFound);

        // Each search-mode option gets the same focus listener as the translated/untranslated
        // buttons in optionsPanel.
        for (AbstractButton button : m_modePanel.getOptionsComponents()) {
            addFocusToSearchListener(button);
        }

        // The regex checkbox is part of the text row, so it is hidden and disabled together with
        // the other fixed-text modes.
        final JComponent[] boxReplaceTxt = { m_translateTxtEntire, m_translateTxtFound, m_translateTxtWhole,
                m_translateTxtRegex };
        final JComponent[] boxReplaceSrc = { m_translateSrcEntire, m_translateSrcFound, m_translateSrcGlos,
                m_translateSrcGlosOnly };

        // The fixed-text type shows and enables the text row and hides the source row. The source
        // type does the reverse. The match and MT types run neither visibility branch, so both
        // rows keep their last visibility but become disabled. The prefix is off only for fixed
        // text, and the score controls are on only for match.
        ActionListener disableButtons = e -> {
            // enable only what makes sense
            m_translateField.setEnabled(m_translateText.isSelected());
            memTraBtn.setEnabled(m_translateText.isSelected());
            for (JComponent comp : boxReplaceTxt) {
                comp.setEnabled(m_translateText.isSelected());
                if (m_translateSource.isSelected()) {
                    comp.setVisible(false);
                }
                if (m_translateText.isSelected()) {
                    comp.setVisible(true);
                }
            }
            for (JComponent comp : boxReplaceSrc) {
                comp.setEnabled(m_translateSource.isSelected());
                if (m_translateText.isSelected()) {
                    comp.setVisible(false);
                }
                if (m_translateSource.isSelected()) {
                    comp.setVisible(true);
                }
            }
            m_prefixField.setEnabled(!m_translateText.isSelected());
            m_minScore.setEnabled(m_translateMatch.isSelected());
            m_scoreSelector.setEnabled(m_translateMatch.isSelected());
        };
        // The four types exclude each other, and each click re-runs the enable/visibility logic.
        ButtonGroup group = new ButtonGroup();
        for (JRadioButton btn : new JRadioButton[] { m_translateSource, m_translateMatch, m_translateAuto,
                m_translateText }) {
            group.add(btn);
            btn.addActionListener(disableButtons);
        }
        // setSelected does not fire ActionEvents, so disableButtons is called directly to bring
        // the widgets in line with the default type.
        m_translateSource.setSelected(true);
        disableButtons.actionPerformed(null);

        return bVertical;
    }

    @Override
    protected Box buttonsPanel() {
        // Adds the two translate buttons after the base class's buttons.
        Box bButtons = super.buttonsPanel();

        // componentsEnabledWhenResults returns these two buttons except in cross-source mode,
        // where buildSearcher also disables them.
        bButtons.add(m_translateInt = new JButton());
        bButtons.add(m_translateAll = new JButton());

        // the buttons are disabled until you run search
        m_translateInt.setEnabled(false);
        m_translateAll.setEnabled(false);

        // add button listeners separately
        m_translateInt.addActionListener(e -> {
            // The current edit is committed before the editor filter switches to the
            // pre-translation results for step-by-step work.
            Core.getEditor().commitAndLeave();
            // This cast relies on the button being enabled only for PreTranslateSearcher results;
            // cross-source searches keep it disabled.
            Core.getEditor().setFilter(new PreTranslateFilter((PreTranslateSearcher) m_thread));
        });

        m_translateAll.addActionListener(e -> {
            // Deactivate the editor cleanly, this checks if the current modified entry is valid
            Core.getEditor().commitAndDeactivate();

            // Taken before the work is scheduled, so the confirmation and the final message use
            // the result count shown at click time.
            final int count = m_viewer.getEntryList().size();
            String msg = MessageFormat.format(OStrings.getString("SW_REPLACE_ALL_CONFIRM"), count);
            int r = JOptionPane.showConfirmDialog(this, msg, OStrings.getString("CONFIRM_DIALOG_TITLE"),
                    JOptionPane.YES_NO_OPTION);

            if (r == JOptionPane.YES_OPTION) {
                m_resultsLabel.setText(OStrings.getString("SW_PRETRA_WAIT_FINISHED"));
                // we have a lot to do in an overriden method, then maybe run another search
                // so call many levels later using invokeLater
                SwingUtilities.invokeLater(() -> {
                    // Runs in a later turn of the event queue, after this handler returns, and
                    // receives the results label, which it is given to update.
                    new PreTranslateFilter((PreTranslateSearcher) m_thread).translateAll(m_resultsLabel);

                    // force ui refresh
                    Thread.yield();
                    m_resultsLabel.setText(OStrings.getString("SW_PRETRA_WAIT_FINISHED"));

                    // suggest re-running the search when we just replaced
                    // "number of results" from the search
                    if (count >= (Integer) m_numberOfResults.getValue()) {
                        // A count at or above the results limit means the search may have stopped
                        // at that limit, so more entries may remain. Example: limit 1000 with 1000
                        // results prompts to search again, while 400 results just reports
                        // completion.
                        String msg1 = MessageFormat.format(OStrings.getString("SW_PRETRA_WAIT_COUNT_QUESTION"), count);
                        int r1 = JOptionPane.showConfirmDialog(PreTranslateDialog.this, msg1,
                                OStrings.getString("CONFIRM_DIALOG_TITLE"), JOptionPane.YES_NO_OPTION);
                        if (r1 == JOptionPane.YES_OPTION) {
                            // doSearch(true) is passed here, for a new search once the
                            // replacements are done.
                            doSearch(true);
                        }
                    } else {
                        String msg2 = MessageFormat.format(OStrings.getString("SW_PRETRA_WAIT_COUNT_OK"), count);
                        JOptionPane.showMessageDialog(PreTranslateDialog.this, msg2);
                    }
                });
            }

            // Runs right away, because invokeLater only schedules; the entry is re-activated
            // before translateAll actually runs.
            Core.getEditor().activateEntry();
        });

        return bButtons;
    }

    @SuppressWarnings("unused")
    private void doCancel() {
        UIThreadsUtil.mustBeSwingThread();
        dispose();
    }

    /**
     * Uses labels and buttons created by textPanel and buttonsPanel, so it can only run after
     * those panels exist.
     */
    private void updateUIText() {
        setTitle("Search and Pre-translate");
        Mnemonics.setLocalizedText(m_searchLabel, OStrings.getString("SW_SEARCH_TEXT"));
        Mnemonics.setLocalizedText(m_translateLabel, OStrings.getString("SW_PRETRANSLATE_TEXT"));

        Mnemonics.setLocalizedText(m_translateInt, OStrings.getString("BUTTON_TRANSLATE_INT"));
        Mnemonics.setLocalizedText(m_translateAll, OStrings.getString("BUTTON_TRANSLATE_ALL"));
    }

    /**
     * Builds two boxes side by side: which entries to search by translation state, and where fuzzy
     * matches come from.
     */
    @Override
    protected Box optionsPanel() {
        // search translated/untranslated only
        m_searchTranslated = new JRadioButton();
        m_searchUntranslated = new JRadioButton();
        m_searchTranslatedUntranslated = new JRadioButton();
        Mnemonics.setLocalizedText(m_searchTranslated, OStrings.getString("SW_SEARCH_TRANSLATED"));
        Mnemonics.setLocalizedText(m_searchUntranslated, OStrings.getString("SW_SEARCH_UNTRANSLATED"));
        Mnemonics.setLocalizedText(m_searchTranslatedUntranslated,
                OStrings.getString("SW_SEARCH_TRANSLATEDUNTRANSLATED"));

        Box bOB = Box.createHorizontalBox();
        bOB.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                OStrings.getString("SW_SEARCH_IN_BOX") + "..."));
        bOB.add(m_searchTranslated);
        bOB.add(m_searchUntranslated);
        bOB.add(m_searchTranslatedUntranslated);

        addFocusToSearchListener(m_searchTranslated);
        addFocusToSearchListener(m_searchUntranslated);
        addFocusToSearchListener(m_searchTranslatedUntranslated);

        // pack options into button groups
        ButtonGroup gOptions = new ButtonGroup();
        gOptions.add(m_searchTranslated);
        gOptions.add(m_searchUntranslated);
        gOptions.add(m_searchTranslatedUntranslated);

        // Untranslated is the start value; loadAdvancedOptionPreferences replaces it with the
        // stored state.
        m_searchUntranslated.setSelected(true);

        // where to look for matches
        bMatch = Box.createHorizontalBox();
        // TM and source matching are exclusive; their enabled state follows setMatchEnabled.
        m_matchTM = new JRadioButton();
        m_matchSource = new JRadioButton();
        Mnemonics.setLocalizedText(m_matchTM, OStrings.getString("SW_PRETRA_MATCH_IN_TM"));
        Mnemonics.setLocalizedText(m_matchSource, OStrings.getString("SW_PRETRA_MATCH_IN_SRC"));
        bMatch.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                OStrings.getString("SW_PRETRA_MATCH_IN") + "..."));
        bMatch.add(m_matchTM);
        bMatch.add(m_TMpath = new JTextField());
        m_matchTM.addActionListener(e -> {
            // TM matching needs the path field but no group size, and reloads the min score stored
            // for TM matches (default 80), so each location keeps its own score.
            m_TMpath.setEnabled(true);
            m_groupSize.setEnabled(false);
            m_minScore.setValue(Preferences.getPreferenceDefault("search_window_match_score", 80));
        });

        bMatch.add(m_matchSource);
        bMatch.add(new JLabel(OStrings.getString("SW_PRETRA_MATCH_GROUP_SIZE")));
        bMatch.add(m_groupSize = new JSpinner());
        // Default group size 5, range 0 to 100; only used by CrossSourceSearcher.
        m_groupSize.setModel(new SpinnerNumberModel(5, 0, 100, 1));
        m_matchSource.addActionListener(e -> {
            // Source matching needs a group size instead of a TM path, and reloads the min score
            // stored for source matches (default 30).
            m_TMpath.setEnabled(false);
            m_groupSize.setEnabled(true);
            m_minScore.setValue(Preferences.getPreferenceDefault("search_window_match_score_xsrc", 30));
        });

        // pack options into button groups
        gOptions = new ButtonGroup();
        gOptions.add(m_matchTM);
        gOptions.add(m_matchSource);

        // align horizontally
        Box bAll = Box.createHorizontalBox();
        bAll.add(bOB);
        bAll.add(bMatch);

        return bAll;
    }

    /**
     * Group size is active only when matching is on and source is chosen, and the TM path only
     * when TM is chosen; so when enabled is false both end up disabled.
     */
    private void setMatchEnabled(boolean enabled) {
        bMatch.setEnabled(enabled);
        m_matchTM.setEnabled(enabled);
        m_matchSource.setEnabled(enabled);
        m_groupSize.setEnabled(enabled && m_matchSource.isSelected());
        m_TMpath.setEnabled(enabled && m_matchTM.isSelected());
    }

    /**
     * Field initializers run after the superclass constructor returns, so this listener exists by
     * the time the constructor attaches it to the viewer.
     */
    private GroupPopupMenuListener groupPopupMenuListener = new GroupPopupMenuListener();

    // replace modes for the text translation
    private static final String PRETRA_COPY_WHOLE = "WHOLE";
    private static final String PRETRA_COPY_EXACT = "EXACT";
    private static final String PRETRA_ONLY_TEXT = "ONLY_TEXT";

    // replace modes for the source translation
    private static final String PRETRA_SRC_FULL = "FULL";
    private static final String PRETRA_SRC_FOUND = "FOUND";

    // translation types: source, text, match, machine translation
    private static final String PRETRA_TYPE_SOURCE = "SOURCE";
    private static final String PRETRA_TYPE_TEXT = "TEXT";
    private static final String PRETRA_TYPE_MATCH = "MATCH";
    private static final String PRETRA_TYPE_AUTO = "MT";

    // label,combo edit box for search text
    private JLabel m_searchLabel;
    private JComboBox m_searchField;

    // label,combo edit box for replace-by text
    private JLabel m_translateLabel;
    private JComboBox m_translateField;

    // prefix field
    private JTextField m_prefixField;

    /**
     * Fixed-text modes, turned into the PreTranslateSearcher TRANSLATE_* modes in buildSearcher.
     */
    private JRadioButton m_translateTxtEntire;
    private JRadioButton m_translateTxtWhole;
    private JRadioButton m_translateTxtFound;
    private JCheckBox m_translateTxtRegex;

    /**
     * Source-type modes and glossary options; found-only switches buildSearcher to the replacer
     * path.
     */
    private JRadioButton m_translateSrcEntire;
    private JRadioButton m_translateSrcFound;
    private JCheckBox m_translateSrcGlos;
    private JCheckBox m_translateSrcGlosOnly;
    /**
     * Passed to PreTranslateSearcher as the store-as-alternative flag.
     */
    private JCheckBox m_transAsAlternative;

    // translate interactively
    private JButton m_translateInt;

    // translate all results
    private JButton m_translateAll;

    // replace by source
    private JRadioButton m_translateSource;

    // replace by text
    private JRadioButton m_translateText;

    // replace by word from matching tm
    private JRadioButton m_translateMatch;

    // replace by machine translation
    private JRadioButton m_translateAuto;

    // search translated
    private JRadioButton m_searchTranslated;

    // search untranslateds
    private JRadioButton m_searchUntranslated;

    // search all entries
    private JRadioButton m_searchTranslatedUntranslated;

    // where to look for matches
    private JRadioButton m_matchTM;
    private JRadioButton m_matchSource;
    /**
     * Trimmed before use; a blank path is passed to the TM pre-translator as null.
     */
    private JTextField m_TMpath;

    /**
     * Group size for cross-source matching, read with Integer.parseInt of the spinner value.
     */
    private JSpinner m_groupSize;
    /**
     * Enabled and disabled as a whole by setMatchEnabled.
     */
    private Box bMatch;
    /**
     * Memorize button for the replace text, enabled only for the fixed-text type.
     */
    private JButton memTraBtn;

    /**
     * Holds one of the three score keys offered in textPanel.
     */
    private JComboBox<NearString.SORT_KEY> m_scoreSelector;
    /**
     * Minimum score, passed to both the cross-source searcher and the TM pre-translator.
     */
    private JSpinner m_minScore;
    /**
     * Holds IMachineTranslation entries; buildSearcher casts its selection when the MT type is
     * chosen.
     */
    private JComboBox m_preferredMt;

    /**
     * Chooses the popup from the kind of the last searcher: a TMX save menu for plain results, or
     * a filter menu for the group under the cursor for cross-source results.
     */
    class GroupPopupMenuListener extends MouseAdapter {
        /**
         * Replaced by displaySearchResult each time results arrive, and read when the save item is
         * used.
         */
        public List<SearchResultEntry> entries;

        @Override
        public void mouseClicked(MouseEvent e) {
            // Unless the results are cross-source groups, any click offers saving them as TMX
            // instead of the group filter.
            if (!(m_thread instanceof CrossSourceSearcher)) {
                // For plain results this runs on any mouse click, not just popup triggers.
                displaySaveMenu(e);
                return;
            }
            // Each offset marks the end of one group in the viewer text, and a click belongs to
            // the first group whose offset is past it. Example: offsets [120, 300] and a click at
            // 150 give group 1; a click past 300 opens nothing.
            final List<Integer> offset = m_viewer.getOffsetList();
            if (offset == null) {
                return;
            }
            if (offset.size() == 0) {
                return;
            }

            if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) // Windows fires popup only when released
            {
                int mousepos = m_viewer.viewToModel(e.getPoint());
                for (int i = 0; i < offset.size(); i++) {
                    if (mousepos < offset.get(i)) {
                        displayMatchMenu(i, e);
                        return;
                    }
                }
            }
        }

        /**
         * entryNum is the group index found from the click position and is passed to
         * CrossSourceFilter unchanged.
         */
        private void displayMatchMenu(int entryNum, MouseEvent event) {
            JPopupMenu popup = new JPopupMenu();
            JMenuItem menuItem = new JMenuItem(OStrings.getString("SW_PRETRA_MATCH_MENU_FILTER"));
            menuItem.addActionListener(e -> {
                // Commits the current edit before the editor switches to showing only the chosen
                // group.
                Core.getEditor().commitAndLeave();
                Core.getEditor().setFilter(new CrossSourceFilter((CrossSourceSearcher) m_thread, entryNum));
            });
            popup.add(menuItem);
            popup.show(m_viewer, event.getX(), event.getY());
        }

        /**
         * Each result is written as a TMX entry whose target is the ${preTranslation} expansion.
         * On an error the file is closed with the entries written so far, and the error is shown.
         */
        private void displaySaveMenu(MouseEvent event) {
            JPopupMenu popup = new JPopupMenu();
            JMenuItem menuItem = new JMenuItem(OStrings.getString("SW_PRETRA_MENU_SAVE"));
            menuItem.addActionListener(e -> {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new FileNameExtensionFilter("TMX", "tmx"));
                if (chooser.showSaveDialog(Core.getMainWindow().getApplicationFrame()) == JFileChooser.APPROVE_OPTION) {
                    // try-with-resources closes the writer on both normal exit and exception, so
                    // entries written before a failure stay in the file.
                    try (TMXWriter2 writer = new TMXWriter2(chooser.getSelectedFile(), Core.getProject()
                                .getProjectProperties().getSourceLanguage(), Core.getProject().getProjectProperties()
                                .getTargetLanguage(), /* multiple */true, /* commentary */true, /* plural forms */true)) {
                        // The target of each TMX entry is the expansion of ${preTranslation} for
                        // that result.
                        SearchVarExpansion sve = new SearchVarExpansion(Core.getProject().getProjectProperties(),
                                "${preTranslation}");
                        for (SearchResultEntry entry : entries) {
                            // Properties are flattened into alternating type and value strings;
                            // capacity is twice the property count, or 0 when there are none.
                            List<String> props = new ArrayList<>(entry.getProperties() == null ? 0 : entry
                                    .getProperties().size() * 2);
                            if (entry.getProperties() != null) {
                                for (TMXProp p : entry.getProperties()) {
                                    props.add(p.getType());
                                    props.add(p.getValue());
                                }
                            }
                            writer.writeEntry(entry.getSrcText(), sve.apply(entry), entry.getNote(), entry.getAuthor(),
                                    entry.getDate().getTime(), "", 0L, props);
                        }
                    } catch (Exception ex) {
                        Core.getMainWindow().displayErrorRB(ex, "SW_PRETRA_SAVE_ERROR");
                    }
                }
            });
            popup.add(menuItem);
            popup.show(m_viewer, event.getX(), event.getY());
        }
    }

    @Override
    public void displaySearchResult(Collection<SearchResultEntry> entries) {
        // A copy of the collection is kept before the base class shows the results, so the save
        // menu exports exactly what was displayed.
        this.groupPopupMenuListener.entries = new ArrayList<>(entries);
        super.displaySearchResult(entries);
    }

    @Override
    public Box wherePanel() {
        // This window has no where-panel, so null is returned.
        return null;
    }

    @Override
    protected String[] getFormatVariablesList() {
        // Cross-source results are groups, so only group variables apply; other modes work per
        // entry and offer the entry, file and pre-translation variables.
        if (m_translateMatch.isSelected() && m_matchSource.isSelected()) {
            return new String[] { "${preamble}", "${groupCount}", "${allSources}" };
        } else {
            return new String[] { "${preamble}", "${creationId}", "${creationDate}", "${sourceText}",
                    "${targetText}", "${note}", "${preTranslation}", "${fileName}", "${fileNameOnly}",
                    "${filePath}", "${fileShortPath}" };
        }
    }

    @Override
    protected String getFormatOptionName() {
        // Each result kind keeps its own template under a separate preference key.
        if (m_translateMatch.isSelected() && m_matchSource.isSelected()) {
            return "search_window_template_pretra_src";
        } else {
            return "search_window_template_pretra";
        }
    }

    @Override
    protected String getFormatOptionDefaultValue() {
        if (m_translateMatch.isSelected() && m_matchSource.isSelected()) {
            return SearchVarExpansion.DEFAULT_TEMPLATE_PRETRA_SRC;
        } else {
            // Default per-entry template: preamble, source text, pre-translation, then a separator
            // line.
            return "${preamble}\n${sourceText}\n${preTranslation}\n\n-----------------------\n";
        }
    }

    @Override
    protected ProjectSearcher buildSearcher(Searcher prev) {
        TextExpression sourceExpression;

        // Search text that is empty or only whitespace becomes an expression that accepts every
        // string with no match spans, so every entry passing the state, author and date filters is
        // a candidate.
        if (m_searchField.getSelectedItem().toString().trim().length() == 0) {
            sourceExpression = new TextExpression() {
                @Override
                public List<SearchMatch> searchString(String source) {
                    return new ArrayList<SearchMatch>();
                }

                @Override
                public boolean matchesString(String source) {
                    return true;
                }

                @Override
                public TextExpression asVariableKeeper() {
                    return this;
                }

                @Override
                public boolean isVariableKeeper() {
                    return true;
                }

                @Override
                public TextExpression rebuildForVariables(String[] varRelabel) {
                    return this;
                }

                @Override
                public boolean hasVariables() {
                    return false;
                }
            };
        } else if (m_translateText.isSelected()) {
            // For the fixed-text type the expression carries both the search and the replace text,
            // plus the regex flag.
            sourceExpression = m_modePanel.buildReplaceExpression(m_searchField.getSelectedItem().toString(), true,
                    m_translateField.getSelectedItem().toString(), m_translateTxtRegex.isSelected());
        } else {
            // Other types only need to find the search text.
            sourceExpression = m_modePanel.buildExpression(m_searchField.getSelectedItem().toString(), false, true);
        }
        // Match type with source as location is the only case that builds a CrossSourceSearcher;
        // every other choice builds a PreTranslateSearcher.
        if (m_translateMatch.isSelected() && m_matchSource.isSelected()) {
            // Buttons left enabled by a previous pre-translation search would cast this searcher.
            m_translateInt.setEnabled(false);
            m_translateAll.setEnabled(false);
            return new CrossSourceSearcher(Core.getProject(), this, // ..
                    (Integer) m_numberOfResults.getValue(), // ..
                    Integer.parseInt(m_groupSize.getValue().toString()), // ..
                    sourceExpression, // ..
                    buildTranslationStateFilter(), // ..
                    (NearString.SORT_KEY) m_scoreSelector.getSelectedItem(), // ..
                    Integer.parseInt(m_minScore.getValue().toString()), // ..
                    m_authorField.isUsed() ? m_modePanel.buildExpression(m_authorField.getValue(), m_authorField.isNot(),
                            false) : null, // ..
                    m_dateFrom.isUsed() ? m_dateFrom.getValue().getTime() : Long.MAX_VALUE,
                    m_dateTo.isUsed() ? m_dateTo.getValue().getTime() : Long.MIN_VALUE);
        } else {
            // Source type starts with a SourceTranslate and MT with the chosen engine; match and
            // fixed text start with null and get their translator through setTranslator below.
            IMachineTranslation translator = null;
            if (m_translateSource.isSelected()) {
                translator = new SourceTranslate(m_translateSrcGlos.isSelected(), m_translateSrcGlosOnly.isSelected());
            }
            if (m_translateAuto.isSelected()) {
                translator = (IMachineTranslation) m_preferredMt.getSelectedItem();
            }
            PreTranslateSearcher res = new PreTranslateSearcher(Core.getProject(), this, // ..
                    (Integer) m_numberOfResults.getValue(), // ..
                    m_transAsAlternative.isSelected(), sourceExpression, buildTranslationStateFilter(), translator,
                    m_prefixField.getText(),
                    m_authorField.isUsed() ? m_modePanel.buildExpression(m_authorField.getValue(),
                            m_authorField.isNot(), false) : null, //
                    m_dateFrom.isUsed() ? m_dateFrom.getValue().getTime() : Long.MAX_VALUE,
                    m_dateTo.isUsed() ? m_dateTo.getValue().getTime() : Long.MIN_VALUE);
            // Continues from the previous search's entries when it was a PreTranslateSearcher. A
            // null prev or another searcher type makes this throw, and the catch keeps the default
            // start.
            try {
                res.startAt(((PreTranslateSearcher) prev).projectEntries());
            } catch (Exception e) {
                // no previous pre-translation search: start from the beginning
            }
            if (m_translateMatch.isSelected()) {
                // The TM pre-translator uses the chosen score kind and minimum score, and the TM
                // path if one is given.
                res.setTranslator(res.buildTranslationMemoriesPreTranslator(
                        (NearString.SORT_KEY) m_scoreSelector.getSelectedItem(),
                        Integer.parseInt(m_minScore.getValue().toString()), //
                        m_TMpath.getText().trim().length() == 0 ? null : m_TMpath.getText().trim()));
            }
            if (m_translateText.isSelected()) {
                // The text-replace mode for buildReplacerPreTranslator: "entire", "whole words" or
                // "found" (the default). savePreferences stores these as ONLY_TEXT, COPY_WHOLE and
                // COPY_EXACT, so all three places must keep the same pairing.
                byte mode = m_translateTxtEntire.isSelected() ? PreTranslateSearcher.TRANSLATE_ENTIRE
                        : m_translateTxtWhole.isSelected() ? PreTranslateSearcher.TRANSLATE_WHOLE
                                : PreTranslateSearcher.TRANSLATE_FOUND;
                // The fixed-text translator uses the replacement text, the chosen mode and the
                // regex flag.
                res.setTranslator(res.buildReplacerPreTranslator(m_translateField.getSelectedItem().toString(), mode,
                        m_translateTxtRegex.isSelected()));
            }
            if (m_translateSource.isSelected() && m_translateSrcFound.isSelected()) {
                // "Source, found part only" reuses the replacer path with a fixed replacement,
                // the entire mode and variable expansion on. Because setTranslator runs after
                // construction, this replaces the SourceTranslate passed to the constructor, so its
                // glossary options are dropped here.
                res.setTranslator(res.buildReplacerPreTranslator("$^1", PreTranslateSearcher.TRANSLATE_ENTIRE, true));
            }

            return res;
        }
    }

    /**
     * The three state buttons map to the three filters; savePreferences stores its toString and
     * loading compares against the same strings.
     */
    private TranslationStateFilter buildTranslationStateFilter() {
        return m_searchTranslated.isSelected() ? TranslationStateFilter.TRANSLATED_ONLY
                : (m_searchUntranslated.isSelected() ? TranslationStateFilter.UNTRANSLATED_ONLY
                        : TranslationStateFilter.TRANSLATED_AND_UNTRANSLATED);
    }

    @Override
    protected JComponent[] componentsEnabledWhenResults() {
        // Cross-source results have nothing to enable, which matches buildSearcher disabling both
        // translate buttons for that mode.
        if (m_translateMatch.isSelected() && m_matchSource.isSelected()) {
            return new JComponent[] {};
        }
        return new JComponent[] { m_translateInt, m_translateAll };
    }

    @Override
    protected JTextComponent[] textFieldsList() {
        // Both editable text areas: search text and replace text.
        return new JTextComponent[] { (JTextComponent) m_searchField.getEditor().getEditorComponent(),
                (JTextComponent) m_translateField.getEditor().getEditorComponent() };
    }

    public String getIntroText() {
        // Introductory text for the results viewer in this window.
        return OStrings.getString("SW_VIEWER_TEXT_PRETRA_1");
    }

    /**
     * Loads the pre-translation options from the preferences.
     */
    @Override
    protected void loadAdvancedOptionPreferences() {
        // Each option group is restored by comparing its stored string with the constants above,
        // after the base class loads its own options.
        super.loadAdvancedOptionPreferences();
        // The regex flag for replacement text defaults to on.
        m_translateTxtRegex.setSelected(Preferences.isPreferenceDefault("search_window_pretra_withVars", true));

        // A missing preference defaults to ONLY_TEXT, which selects the entire mode.
        String replMode = Preferences.getPreferenceDefault("search_window_pretra_txt_mode",
                PreTranslateDialog.PRETRA_ONLY_TEXT);
        m_translateTxtEntire.setSelected(replMode.equals(PreTranslateDialog.PRETRA_ONLY_TEXT));
        m_translateTxtFound.setSelected(replMode.equals(PreTranslateDialog.PRETRA_COPY_EXACT));
        m_translateTxtWhole.setSelected(replMode.equals(PreTranslateDialog.PRETRA_COPY_WHOLE));

        replMode = Preferences.getPreferenceDefault("search_window_pretra_src_mode",
                PreTranslateDialog.PRETRA_SRC_FULL);
        // The source-mode buttons are set as complements, so any stored value other than FOUND
        // selects entire.
        m_translateSrcEntire.setSelected(!replMode.equals(PreTranslateDialog.PRETRA_SRC_FOUND));
        m_translateSrcFound.setSelected(replMode.equals(PreTranslateDialog.PRETRA_SRC_FOUND));

        m_translateSrcGlos.setSelected(Preferences.isPreferenceDefault("search_window_pretra_withGlos", false));
        m_translateSrcGlosOnly.setSelected(Preferences.isPreferenceDefault("search_window_pretra_withGlosOnly",
                false));
        // Set directly too, so the enabled state matches even before any change event.
        m_translateSrcGlosOnly.setEnabled(m_translateSrcGlos.isSelected());

        // Defaults to untranslated, compared with the filter toString values that savePreferences
        // writes.
        String searchState = Preferences.getPreferenceDefault("search_window_pretra_state", "UNTRANSLATED");
        m_searchTranslated.setSelected(TranslationStateFilter.TRANSLATED_ONLY.toString().equals(searchState));
        m_searchUntranslated.setSelected(TranslationStateFilter.UNTRANSLATED_ONLY.toString().equals(searchState));
        m_searchTranslatedUntranslated.setSelected(TranslationStateFilter.TRANSLATED_AND_UNTRANSLATED.toString()
                .equals(searchState));

        // A missing type preference selects the fixed-text type.
        String replaceType = Preferences.getPreferenceDefault("search_window_pretra_type",
                PreTranslateDialog.PRETRA_TYPE_TEXT);
        m_translateSource.setSelected(replaceType.equals(PreTranslateDialog.PRETRA_TYPE_SOURCE));
        m_translateText.setSelected(replaceType.equals(PreTranslateDialog.PRETRA_TYPE_TEXT));
        m_translateMatch.setSelected(replaceType.equals(PreTranslateDialog.PRETRA_TYPE_MATCH));
        m_translateAuto.setSelected(replaceType.equals(PreTranslateDialog.PRETRA_TYPE_AUTO));
        // Runs every action listener of the text button with null: the enable/visibility logic and
        // the textPanel listener that clears the prefix and disables matching. That is why the
        // prefix and match state are set again below.
        for (ActionListener al : m_translateText.getActionListeners()) { // update dependent enabledness
            al.actionPerformed(null);
        }
        if (m_translateAuto.isSelected()) {
            m_prefixField.setText("[MT]");
        } else {
            m_prefixField.setText("");
        }
        
        // An unrecognized stored value leaves the current selection; a change fires
        // ScoreKeyListener, which may update the prefix.
        switch (Preferences.getPreferenceDefault("search_window_match_criteria", NearString.SORT_KEY.SCORE.toString())) {
        case "SCORE":
            m_scoreSelector.setSelectedItem(NearString.SORT_KEY.SCORE);
            break;
        case "SCORE_NO_STEM":
            m_scoreSelector.setSelectedItem(NearString.SORT_KEY.SCORE_NO_STEM);
            break;
        case "ADJUSTED_SCORE":
            m_scoreSelector.setSelectedItem(NearString.SORT_KEY.ADJUSTED_SCORE);
            break;
        default:
            break;
        }
        
        // Both buttons read the same key; "TM" (also the default) selects TM and "SRC" selects
        // source.
        m_matchTM.setSelected("TM".equals(
                Preferences.getPreferenceDefault("search_window_match_in",
                "TM")));
        m_matchSource.setSelected("SRC".equals(
                Preferences.getPreferenceDefault("search_window_match_in",
                "TM")));
        // Re-applied here because the listeners run at 925 turned matching off.
        setMatchEnabled(m_translateMatch.isSelected());
        m_minScore.setEnabled(m_translateMatch.isSelected());
        m_scoreSelector.setEnabled(m_translateMatch.isSelected());

        // The min score is read from the key of the chosen location: 80 by default for TM, 30 for
        // source.
        try {
            m_minScore.setValue(
                    m_matchTM.isSelected()
                            ? Preferences.getPreferenceDefault("search_window_match_score", 80)
                            : Preferences.getPreferenceDefault("search_window_match_score_xsrc", 30));
        } catch (Exception nfe) {
        }
    }

    @Override
    protected void savePreferences() {
        // Writes each option under the keys loadAdvancedOptionPreferences reads, then saves
        // everything at the end.
        super.savePreferences();

        // Stored as "true"/"false", which the boolean reads at load time parse back.
        Preferences.setPreference("search_window_pretra_withVars",
                Boolean.toString(m_translateTxtRegex.isSelected()));
        if (m_translateTxtEntire.isSelected()) {
            Preferences.setPreference("search_window_pretra_txt_mode", PreTranslateDialog.PRETRA_ONLY_TEXT);
        } else if (m_translateTxtFound.isSelected()) {
            Preferences.setPreference("search_window_pretra_txt_mode", PreTranslateDialog.PRETRA_COPY_EXACT);
        } else if (m_translateTxtWhole.isSelected()) {
            Preferences.setPreference("search_window_pretra_txt_mode", PreTranslateDialog.PRETRA_COPY_WHOLE);
        }
        Preferences.setPreference("search_window_pretra_withGlos",
                Boolean.toString(m_translateSrcGlos.isSelected()));
        Preferences.setPreference("search_window_pretra_withGlosOnly",
                Boolean.toString(m_translateSrcGlosOnly.isSelected()));

        // Only found-only is stored as FOUND; everything else is stored as FULL.
        if (m_translateSrcFound.isSelected()) {
            Preferences.setPreference("search_window_pretra_src_mode", PreTranslateDialog.PRETRA_SRC_FOUND);
        } else {
            Preferences.setPreference("search_window_pretra_src_mode", PreTranslateDialog.PRETRA_SRC_FULL);
        }
        if (m_translateSource.isSelected()) {
            Preferences.setPreference("search_window_pretra_type", PreTranslateDialog.PRETRA_TYPE_SOURCE);
        } else if (m_translateText.isSelected()) {
            Preferences.setPreference("search_window_pretra_type", PreTranslateDialog.PRETRA_TYPE_TEXT);
        } else if (m_translateMatch.isSelected()) {
            Preferences.setPreference("search_window_pretra_type", PreTranslateDialog.PRETRA_TYPE_MATCH);
        } else if (m_translateAuto.isSelected()) {
            Preferences.setPreference("search_window_pretra_type", PreTranslateDialog.PRETRA_TYPE_AUTO);
        }
        Preferences.setPreference("search_window_pretra_state", buildTranslationStateFilter().toString());

        // The score goes under the key of the current location, the same key the TM and source
        // buttons reload from.
        Preferences.setPreference(m_matchSource.isSelected()
                ? "search_window_match_score_xsrc"
                : "search_window_match_score", m_minScore.getValue().toString());
        // The enum toString is stored, which the switch at load time matches against SCORE,
        // SCORE_NO_STEM and ADJUSTED_SCORE.
        Preferences.setPreference("search_window_match_criteria", m_scoreSelector.getSelectedItem().toString());
        // "SRC" or "TM", the two values the location buttons are compared with at load time.
        Preferences.setPreference("search_window_match_in",
                m_matchSource.isSelected() ? "SRC" : "TM");

        // now save it all
        Preferences.save();
    }
}
