/*
 * Backs the project-wide replace dialog: it adds a replace field, a replacement mode (found text,
 * whole words or entire segment) with optional `$N` variables, and a scope option for orphans to
 * the search window. It keeps remembered search and replacement strings per search mode in a
 * static map shared by all instances. buildSearcher turns the fields into a ReplaceSearcher. The
 * Replace button installs a ReplaceFilter in the editor for step-by-step replacing, while Replace
 * All runs the filter over every result at once. The filter calls back into buildReplacedString
 * and buildReplacedMatches, which read the selected mode at that moment.
 */
package org.cymelix.gui.search;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.cymelix.core.Core;
import org.cymelix.core.CoreEvents;
import org.cymelix.core.search.ReplaceMatch;
import org.cymelix.core.search.ReplaceSearcher;
import org.cymelix.core.search.SearchMatch;
import org.cymelix.core.search.Searcher;
import org.cymelix.gui.editor.filter.ReplaceFilter;
import org.cymelix.gui.main.MainWindow;
import org.cymelix.util.OStrings;
import org.cymelix.util.Preferences;
import org.cymelix.util.StringUtil;
import org.cymelix.util.gui.RegexHighlightListener;
import org.cymelix.util.gui.UIThreadsUtil;
import org.openide.awt.Mnemonics;

/**
 * Dialog for search/replace.
 */
public class ReplaceDialog extends ProjectSearchWindow {
    public ReplaceDialog(MainWindow par, String startText, String replaceText) {
        super(par, startText);

        setTitle(OStrings.getString("SW_TITLE_REPLACE"));
        // The body never assigns m_searchField, m_replaceField, searchRef or replaceRef (textPanel
        // does), so they must already exist once super returns; refreshLists(true) then resets
        // both combos to an empty entry plus the remembered items for the current mode.
        refreshLists(true);

        // Reapplied here because refreshLists(true) has just selected the empty string, discarding
        // whatever textPanel set.
        if (startText != null) {
            getMainSearchTextField().setSelectedItem(startText);
        }

        if (replaceText != null) {
            m_replaceField.setSelectedItem(replaceText);
        }

        // Add a popup menu on text fields
        for (JComboBox box : new JComboBox[] { m_searchField, m_replaceField }) {
            JTextComponent searchFieldArea = (JTextComponent) box.getEditor().getEditorComponent();

            searchFieldArea.addMouseListener(new SearchWindow.PopupFactory(searchFieldArea));
        }

        // Know when the search mode changes
        m_modePanel.addModeChangeListener(
                new SearchWindow.RegexModeSwitchListener(m_modePanel, (JTextComponent)m_searchField.getEditor()
                        .getEditorComponent()));

        // The instance initializer below runs after the two field initializers, so receiver and
        // listener exist when it calls actionPerformed(null) once to match the highlighting to the
        // checkbox's loaded state; each later click adds or removes the listener to follow the new
        // state.
        m_replaceWithVars.addActionListener(new ActionListener() {
            private JTextComponent receiver = (JTextComponent) m_replaceField.getEditor().getEditorComponent();

            private RegexHighlightListener listener = new RegexHighlightListener(this.receiver, 24);
            {
                actionPerformed(null);
            }

            @Override
            public void actionPerformed(ActionEvent ev) {
                if (m_replaceWithVars.isSelected())
                    this.receiver.getDocument().addDocumentListener(this.listener);
                else
                    this.receiver.getDocument().removeDocumentListener(this.listener);
            }
        });
    }

    @Override
    protected String getScopeText() {
        return OStrings.getString("SW_HELP_SCOPE_REPLACE");
    }

    @Override
    protected boolean isReplace() {
        return true;
    }

    /**
     * Keyed "field:mode", for example "SW_REPLACE_BY:REGEXP", giving six sets. It is static, so
     * every dialog instance shares it, and the SearchesLoader registered below is handed this same
     * map on project changes.
     */
    private static final Map<String, Set<String>> theMap = new HashMap<String, Set<String>>();

    /**
     * These refs are shared with the memorize buttons; refreshLists repoints theSet at the current
     * mode's set, so a memorize click stores into the mode now selected.
     */
    private SearchWindow.SetRef searchRef;
    private SearchWindow.SetRef replaceRef;

    /**
     * These strings are both the values of getReplacementMode and the values stored under the
     * "search_window_replace_mode" preference.
     */
    public static final String REPL_WORD_WHOLE = "WHOLE";
    public static final String REPL_EXACT = "EXACT";
    public static final String REPL_SEGMENT = "SEGMENT";

    private JComboBox m_searchField;
    private JComboBox m_replaceField;
    private JButton m_replaceInt;
    private JButton m_replaceAll;
    private JRadioButton m_replaceSegment;
    private JRadioButton m_replaceWhole;
    private JRadioButton m_replaceExact;
    private JCheckBox m_replaceWithVars;
    private JCheckBox m_orphansSearchCB;

    static {
        // refreshLists builds its key from searchTypeString(), so that method must return one of
        // these three mode names or theMap.get yields null and the loop over the set fails.
        for (String field : new String[] { "SW_SEARCH_TEXT", "SW_REPLACE_BY" })
            for (String mode : new String[] { "EXACT", "KEYWORD", "REGEXP" })
                theMap.put(field + ":" + mode, new TreeSet<String>());
        CoreEvents.registerProjectChangeListener(
                new SearchWindow.SearchesLoader<Set<String>>("ReplaceDialog", theMap));
    }

    @Override
    public void refreshLists(boolean removeContents) {
        // With removeContents false the current text is kept as the first item, so for example
        // typing "abc" in REGEXP mode and switching mode gives "abc" followed by the remembered
        // expressions of the new mode.
        String selected = removeContents ? "" : m_searchField.getSelectedItem().toString();
        m_searchField.removeAllItems();
        m_searchField.addItem(selected);
        this.searchRef.theSet = theMap.get("SW_SEARCH_TEXT" + ":" + m_modePanel.searchTypeString());
        for (String item : this.searchRef.theSet) {
            m_searchField.addItem(SearchModeBox.MemorizedExpression.forString(item));
        }
        m_searchField.setSelectedItem(selected);

        selected = removeContents ? "" : m_replaceField.getSelectedItem().toString();
        m_replaceField.removeAllItems();
        m_replaceField.addItem(selected);
        this.replaceRef.theSet = theMap.get("SW_REPLACE_BY" + ":" + m_modePanel.searchTypeString());
        for (String item : this.replaceRef.theSet) {
            m_replaceField.addItem(SearchModeBox.MemorizedExpression.forString(item));
        }
        m_replaceField.setSelectedItem(selected);
    }

    @Override
    protected JComponent textPanel(String startText) {
        JLabel searchLabel = new JLabel();
        Mnemonics.setLocalizedText(searchLabel, OStrings.getString("SW_SEARCH_TEXT"));

        m_searchField = new JComboBox();
        m_searchField.setEditable(true);
        // Only a remembered entry is a MemorizedExpression; choosing one switches the mode panel
        // to that entry's mode. Plain typed strings make the cast fail and the exception is
        // ignored, leaving the mode unchanged.
        m_searchField.addActionListener(ev -> {
            try {
                SearchModeBox.MemorizedExpression item = (SearchModeBox.MemorizedExpression)m_searchField.getSelectedItem();
                item.applyTo(m_modePanel);
            } catch (Exception e) {}
        });

        if (startText != null) {
            m_searchField.setSelectedItem(startText);
        }

        JLabel replaceLabel = new JLabel();
        Mnemonics.setLocalizedText(replaceLabel, OStrings.getString("SW_REPLACE_TEXT"));

        m_replaceField = new JComboBox();
        m_replaceField.setEditable(true);

        Box bSearch = Box.createHorizontalBox();
        bSearch.add(searchLabel);
        bSearch.add(m_searchField);
        // The ref is assigned inside the call so the button and the field share one object; it
        // starts on the EXACT set and refreshLists later moves it.
        bSearch.add(createMemorizeButton(getY(), true, m_searchField, null, "SW_SEARCH_TEXT",
                this.searchRef = new SearchWindow.SetRef(theMap.get("SW_SEARCH_TEXT:EXACT"))));
        Box bReplace = Box.createHorizontalBox();
        bReplace.add(replaceLabel);
        bReplace.add(m_replaceField);
        bReplace.add(createMemorizeButton(getY(), true, m_replaceField, null, "SW_REPLACE_BY",
                this.replaceRef = new SearchWindow.SetRef(theMap.get("SW_REPLACE_BY:EXACT"))));
        Box bBoth = Box.createVerticalBox();
        bBoth.add(bSearch);
        bBoth.add(bReplace);
        return bBoth;
    }

    @Override
    public JComboBox getMainSearchTextField() {
        return m_searchField;
    }

    @Override
    protected Box buttonsPanel() {
        Box bButtons = super.buttonsPanel();

        bButtons.add(m_replaceInt = new JButton());
        bButtons.add(m_replaceAll = new JButton());
        // Both start disabled; componentsEnabledWhenResults names them as the controls that go
        // with having results.
        m_replaceInt.setEnabled(false);
        m_replaceAll.setEnabled(false);

        Mnemonics.setLocalizedText(m_replaceInt, OStrings.getString("BUTTON_REPLACE_INT"));

        Mnemonics.setLocalizedText(m_replaceAll, OStrings.getString("BUTTON_REPLACE_ALL"));

        // The current edit is committed before the filter replaces the editor's entry list;
        // buildSearcher throws IllegalArgumentException when the search text is empty, and its
        // message is shown instead of installing a filter.
        m_replaceInt.addActionListener(e -> {
            Core.getEditor().commitAndLeave();
            try {
                Core.getEditor().setFilter(new ReplaceFilter(m_viewer.getEntryList(), buildSearcher(null), this));
            }
            catch (Exception eMissing) {
                JOptionPane.showMessageDialog(this, eMissing.getMessage());
            }
        });

        m_replaceAll.addActionListener(e -> {
            Core.getEditor().commitAndDeactivate();

            // Taken before confirmation from the viewer's offsets, this is the number of hits
            // currently listed, shown in the prompt and compared with the result limit afterwards.
            final int count = m_viewer.getOffsetList().size();
            String msg = MessageFormat.format(OStrings.getString("SW_REPLACE_ALL_CONFIRM"), count);
            int r = JOptionPane.showConfirmDialog(ReplaceDialog.this, msg,
                    OStrings.getString("CONFIRM_DIALOG_TITLE"), JOptionPane.YES_NO_OPTION);

            if (r == JOptionPane.YES_OPTION) {
                m_replaceAll.setEnabled(false);
                m_replaceInt.setEnabled(false);
                m_resultsLabel.setText(OStrings.getString("SW_REPLACE_WAIT"));
                // Deferred so the "wait" label set just above can be painted before the
                // replacement, which runs on the event thread, starts.
                SwingUtilities.invokeLater(() -> {
                    try {
                        new ReplaceFilter(m_viewer.getEntryList(), buildSearcher(null), this).replaceAll(m_resultsLabel);
                        Thread.yield();
                        m_resultsLabel.setText(OStrings.getString("SW_REPLACE_WAIT_FINISHED"));
                        // When the listed hits reached the result limit, more matches may exist
                        // beyond what was shown, so the user is asked whether to search again;
                        // otherwise a plain count message is shown.
                        if (count >= (Integer) m_numberOfResults.getValue()) {
                            String msg1 = MessageFormat.format(OStrings.getString("SW_REPLACE_WAIT_COUNT_QUESTION"),
                                    count);
                            int r1 = JOptionPane
                                    .showConfirmDialog(ReplaceDialog.this, msg1,
                                            OStrings.getString("CONFIRM_DIALOG_TITLE"),
                                            JOptionPane.YES_NO_OPTION);
                            if (r1 == JOptionPane.YES_OPTION)
                                doSearch(true);
                        } else {
                            String msg2 = MessageFormat.format(OStrings.getString("SW_REPLACE_WAIT_COUNT_OK"),
                                    count);
                            JOptionPane.showMessageDialog(ReplaceDialog.this, msg2);
                        }
                    }
                    catch (Exception eMissing) {
                        JOptionPane.showMessageDialog(this, eMissing.getMessage());
                    }
                });
            }
            // Runs right away, whether or not the user confirmed, and before the deferred
            // replacement above executes.
            Core.getEditor().activateEntry();
        });
        return bButtons;
    }

    @Override
    protected JComponent modePanel() {
        m_modePanel = (SearchModeBox) super.modePanel();
        Box bVertical = Box.createVerticalBox();
        bVertical.add(m_modePanel);

        Box bRow2 = Box.createHorizontalBox();
        bVertical.add(bRow2);
        // Replacement modes
        Box bReplace = Box.createHorizontalBox();
        bReplace.add(m_replaceExact = new JRadioButton(OStrings.getString("SW_REPLACE_ACTION_FOUND")));
        bReplace.add(m_replaceWhole = new JRadioButton(OStrings.getString("SW_REPLACE_ACTION_WORDS")));
        bReplace.add(m_replaceSegment = new JRadioButton(OStrings.getString("SW_REPLACE_ACTION_ENTIRE")));
        bReplace.add(m_replaceWithVars = new JCheckBox(OStrings.getString("SW_REPLACE_ACTION_VARS")));
        bReplace.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                OStrings.getString("SW_REPLACE_ACTION_MODE")));
        bRow2.add(bReplace);

        // Grouping makes the three modes mutually exclusive; "found text" is the default until
        // loadAdvancedOptionPreferences applies the saved mode.
        ButtonGroup bgExpr = new ButtonGroup();

        bgExpr.add(m_replaceExact);
        bgExpr.add(m_replaceWhole);
        bgExpr.add(m_replaceSegment);

        m_replaceExact.setSelected(true);

        for (AbstractButton button : m_modePanel.getOptionsComponents())
            addFocusToSearchListener(button);

        bRow2.add(wherePanel1());
        return bVertical;
    }

    private void doCancel()
    {
        // Fails unless called on the Swing event thread, since dispose touches Swing state.
        UIThreadsUtil.mustBeSwingThread();

        dispose();
    }

    @Override
    protected Box optionsPanel() {
        // don't add another "Options" panel
        return null;
    }

    @Override
    public Box wherePanel() {
        // don't add "wherePanel", "wherePanel1" is added instead
        return null;
    }

    /**
     * Box with options for search
     */
    public Box wherePanel1() {
        Box bWhere = Box.createHorizontalBox();
        bWhere.add(m_orphansSearchCB = new JCheckBox());

        Mnemonics.setLocalizedText(m_orphansSearchCB, OStrings.getString("SW_REPLACE_IN_ORPHANS"));

        bWhere.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
               OStrings.getString("SW_SEARCH_SCOPE")));

        // Toggling the checkbox is wired like the other options, and its state also decides which
        // buttons componentsEnabledWhenResults returns.
        addFocusToSearchListener(m_orphansSearchCB);
        
        return bWhere;
    }

    /**
     * Verifies current state of dialog and returns a searcher if all the parameters are ok.
     * 
     * @throws IllegalArgumentException
     */
    @Override
    protected ReplaceSearcher buildSearcher(Searcher prev) throws IllegalArgumentException {

        // A null or empty search text is rejected here, which is what the Replace and Replace All
        // handlers catch and display.
        if (m_searchField.getSelectedItem() == null || m_searchField.getSelectedItem().toString().length() == 0) {
            throw new IllegalArgumentException(OStrings.getString("SW_ERROR_MANDATORY_FIELD_SEARCH"));
        }

        // The result limit is Integer.MAX_VALUE, and an unused date bound is passed as
        // Long.MAX_VALUE (from) or Long.MIN_VALUE (to); the author filter is built only when that
        // field is in use.
        ReplaceSearcher res = new ReplaceSearcher(this, Core.getProject(), Integer.MAX_VALUE, m_orphansSearchCB.isSelected(),
                m_modePanel.buildReplaceExpression(m_searchField.getSelectedItem().toString(), false, m_replaceField.getSelectedItem().toString(), m_replaceWithVars.isSelected()),
                m_authorField.isUsed() ? m_modePanel.buildExpression(m_authorField.getValue(), m_authorField.isNot(), false) : null, null,
                m_dateFrom.isUsed() ? m_dateFrom.getValue().getTime(): Long.MAX_VALUE , 
                m_dateTo.isUsed() ?  m_dateTo.getValue().getTime(): Long.MIN_VALUE);

        // Resumes from a previous searcher's entries when prev is a ReplaceSearcher. Both callers
        // here pass null, which makes projectEntries() throw; the exception is swallowed, as is a
        // ClassCastException for another Searcher type, so the new searcher starts fresh.
        try {
            res.startAt(((ReplaceSearcher) prev).projectEntries());
        } catch (Exception e) {
        }

        return res;
    }
    
    /**
     * Returns the list of variables available for format.
     * 
     * Override for changing Replace parameters.
     * 
     * @return the list of variables available for format.
     */
    @Override
    protected String[] getFormatVariablesList() {
        return new String[] { "${preamble}", "${creationId}", "${creationDate}", "${sourceText}",
                "${targetText}", "${note}", "${replacedTarget}", "${fileName}", "${fileNameOnly}",
                "${filePath}", "${fileShortPath}" };
    }
    
    /**
     * Returns the option name for format.
     * 
     * Override for changing Replace parameters.
     * 
     * @return the option name for format.
     */
    @Override
    protected String getFormatOptionName() {
        return "search_window_template_replace";
    }
    
    /**
     * Returns the default format string.
     * 
     * Override for changing Replace parameters.
     * 
     * @return the default format string.
     */
    @Override
    protected String getFormatOptionDefaultValue() {
        // Each result shows the preamble, the current target, then the target after replacement,
        // followed by a separator line.
        return "${preamble}\n${targetText}\n${replacedTarget}\n\n" + "-----------------------\n";
    }

    /**
     * @see org.cymelix.gui.search.SearchWindow#componentsEnabledWhenResults
     */
    @Override
    protected JComponent[] componentsEnabledWhenResults() {
        // With orphans in scope only Replace All goes with results; the step-by-step Replace
        // button is left out.
        if (m_orphansSearchCB.isSelected()) {
            return new JComponent[] { m_replaceAll };
        }
        return new JComponent[] { m_replaceInt, m_replaceAll };
    }

    @Override
    protected JTextComponent[] textFieldsList() {
        return new JTextComponent[] { (JTextComponent) m_searchField.getEditor().getEditorComponent(),
                (JTextComponent) m_replaceField.getEditor().getEditorComponent() };
    }

    public String getReplaceText() {
        return m_replaceField.getSelectedItem().toString();
    }

    public String getReplacementMode() {
        // Checked in this order, with "found text" as the fallback when neither other button is
        // selected.
        if (m_replaceSegment.isSelected())
            return REPL_SEGMENT;
        else if (m_replaceWhole.isSelected())
            return REPL_WORD_WHOLE;
        else
            return REPL_EXACT;
    }

    /**
     * Reads its own preferences from preferences.xml.
     */
    @Override
    protected void loadAdvancedOptionPreferences()
    {
        super.loadAdvancedOptionPreferences();

        // Replacing with variables defaults to on and the mode to entire segment. Setting a
        // grouped button to false does not deselect it, so an unrecognized stored mode leaves the
        // earlier selection (found text) in place.
        m_replaceWithVars.setSelected(Preferences.isPreferenceDefault("search_window_replace_withVars", true));
        String replMode = Preferences.getPreferenceDefault("search_window_replace_mode", REPL_SEGMENT);
        m_replaceSegment.setSelected(REPL_SEGMENT.equals(replMode));
        m_replaceWhole.setSelected(REPL_WORD_WHOLE.equals(replMode));
        m_replaceExact.setSelected(REPL_EXACT.equals(replMode));
    }

    /**
     * Writes its preferences (like size, position...) to the preferences.xml
     * file in its own node.
     */
    @Override
    protected void savePreferences()
    {
        super.savePreferences();
        Preferences.setPreference("search_window_replace_withVars", Boolean.toString(m_replaceWithVars.isSelected()));
        // If no mode button were selected the stored mode would simply be left unchanged.
        if (m_replaceSegment.isSelected())
            Preferences.setPreference("search_window_replace_mode", REPL_SEGMENT);
        else if (m_replaceWhole.isSelected())
            Preferences.setPreference("search_window_replace_mode", REPL_WORD_WHOLE);
        else if (m_replaceExact.isSelected())
            Preferences.setPreference("search_window_replace_mode", REPL_EXACT);
        Preferences.save();
    }

    public String buildReplacedString(String translation, List<SearchMatch> matches) {
        // is options "Replace only found" selected ?
        if (m_replaceExact.isSelected())
            return ReplaceMatch.buildReplacedString(translation, matches, getReplaceText());
        // is options "Replace entire entry" selected ?
        if (m_replaceSegment.isSelected()) {
            // Without variables the whole translation becomes the literal replacement text.
            if (!m_replaceWithVars.isSelected())
                return getReplaceText();

            // if variables $1, $2, ... should be substituted, interpret the
            // replacement string
            String repl = getReplaceText();
            // Finds `$N` not preceded by a backslash, so an escaped `$1` stays literal.
            Matcher replaceMatcher = Pattern.compile("(?<!\\\\)\\$(\\d+)").matcher(repl);

            // Each pass replaces the first remaining `$N` with the text of match N (one-based) and
            // rescans the new string. For example, "foo bar" with matches [0,3) and [4,7) and
            // replacement "$2-$1" goes to "bar-$1" then "bar-foo". N must lie between 1 and
            // matches.size(), or the list lookup throws.
            while (replaceMatcher.find()) {
                int varId = Integer.parseInt(replaceMatcher.group(1));
                // quoteReplacement keeps `$` and `\` in the inserted text from being read as group
                // references by replaceFirst.
                repl = replaceMatcher.replaceFirst(Matcher.quoteReplacement(translation.substring(
                        matches.get(varId - 1).getStart(), matches.get(varId - 1).getEnd())));
                replaceMatcher.reset(repl);
            }

            // Case of the result is then adjusted with the project's target-language locale.
            return StringUtil.replaceCase(repl,
                    Core.getProject().getProjectProperties().getTargetLanguage().getLocale());
        }
        // is options "Replace whole words" selected ?
        if (m_replaceWhole.isSelected())
        {   // Extend matches to whole words before replacing
            return ReplaceMatch.buildReplacedString(translation
                , buildReplacedMatches(translation, matches)
                , getReplaceText());
        }
        // Reached only if no mode button is selected.
        return null;
    }

    /**
     * Returns the list of matches to be used for the replacement, according to the replacement mode.
     * @param translation String which is original text of the segment, before any replacement
     * @param matches Current found matches from original translation string
     * @return Matches to be used for the replacement
     */
    public List<SearchMatch> buildReplacedMatches(String translation, List<SearchMatch> matches) {
        if (m_replaceExact.isSelected())
            return ReplaceMatch.buildReplacedMatches(translation, matches, getReplaceText());
        // Entire-segment mode reports a single span covering the whole new string, for example
        // [0,7) for a 7-character result, by building that string first.
        if (m_replaceSegment.isSelected())
            return Collections.singletonList(new SearchMatch(0,
                    buildReplacedString(translation, matches).length()));
        if (m_replaceWhole.isSelected()) {
            List<SearchMatch> englobedList = new ArrayList<>(matches.size());
            SearchMatch global = null;

            // A match is skipped when it starts at or before the end of the last widened word, so
            // hits inside one word give one span. Only the most recent kept span is compared, so
            // this relies on matches coming in start order.
            for (SearchMatch m: matches) {
                // Do not check already englobed match
                if (global != null && m.getStart() <= global.getEnd())
                    continue;
                // Look for a word englobing match start/end values
                englobedList.add(global = m.englobeWord(translation));
            }
            return englobedList;
        }
        return null;
    }

    /**
     * Returns whether matches should be extended to whole words.
     */
    @Override
    protected boolean englobeWords() {
        // Lets the superclass know whether matches are to be widened to whole words, following the
        // "whole words" button.
        return this.m_replaceWhole.isSelected();
    }

}
