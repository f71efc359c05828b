/*
 * Abstract Swing frame that lays out a search form over an entry list view, runs a Searcher thread
 * built by a subclass, and shows its progress, results or errors in the same view. The constructor
 * calls subclass hooks (text, scope, format and list providers) while building panels, so those
 * hooks run before subclass field initializers. It then loads preferences and wires listeners.
 * Preferences are read under a key prefixed with the concrete class's simple name, falling back to
 * an unprefixed global key, and are written back only under the prefixed key. Nested helpers build
 * right-click menus for entries, append memorized searches to a search.tsv file, and read those
 * files back into category sets. Another helper swaps regex highlighting on a text field.
 */
package org.cymelix.gui.search;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;

import org.cymelix.core.Core;
import org.cymelix.core.data.ProjectOptions;
import org.cymelix.core.events.IProjectEventListener;
import org.cymelix.core.search.SearchResultEntry;
import org.cymelix.core.search.Searcher;
import org.cymelix.gui.editor.EditorPopups;
import org.cymelix.gui.editor.IPopupMenuConstructor;
import org.cymelix.gui.main.MainWindow;
import org.cymelix.tokenizer.ITokenizer;
import org.cymelix.util.Log;
import org.cymelix.util.MultiMap;
import org.cymelix.util.OStrings;
import org.cymelix.util.Preferences;
import org.cymelix.util.StaticUtils;
import org.cymelix.util.StringUtil;
import org.cymelix.util.gui.DockingUI;
import org.cymelix.util.gui.RegexHighlightListener;
import org.cymelix.util.gui.Styles;
import org.cymelix.util.gui.UIThreadsUtil;
import org.openide.awt.Mnemonics;

/**
 * Vue de recherche générique.
 */
@SuppressWarnings("serial")
public abstract class SearchWindow extends JFrame {

    /**
     * Disabled when a searcher is started or the format template is being edited; re-enabled by
     * searchEnded, stopAndDisplay, doCancel, displayErrorRB and the focus listeners (the last two
     * via isSearchPossible or unconditionally).
     */
    private JButton m_searchButton;
    /**
     * Enabled only by doSearch just before it starts a new searcher, and disabled again once
     * results are displayed, the search is stopped, or the window is cancelled.
     */
    private JButton m_stopSearchButton;
    /**
     * Its action listener is swapped between the configure and validate handlers of the local
     * ConfigureActionListener, so it holds exactly one of them at a time.
     */
    private JButton m_formatButton;
    /**
     * Set by modePanel(); loadPreferences and savePreferences dereference it, so an override of
     * modePanel must still assign it.
     */
    protected SearchModeBox m_modePanel;
    /**
     * Shows "searching", the number of displayed entries, or the final result and match counts.
     */
    protected JLabel m_resultsLabel;
    
    /** Advanced option */
    // Button
    private JButton m_advancedButton;

    // Panel storing all components for advanced option
    protected boolean m_advancedVisible;
    /**
     * May be null when a subclass overrides advancedPanel(), but updateAdvancedOptionStatus, which
     * loadPreferences calls, reads it without a null check.
     */
    protected JComponent advancedPanel;

    // Editable area for max number of entries
    protected JSpinner m_numberOfResults;
    /**
     * Maximum search time in minutes: displayProgress stops the search once elapsed seconds exceed
     * 60 times this value, e.g. 10 stops after more than 600 s.
     */
    protected JSpinner m_maxTime;
    // Display Time dedicated to last search
    private JLabel m_elapsedTimeLabel;
    
    /**
     * Both checkboxes stay null if optionsPanel() is overridden not to create them, which is why
     * loading and saving test them for null.
     */
    protected JCheckBox m_removeDupCB;
    protected JCheckBox m_trueMissingCB;

    /**
     * Single view reused for the help text, progress messages, error reports, results, and as the
     * editor of the output format template.
     */
    protected EntryListPane m_viewer;
    /**
     * Current or last searcher; doSearch replaces it, may hand it back to buildSearcher for a
     * find-next, and its startTime drives the elapsed-time displays.
     */
    protected Searcher m_thread;

    /**
     * Width of the horizontal struts placed between buttons and labels.
     */
    public static final int H_MARGIN = 10;

    /**
     * Constructeur.
     */
    public SearchWindow(final MainWindow par, final String startText) {
        super();
        // The same title is restored by doSearch when the search field is empty.
        setTitle(OStrings.getString("SW_TITLE_SEARCH"));

        // Escape anywhere in the focused window runs doCancel; buttonsPanel later fetches this
        // "ESCAPE" action from the action map, so this binding must be registered before
        // buttonsPanel() is called.
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        Action escapeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        };
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "ESCAPE");
        getRootPane().getActionMap().put("ESCAPE", escapeAction);

        /* Contenu de la fenêtre. */
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());

        // Created before the panels because listeners built in advancedPanel() capture m_viewer
        // when they are constructed.
        m_viewer = new EntryListPane(this);
        cp.add(new JScrollPane(m_viewer), BorderLayout.CENTER);

        // Rows are stacked top to bottom: text panel, mode panel, then optional options, scope and
        // advanced panels, each skipped when its factory returns null.
        Box bTop = Box.createVerticalBox();
        cp.add(bTop, BorderLayout.NORTH);
        JComponent txtPanel = textPanel(startText);
        bTop.add(txtPanel);
        bTop.add(modePanel());
        JComponent options = optionsPanel();
        if (options != null)
            bTop.add(options);

        JComponent where = wherePanel();
        if (where != null)
            bTop.add(where);
        
        /* Results and recherche avancée */
        // Label for results
        m_resultsLabel = new JLabel();
        // Advanced search
        advancedPanel = advancedPanel();
        // advancedPanel() also creates both spinners, the elapsed-time label and m_formatButton,
        // which later preference and result code rely on.
        if (advancedPanel != null)
            bTop.add(advancedPanel);
        
        // This row holds the results label, the stop and search buttons and the advanced toggle.
        // It is added to the top box only in the branch below where an advanced panel exists.
        Box bAO = Box.createHorizontalBox();

        bAO.add(m_resultsLabel);

        bAO.add(Box.createHorizontalGlue());
        m_searchButton = new JButton();
        // A button press always starts a fresh search; only other callers of doSearch can ask to
        // reuse the previous searcher.
        m_searchButton.addActionListener(e -> doSearch(false));
        Mnemonics.setLocalizedText(m_searchButton, OStrings.getString("BUTTON_SEARCH"));

        m_stopSearchButton = new JButton();
        m_stopSearchButton.addActionListener(e -> stopAndDisplay());
        Mnemonics.setLocalizedText(m_stopSearchButton, OStrings.getString("BUTTON_SEARCH_STOP"));
        // Nothing is running yet, so stop stays disabled until doSearch starts a thread.
        m_stopSearchButton.setEnabled(false);
        bAO.add(m_stopSearchButton);

        bAO.add(m_searchButton);

        if (advancedPanel != null) {
            m_advancedButton = new JButton();
            Mnemonics.setLocalizedText(m_advancedButton,
                OStrings.getString("SW_SHOW_ADVANCED_OPTIONS"));
            bAO.add(m_advancedButton);
            bAO.add(Box.createHorizontalStrut(H_MARGIN));

            // Toggles the stored flag and lets updateAdvancedOptionStatus apply it to the panel
            // and the button label.
            m_advancedButton.addActionListener(e -> {
                m_advancedVisible = !m_advancedVisible;
                updateAdvancedOptionStatus();
            });
            bTop.add(bAO);
        }

        // The close button reuses the Escape action registered above.
        cp.add(buttonsPanel(), BorderLayout.SOUTH);

        // Starts with the help text, which calls the subclass's getScopeText and isReplace.
        m_viewer.setText(getHelpText());

        // Preferences are loaded before the document listeners below are attached, so only later
        // edits of the search fields reach them.
        loadPreferences();
        // Any insert, removal or attribute change in a search field disables the result-dependent
        // components; displaySearchResult re-enables them only when a later search returns at
        // least one entry.
        for (JTextComponent comp : textFieldsList()) {
            comp.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(DocumentEvent e) {
                    for (JComponent comp : componentsEnabledWhenResults())
                        comp.setEnabled(false);
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    for (JComponent comp : componentsEnabledWhenResults())
                        comp.setEnabled(false);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    for (JComponent comp : componentsEnabledWhenResults())
                        comp.setEnabled(false);
                }
            });
        }
    }

    /**
     * Inserted under the scope heading of the help text.
     */
    protected abstract String getScopeText();

    /**
     * Controls which expression-mode lines the help text includes.
     */
    protected abstract boolean isReplace();

    /**
     * Concatenates localized lines into three sections: scope, expression modes (keywords only
     * when not a replace window, regex-replace only when it is), and word modes with their
     * explanations.
     */
    public final String getHelpText() {
        StringBuffer buf = new StringBuffer();
        buf.append(OStrings.getString("SW_SEARCH_SCOPE")).append(":\n");
        buf.append(getScopeText());
        buf.append("\n\n").append(OStrings.getString("SW_ZONE_EXPRESSION_MODE")).append(":\n");
        buf.append(OStrings.getString("SW_HELP_EXPR_MODE_EXACT")).append("\n");
        if (!isReplace())
            buf.append(OStrings.getString("SW_HELP_EXPR_MODE_KEYWORDS")).append("\n");
        buf.append(OStrings.getString("SW_HELP_EXPR_MODE_REGEX")).append("\n");
        buf.append(OStrings.getString("SW_HELP_EXPR_MODE_REGEX_NOWILD")).append("\n");
        if (isReplace())
            buf.append(OStrings.getString("SW_HELP_EXPR_MODE_REGEX_REPLACE")).append("\n");
        buf.append("\n\n").append(OStrings.getString("SW_ZONE_WORD_MODE")).append(":\n");
        buf.append(OStrings.getString("SW_WORD_MODE_STRINGS")).append(":\t").append(OStrings.getString("SW_HELP_WORD_MODE_STRINGS")).append("\n");
        buf.append(OStrings.getString("SW_WORD_MODE_WHOLE")).append(":\t").append(OStrings.getString("SW_HELP_WORD_MODE_WHOLE")).append("\n");
        buf.append(OStrings.getString("SW_WORD_MODE_LEMMAS")).append(":\t").append(OStrings.getString("SW_HELP_WORD_MODE_LEMMAS")).append("\n");
        return buf.toString();
    }

    @Override
    public void setVisible(boolean show) {
        // Focus is requested on the main field both when showing and when hiding the window.
        super.setVisible(show);
		getMainSearchTextField().requestFocus();
    }

    /**
     * Called from the constructor, before subclass fields are initialized; startText is the
     * initial search text passed to the constructor.
     */
    protected abstract JComponent textPanel(String startText);

    protected JComponent modePanel() {
        // Every option button in the mode box gets the focus-back listener, so switching mode also
        // refreshes the search button state.
        m_modePanel = new SearchModeBox(0, ITokenizer.StemmingMode.MATCHING, this);
        for (AbstractButton component: m_modePanel.getOptionsComponents())
            addFocusToSearchListener(component);
        return m_modePanel;
    }

    /**
     * Builds the two-checkbox options row; both boxes are also given the focus-back listener.
     */
    protected Box optionsPanel() {
        m_removeDupCB = new JCheckBox();
        Mnemonics.setLocalizedText(m_removeDupCB, OStrings.getString("SW_REMOVE_DUP"));
        m_trueMissingCB = new JCheckBox();
        Mnemonics.setLocalizedText(m_trueMissingCB, OStrings.getString("SW_TRUE_MISSING"));
        /* Options supplémentaires. */
        Box bOB = Box.createHorizontalBox();
        bOB.add(m_removeDupCB);
        bOB.add(m_trueMissingCB);
        addFocusToSearchListener(m_removeDupCB);
        addFocusToSearchListener(m_trueMissingCB);
        bOB.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                OStrings.getString("SW_ZONE_OPTIONS")));
        return bOB;
    }

    /**
     * May return null, in which case no scope row is added.
     */
    protected abstract JComponent wherePanel();

    /**
     * Items offered in the template variable combo box while editing the output format.
     */
    protected abstract String[] getFormatVariablesList();

    /**
     * Preference key under which the edited output template is stored and from which results are
     * formatted.
     */
    protected abstract String getFormatOptionName();

    /**
     * Template used whenever the preference named by getFormatOptionName is unset.
     */
    protected abstract String getFormatOptionDefaultValue();

    public abstract void refreshLists(boolean reset);

    /**
     * Builds the output-template editor row and the limits row (result count, time limit, elapsed
     * time). It wires the configure/validate/cancel cycle that temporarily turns the result view
     * into a template editor.
     */
    protected JComponent advancedPanel() {
        Box advBox = Box.createVerticalBox();
        
        // SpinnerNumberModel is defined to allow non negative integer maximum.
        m_numberOfResults = new JSpinner(new SpinnerNumberModel(1000, 1, Integer.MAX_VALUE, 1));
        // The result-count spinner accepts 1 to Integer.MAX_VALUE, default 1000, step 1.
        JLabel numberLabel = new JLabel();
        Mnemonics.setLocalizedText(numberLabel, OStrings.getString("SW_NUMBER"));
        // Time limit in minutes, range 1 to Integer.MAX_VALUE, default 10.
        m_maxTime = new JSpinner(new SpinnerNumberModel(10, 1, Integer.MAX_VALUE, 1));
        JLabel timeLabel = new JLabel();
        Mnemonics.setLocalizedText(timeLabel, OStrings.getString("SW_MAX_TIME"));
        Box bNbr = Box.createHorizontalBox();
        bNbr.add(numberLabel);
        bNbr.add(m_numberOfResults);

        bNbr.add(timeLabel);
        bNbr.add(m_maxTime);
        bNbr.add(Box.createHorizontalStrut(H_MARGIN));
        bNbr.add(Box.createHorizontalGlue());
        // searchEnded writes the final elapsed time into this label.
        bNbr.add(m_elapsedTimeLabel = new JLabel());
        // The spinner stays invisible. The second add at the end of the row moves it, since
        // Container.add first removes a component from its current parent.
        JSpinner dummy = new JSpinner();
        dummy.setVisible(false);
        bNbr.add(dummy);
        bNbr.add(Box.createHorizontalStrut(H_MARGIN));
        bNbr.add(Box.createHorizontalGlue());
        bNbr.add(dummy);
        
        // Make up panel to configure output
        Box formatBox = Box.createHorizontalBox();
        // Titled box holding the template editor controls placed before the limits row.
        formatBox.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                OStrings.getString("EXT_TMX_MATCHES_TEMPLATE")));
        advBox.add(formatBox);
        JLabel varLabel = new JLabel();
        Mnemonics.setLocalizedText(varLabel, OStrings.getString("EXT_TMX_MATCHES_TEMPLATE_VARIABLES"));
        formatBox.add(varLabel);
        final JComboBox varList = new JComboBox();
        formatBox.add(varList);
        // The combo lists the subclass's format variables and, like the insert, reset and cancel
        // buttons, is enabled only while the template is being edited.
        varList.setModel(new DefaultComboBoxModel(getFormatVariablesList()));
        varList.setEnabled(false);
        final JButton insertButton = new JButton();
        Mnemonics.setLocalizedText(insertButton, OStrings.getString("BUTTON_INSERT"));
        // Replaces the view's current selection (or inserts at the caret) with the chosen variable
        // text.
        insertButton.addActionListener(e -> m_viewer.replaceSelection(varList.getSelectedItem().toString()));
        insertButton.setEnabled(false);
        formatBox.add(insertButton);
        final JButton resetButton = new JButton();
        Mnemonics.setLocalizedText(resetButton, "Reset");
        // Reloads the stored template, or the default when none is stored, discarding unsaved
        // edits; the stored preference itself is left unchanged.
        resetButton.addActionListener(e -> m_viewer.setText(Preferences.getPreferenceDefault(getFormatOptionName(),
                getFormatOptionDefaultValue())));
        resetButton.setEnabled(false);
        formatBox.add(resetButton);
        // No listener yet: the cancel handler is attached each time editing starts and removed
        // when it ends.
        final JButton cancelButton = new JButton();
        cancelButton.setEnabled(false);
        formatBox.add(cancelButton);
        Mnemonics.setLocalizedText(cancelButton, OStrings.getString("BUTTON_CANCEL"));
        m_formatButton = new JButton();
        Mnemonics.setLocalizedText(m_formatButton, OStrings.getString("SW_BTN_CONFIGURE"));
        formatBox.add(m_formatButton);

        // Now, register events
        final class ConfigureActionListener implements ActionListener {
            /**
             * One highlight listener per configure listener, added to the view's document while
             * editing and removed afterwards.
             */
            private final RegexHighlightListener REGEX_LISTENER = new RegexHighlightListener(m_viewer, 32);
            /**
             * View content, typically the last results, saved when editing starts and put back
             * when editing is validated or cancelled.
             */
            private String previousText;
            
            /**
             * Leaves edit mode: restores previous text and white background, drops highlighting
             * and editability, puts the configure handler back on the format button, removes
             * itself from cancel so listeners never accumulate, and disables the editor controls.
             */
            private final ActionListener resetListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    m_viewer.setText(previousText);
                    m_viewer.setBackground(Color.WHITE);
                    m_viewer.getDocument().removeDocumentListener(REGEX_LISTENER);
                    m_viewer.setEditable(false);
                    Mnemonics.setLocalizedText(m_formatButton, OStrings.getString("SW_BTN_CONFIGURE"));
                    m_formatButton.removeActionListener(validateListener);
                    cancelButton.removeActionListener(this);
                    m_formatButton.addActionListener(ConfigureActionListener.this);
                    varList.setEnabled(false);
                    insertButton.setEnabled(false);
                    resetButton.setEnabled(false);
                    cancelButton.setEnabled(false);
                    // Search stays available only if the subclass still allows it.
                    m_searchButton.setEnabled(isSearchPossible());
                }
            };
            
            /**
             * Stores and saves the edited template, then runs the same teardown as cancel. The
             * view therefore returns to its earlier text, and the new template takes effect at the
             * next results display.
             */
            private final ActionListener validateListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Preferences.setPreference(getFormatOptionName(), m_viewer.getText());
                    Preferences.save();
                    resetListener.actionPerformed(e);
                }
            };
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // A running search is stopped because the view is about to be taken over by the
                // template editor.
                if (m_thread != null)
                    m_thread.fin();
                m_searchButton.setEnabled(false);
                previousText = m_viewer.getText();
                // Shows the stored template (or default) for editing on a light pink background.
                m_viewer.setText(Preferences.getPreferenceDefault(getFormatOptionName(), getFormatOptionDefaultValue()));
                m_viewer.setBackground(new Color(0xFF, 0xE0, 0xFF));
                m_viewer.getDocument().addDocumentListener(REGEX_LISTENER);
                m_viewer.setEditable(true);
                Mnemonics.setLocalizedText(m_formatButton, OStrings.getString("SW_BTN_CONFIGURE_VALIDATE"));
                // Swaps the button's role from configure to validate for the duration of editing.
                m_formatButton.removeActionListener(this);
                m_formatButton.addActionListener(validateListener);
                varList.setEnabled(true);
                insertButton.setEnabled(true);
                cancelButton.setEnabled(true);
                resetButton.setEnabled(true);
                // Added on each entry to edit mode; resetListener removes it on exit.
                cancelButton.addActionListener(resetListener);
            }
        }
        m_formatButton.addActionListener(new ConfigureActionListener());
        // Any change to the result count returns focus to the main search field.
        m_numberOfResults.addChangeListener(e -> {
			getMainSearchTextField().requestFocus(); // keeps cursor on the
														// scroll pane
		});
        advBox.add(bNbr);
        return advBox;
    }

    /**
     * Builds the bottom row with a single close button.
     */
    protected Box buttonsPanel() {
        /* Réglage du layout. */
        JButton dismissButton = new JButton();
        Mnemonics.setLocalizedText(dismissButton, OStrings.getString("BUTTON_CLOSE"));

        Box bCB = Box.createHorizontalBox();
        bCB.add(dismissButton);
        // Reads the action registered under "ESCAPE" by the constructor, so the close button
        // behaves like pressing Escape (doCancel).
        dismissButton.addActionListener(getRootPane().getActionMap().get("ESCAPE"));
        return bCB;
    }

    /**
     * Editable combo whose selected item is the search text; it gets focus after most interactions
     * and provides the window title.
     */
    public abstract JComboBox getMainSearchTextField();

    /**
     * Default allows searching; subclasses can refine it, and the result gates the search button
     * after option clicks and template editing.
     */
    protected boolean isSearchPossible() {
        return true;
    }

    /**
     * Add the specified button to set focus on the main search text
     * field back after a click (for text entry convenience), and to
     * enable the search button (except if search is not possible for
     * some reason).
     * 
     * @param button
     *            button to have focus
     */
    protected final void addFocusToSearchListener(AbstractButton button) {
        // Each click returns focus to the search field and re-evaluates whether searching is
        // allowed.
        button.addActionListener(e -> {
            getMainSearchTextField().requestFocus(); // keeps cursor on the initial component
            m_searchButton.setEnabled(isSearchPossible());
        });
    }

    /**
     * Each value is read as <SimpleName>_search_window_x and so on, falling back to the global
     * search_window_x value. Location and size parse these as integers. Integer.parseInt throws
     * NumberFormatException on null or non-numeric text, which lands in the catch.
     */
    protected void loadPreferences() {
        try {
            String dx = Preferences.getPreferenceDefault(getClass().getSimpleName() + "_"
                    + "search_window_x", Preferences.getPreference("search_window_x"));
            String dy = Preferences.getPreferenceDefault(getClass().getSimpleName() + "_"
                    + "search_window_y", Preferences.getPreference("search_window_y"));
            // If x or y is unparsable, location is untouched and size falls to 800x700; if only
            // width or height is bad, the location is applied and the size falls back.
            setLocation(Integer.parseInt(dx), Integer.parseInt(dy));

            String dw = Preferences.getPreferenceDefault(getClass().getSimpleName() + "_"
                    + "search_window_width", Preferences
                    .getPreference("search_window_width"));
            String dh = Preferences.getPreferenceDefault(getClass().getSimpleName() + "_"
                    + "search_window_height", Preferences
                    .getPreference("search_window_height"));
            setSize(Integer.parseInt(dw), Integer.parseInt(dh));
        } catch (NumberFormatException nfe) {
            // Force a valid size if preferencies values are invalid.
            setSize(800, 700);
        }

        // The mode box uses the same class-name prefix for its own keys.
        m_modePanel.loadPreferences(getClass().getSimpleName() + "_");

        // Lookup order is class-specific key, then global key, then false.
        if (m_removeDupCB != null)
            m_removeDupCB.setSelected(Preferences.isPreferenceDefault(getClass().getSimpleName() + "_"
                    + "search_window_remove_dup",
                    Preferences.isPreferenceDefault("search_window_remove_dup", false)));
        if (m_trueMissingCB != null)
            m_trueMissingCB.setSelected(Preferences.isPreferenceDefault(getClass().getSimpleName() + "_"
                    + "search_window_true_missing",
                    Preferences.isPreferenceDefault("search_window_true_missing", false)));

        // The visibility flag must be loaded before it is applied to the panel and button label.
        loadAdvancedOptionPreferences();
        updateAdvancedOptionStatus();
    }

    /**
     * Writes only the class-prefixed keys, never the global fallbacks. It runs on every search and
     * when the window closes.
     */
    protected void savePreferences() {
        Preferences.setPreference(getClass().getSimpleName() + "_" + "search_window_width", getWidth());
        Preferences.setPreference(getClass().getSimpleName() + "_" + "search_window_height", getHeight());
        Preferences.setPreference(getClass().getSimpleName() + "_" + "search_window_x", getX());
        Preferences.setPreference(getClass().getSimpleName() + "_" + "search_window_y", getY());

        m_modePanel.savePreferences(getClass().getSimpleName() + "_");

        if (m_removeDupCB != null)
            Preferences.setPreference(getClass().getSimpleName() + "_" + "search_window_remove_dup", Boolean
                    .toString(m_removeDupCB.isSelected()));
        if (m_trueMissingCB != null)
            Preferences.setPreference(getClass().getSimpleName() + "_" + "search_window_true_missing", Boolean
                    .toString(m_trueMissingCB.isSelected()));

        // Spinner values are Integers because their SpinnerNumberModel was built from int bounds.
        Preferences.setPreference(
            getClass().getSimpleName() + "_" + "search_window_advanced_visible",
                Boolean.toString(m_advancedVisible));
        Preferences.setPreference(
            getClass().getSimpleName() + "_" + "search_window_number_of_results",
            (Integer) m_numberOfResults.getValue());
        Preferences.setPreference(getClass().getSimpleName() + "_" + "search_window_max_time",
            (Integer) m_maxTime.getValue());
    }

    /**
     * Components switched off by any search-text edit and on by a non-empty result display.
     */
    protected abstract JComponent[] componentsEnabledWhenResults();
    /**
     * Documents of these fields get the listeners that disable result-dependent components.
     */
    protected abstract JTextComponent[] textFieldsList();
    /** Tells whether words must be englobed when displaying results. */
    protected boolean englobeWords() {return false;}

    /**
     * Project options handed to the view when it formats results.
     */
    protected abstract ProjectOptions getOptions();

    public void displaySearchResult(final Collection<SearchResultEntry> entries) {
        // Runs on the Swing thread so callers from other threads can use it. The label shows the
        // full entry count, while the view shows at most the result-count spinner value. The
        // template is re-read from preferences each time, so a newly validated template applies
        // here.
        UIThreadsUtil.executeInSwingThread(() -> {
                // Display the text
                m_resultsLabel.setText(StringUtil.format(OStrings.getString("SW_DISPLAYING"), entries.size()));
                m_viewer.displaySearchResult(getOptions(), entries, (Integer) m_numberOfResults.getValue(),
                        Preferences.getPreferenceDefault(getFormatOptionName(), getFormatOptionDefaultValue()),
                        englobeWords());
                if (entries.size() > 0) {
                    for (JComponent comp : componentsEnabledWhenResults())
                        comp.setEnabled(true);
                }
                m_stopSearchButton.setEnabled(false);
        });
    }

    /**
     * With equal counts the single-number message is shown, otherwise both counts. Elapsed time
     * under a minute is seconds and padded milliseconds, e.g. 4567 ms gives "4.567 s.". Longer
     * runs show minutes:seconds, e.g. 125000 ms gives 125 s and "2:05". Requires m_thread to be
     * set.
     */
    protected void searchEnded(int resNum, int matchesNum) {
        if (resNum == matchesNum) {
            m_resultsLabel.setText(StringUtil.format(OStrings.getString("SW_NR_OF_RESULTS"), resNum));
        } else {
            m_resultsLabel.setText(StringUtil.format(OStrings.getString("SW_NR_OF_RESULTS_WITH_MATCHES"),
                    resNum, matchesNum));
        }
        m_searchButton.setEnabled(true);
        m_formatButton.setEnabled(true);
        long time = System.currentTimeMillis() - m_thread.startTime;
        if (time < 60000) {
            m_elapsedTimeLabel.setText(StringUtil.format(OStrings.getString("SW_SEARCHING_TIME"), ""
                    + (time / 1000) + "." + String.format("%03d", time % 1000)) + " s.");
        } else {
            time = time / 1000;
            m_elapsedTimeLabel.setText(StringUtil.format(OStrings.getString("SW_SEARCHING_TIME"), ""
                    + (time / 60) + ":" + String.format("%02d", time % 60)));
        }
    }

    @Override
    public void processWindowEvent(WindowEvent event) {
        int evt = event.getID();
        // Saving preferences and stopping the searcher happen for both the user closing the frame
        // and dispose(), e.g. from doCancel.
        if ((evt == WindowEvent.WINDOW_CLOSING) || (evt == WindowEvent.WINDOW_CLOSED)) {
            savePreferences();
            if (m_thread != null)
                m_thread.fin();
        }

        super.processWindowEvent(event);
    }

    /**
     * Receives the previous searcher only for find-next, otherwise null. An
     * IllegalArgumentException's message is used by doSearch as a resource key for the error text.
     */
    protected abstract Searcher buildSearcher(Searcher previousSearcher) throws IllegalArgumentException;

    /**
     * Performs search and display of results.
     * @param findNext tells if the search should try to look in the same files
     *  already selected in last search
     */
    protected final void doSearch(boolean findNext) {
        // Must run on the Swing thread; any running search is stopped before a new one is built.
        UIThreadsUtil.mustBeSwingThread();

        if (m_thread != null)
            m_thread.fin();

        getMainSearchTextField().requestFocus(); // keeps cursor on the scroll
                                                    // pane

        m_viewer.reset();
        // Current options are persisted at each search, not only when the window closes.
        savePreferences();

        // A non-empty selected item becomes the window title followed by the application name.
        Object item = getMainSearchTextField().getSelectedItem();
        if ((item != null) && (item.toString().length() != 0))
            setTitle(item.toString() + " - CymeLix");
        else
            setTitle(OStrings.getString("SW_TITLE_SEARCH"));

        // PatternSyntaxException extends IllegalArgumentException, so it must be caught first to
        // get the regex-specific message. Other exceptions are shown without a key and logged. On
        // any failure m_thread keeps its previous value.
        try {
            // Try to compile the regexp early in order to report errors
            m_thread = buildSearcher(findNext ? m_thread : null);
        } catch (PatternSyntaxException pe) {
            displayErrorRB(pe, "ST_REGEXP_ERROR");
        } catch (IllegalArgumentException ie) {
            displayErrorRB(ie, ie.getLocalizedMessage());
        } catch (Exception e) {
            displayErrorRB(e, null);
            Log.log(e);
        }

        // A failed build leaves the previous, finished searcher here: only a new one is started.
        if (m_thread != null && m_thread.getState() == Thread.State.NEW) {
            // A searcher that has already been started, including one returned again for
            // find-next, is not started twice.
            m_searchButton.setEnabled(false);
            m_stopSearchButton.setEnabled(true);
            m_formatButton.setEnabled(false);
            m_viewer.setText(OStrings.getString("SW_SEARCHING"));
            m_resultsLabel.setText(OStrings.getString("SW_SEARCHING"));
            // Resets the progress throttle so displayProgress measures from this new run.
            lastDisplayProgress = 0;
            m_thread.start();
        }
    }

    private void stopAndDisplay() {
        // Only reachable with a searcher present, from the stop button (enabled after a start) or
        // the time limit in displayProgress.
        UIThreadsUtil.mustBeSwingThread();

        // Stop thread and display results
        m_thread.fin();
        // Results collected up to the stop are shown; result and match counts are passed as the
        // same number, so the single-count message is used.
        Collection<SearchResultEntry> res = m_thread.getSearchResults();
        searchEnded(res.size(), res.size());
        m_searchButton.setEnabled(true);
        m_stopSearchButton.setEnabled(false);
        displaySearchResult(res);
    }

    private void doCancel() {
        // Stops any search and disposes the window; the resulting close event saves preferences
        // through processWindowEvent.
        UIThreadsUtil.mustBeSwingThread();
        // Stop thread and quit
        if (m_thread != null)
            m_thread.fin();
        m_searchButton.setEnabled(true);
        m_stopSearchButton.setEnabled(false);
        dispose();
    }

    /**
     * Load preference for advanced option elements.
     */
    protected void loadAdvancedOptionPreferences() {
        // Visibility is true only for a case-insensitive "true"; any other stored text means
        // hidden. Lookup order is class key, global key, then "false".
        final String advancedVisible = Preferences.getPreferenceDefault(
                getClass().getSimpleName() + "_" + "search_window_advanced_visible",
                Preferences.getPreferenceDefault("search_window_advanced_visible",
                        "false"));
        m_advancedVisible = Boolean.valueOf(advancedVisible).booleanValue();
        // Result count and time limit fall back from the class key to the global key to 1000 and
        // 10.
        m_numberOfResults.setValue(Preferences.getPreferenceDefault(
            getClass().getSimpleName() + "_"
                + "search_window_number_of_results",
            Preferences.getPreferenceDefault(
                "search_window_number_of_results",
                1000)));
        m_maxTime.setValue(Preferences.getPreferenceDefault(getClass().getSimpleName() + "_"
                + "search_window_max_time",
                Preferences.getPreferenceDefault("search_window_max_time",
                10)));
    }

    /**
     * Update advanced option panel accordingly to stored state.
     */
    protected void updateAdvancedOptionStatus() {
        // The button label is chosen from the panel's actual visibility after it is applied.
        advancedPanel.setVisible(m_advancedVisible);
        Mnemonics.setLocalizedText(m_advancedButton, OStrings
                .getString(advancedPanel.isVisible() ? "SW_HIDE_ADVANCED_OPTIONS"
                        : "SW_SHOW_ADVANCED_OPTIONS"));
    }

    /**
     * Affiche une erreur dans self, en rouge, avec la Throwable. Si key n'est
     * pas null, rajoute un texte explicatif.
     */
    public void displayErrorRB(final Throwable ex, final String errorKey, final Object... params) {
        // Builds a styled document on the Swing thread: a red bold header from LD_ERROR with "{0}"
        // removed, then the message in red, the exception message in black, and the stack trace.
        // Any failure while building falls back to plain text.
        UIThreadsUtil.executeInSwingThread(() -> {
            try {
                // Build a document to display similar to JOptionPane error.
                DefaultStyledDocument doc = new DefaultStyledDocument();

                // First, write "Error", in red.
                doc.insertString(0, OStrings.getString("LD_ERROR").replace("{0}", ""),
                    Styles.createAttributeSet(Color.RED, null, true, null));

                // The key is localized and formatted with params; if lookup or formatting throws,
                // the raw key text is kept, which is how doSearch shows an exception message
                // passed as a key.
                if (errorKey != null) {
                    // Write localized error message.
                    String msg = errorKey;
                    try {
                        msg = OStrings.getString(errorKey);
                        if (params != null) {
                            msg = StringUtil.format(msg, params);
                        }
                    } catch (Exception e) {
                    }

                    // The offset is the template length minus the three characters of "{0}", i.e.
                    // the end of the header when it held one placeholder: a 10-character template
                    // gives a 7-character header and insertion at 7.
                    doc.insertString(OStrings.getString("LD_ERROR").length() - 3, msg, Styles
                            .createAttributeSet(Color.RED, null, false, null));

                    // Write exception message.
                    if (ex != null) {
                        doc.insertString(doc.getLength(), "\n\n", Styles.createAttributeSet(
                                Color.BLACK, null, false, null));
                        doc
                                .insertString(doc.getLength(), ex.getLocalizedMessage() + "\n", Styles
                                        .createAttributeSet(Color.BLACK, null, false, null));
                    }

                } else {
                    // Write error message only.
                    doc.insertString(OStrings.getString("LD_ERROR").length() - 3, ex.getLocalizedMessage(),
                            Styles.createAttributeSet(Color.RED, null, false, null));
                }

                // Write exception stack trace.
                StringWriter stackBuf = new StringWriter();
                // The stack trace is always appended; a null ex throws here and is handled by the
                // plain-text fallback below.
                ex.printStackTrace(new PrintWriter(stackBuf));
                doc
                        .insertString(doc.getLength(), stackBuf.toString(), Styles.createAttributeSet(
                                Color.BLACK, null, false, null));

                m_viewer.setDocument(doc);
            } catch (Exception e2) {
                // can't make doc - use string text instead
                m_viewer.setText(String.format(OStrings.getString("LD_ERROR"), "") + "\n\n"
                        + (errorKey != null ? StringUtil.format(OStrings.getString(errorKey), params) : "")
                        + (ex != null ? ex.getMessage() : ""));
            }
            // Buttons are re-enabled so the user can correct the input and search again.
            m_searchButton.setEnabled(true);
            m_formatButton.setEnabled(true);

        });
    }

    /**
     * Elapsed milliseconds of the last progress refresh, used to limit refreshes to one per
     * second.
     */
    private long lastDisplayProgress = 0;

    /**
     * Display the state of the search
     * 
     * @param step
     *            ID of the current step of the search
     * @param done
     *            Number of elements read
     * @param total
     *            Total count of elements
     * @param found
     *            Number of elements matching the criteria
     */
    public void displayProgress(String step, int done, int total, int found) {
        // Computes elapsed time on the calling thread and does nothing during the first second or
        // within a second of the last refresh. E.g. calls at 900, 1200, 1800 and 2300 ms refresh
        // only at 1200 and 2300.
        long time = System.currentTimeMillis() - m_thread.startTime;
        if (time < 1000)
            return; // less than one second -> nothing to do..
        if (time - lastDisplayProgress < 1000)
            return; // last display was less than one second ago -> skip

        lastDisplayProgress = time;

        UIThreadsUtil.executeInSwingThread(() -> {
            // Have we reached the max time?
            long localTime = time / 1000;
            // When elapsed seconds exceed 60 times the time limit, the search is stopped and its
            // partial results shown instead of progress.
            if (localTime > 60 * ((Integer) m_maxTime.getValue()).intValue()) {
                stopAndDisplay();
                return;
            }

            // Display description of current step
            m_viewer.setText(StringUtil.format(
                    OStrings.getString("SW_SEARCHING_PROGRESS"),
                    ((step.contains(":")) ? OStrings.getString("SW_SEARCHING_STEP_"
                            + step.substring(0, step.indexOf(":")))
                            + ", "
                            + OStrings.getString("SW_SEARCHING_STEP_FILE") + " "
                            + step.substring(step.indexOf(":") + 1) : OStrings
                            .getString("SW_SEARCHING_STEP_" + step))
                            + " (" + done + "/" + total + " = " + (int)((100.0 * done) / total) + " %)\n"
                            + StringUtil.format(OStrings.getString("SW_SEARCHING_FOUND"), found) + "\n"
                            + StringUtil.format(OStrings.getString("SW_SEARCHING_TIME"),
                                    "" + (localTime / 60) + ":" + String.format("%02d", localTime % 60))));
        });
    }
    

    /** Factory class to create popup menu for entries */
    protected static class PopupFactory extends MouseAdapter {
        /**
         * Component whose text position under the mouse is passed to each menu constructor.
         */
        private JTextComponent receiver;
        /**
         * Multimap keyed by the integers 400 and 700 for the two default constructors; protected
         * so subclasses can register more.
         */
        protected MultiMap<Integer, IPopupMenuConstructor> popupConstructors;

        public PopupFactory(JTextComponent receiver) {
            this.receiver = receiver;
            // register default pop-up menu actions
            popupConstructors = new MultiMap<Integer, IPopupMenuConstructor>(true);

            popupConstructors.put(400, new EditorPopups.DefaultPopup());
            popupConstructors.put(700, new EditorPopups.InsertTagsPopup());
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Right-button clicks are accepted besides the popup trigger, as the trigger may be
            // signalled on press or release rather than click depending on the platform.
            if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
                JPopupMenu popup = makePopupMenu(receiver.viewToModel(e.getPoint()));
                // An empty menu is not shown.
                if (popup.getComponentCount() > 0)
                    popup.show(receiver, (int) e.getPoint().getX(), (int) e.getPoint().getY());
            }
        }

        /** Construct the popup menu at right-click */
        private JPopupMenu makePopupMenu(final int pos) {
            // lock now so concurrent updating won't clobber
            List<IPopupMenuConstructor> cons = new LinkedList<IPopupMenuConstructor>();
            // Constructors are copied under the map's lock, and the menu is then built without
            // holding it.
            synchronized (popupConstructors) {
                for (IPopupMenuConstructor cons0 : popupConstructors.values()) {
                    cons.add(cons0);
                }
            }

            // prepare pop-up menu
            JPopupMenu popup = new JPopupMenu();
            for (IPopupMenuConstructor c : cons) {
                // Every constructor adds its items for the clicked position.
                c.addItems(popup, receiver, pos, false, true, null);
            }
            // Cleans up separators left adjacent or at the menu edges once all items are added.
            DockingUI.removeUnusedMenuSeparators(popup);
            return popup;
        }
    }

    /**
     * A mutable set reference, used to share sets values between some
     * listeners.
     * 
     */
    protected static class SetRef {
        /**
         * Public and replaceable, so every listener holding this reference sees a set that is
         * swapped later.
         */
        public Set<String> theSet;

        public SetRef(Set<String> theSet) {
            this.theSet = theSet;
        }

        public void add(String val) {
            theSet.add(val);
        }
    }
    
    /**
     * Create the button allowing to remember a search for different scopes
     * (session, project, all projects). Registers and stores the search if
     * necessary into project and session collections.
     * 
     * @param winY
     *            Y position of the main search window, will be used for the
     *            location of the popup window
     * @param canAll
     *            Does the calling window allows to store for all projects?
     * @param field
     *            The widget where the text to save is
     * @param replace
     *            Replacement text if exists
     * @param checkLabel
     *            Label for the type of search (I18n key)
     * @param valuesSet
     *            Set where the searches will be added
     * @return the button that must be added into the window if we want memorize
     *         function
     * @category visual interaction
     */
    protected JButton createMemorizeButton(final int winY, final boolean canAll, final JComboBox field,
            final JComboBox replace, final String checkLabel, final SetRef valuesSet) {
        // Add the button to save string to a dedicated TSV file
        JButton memoBtn = new JButton(OStrings.getString("SW_SEARCH_MEMORIZE"));

        // Add listener to store content
        memoBtn.addActionListener(e -> {
            // Ask for a scope
            final JDialog dialog = new JDialog();
            // The dialog is modal: setVisible(true) below blocks until one of the scope buttons
            // hides it.
            dialog.setTitle("Select scope");
            dialog.setModal(true);
            JButton bSession = new JButton("For this session");
            JButton bProj = new JButton("For the project");
            JButton bAll = new JButton("For all projects");
            JButton bCancel = new JButton("Cancel");

            class ButtonListener implements ActionListener {
                /**
                 * Null means session only: the text is added to the combo and the set but not
                 * written to any file.
                 */
                private String destDir;
                /**
                 * When true, the button only closes the dialog.
                 */
                private boolean cancel = false;
                /**
                 * When true, source and target language columns are prepended, matching the
                 * two-column offset SearchesLoader uses for the global file.
                 */
                private boolean global = false;

                public ButtonListener(boolean cancel, boolean global, String destDir) {
                    this.destDir = destDir;
                    this.cancel = cancel;
                    this.global = global;
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The dialog is hidden first so every path, including errors, closes it.
                    dialog.setVisible(false);

                    // Return if cancel has been asked
                    if (cancel)
                        return;

                    // Add to the combobox list
                    String selection = field.getSelectedItem().toString();
                    // JComboBox.addItem does not check for duplicates, so memorizing the same text
                    // twice lists it twice in the combo, while the set keeps one copy.
                    field.addItem(selection);
                    valuesSet.add(selection);

                    // Add to the file
                    // Line format:
                    // [srclang]\t[trglang]\t[cname]\t[search
                    // type]\t[search text]\t[replace text]
                    if (destDir != null)
                        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(destDir
                                    + "search.tsv", true)))) {
                            // Writes one tab-separated line into destDir followed directly by
                            // "search.tsv", appending to existing content.
                            StringBuffer values = new StringBuffer();
                            if (global) {
                                values.append(Core.getProject().getProjectProperties().getSourceLanguage())
                                        .append("\t");
                                values.append(Core.getProject().getProjectProperties().getTargetLanguage())
                                        .append("\t");
                            }
                            // Regex searches are written for any window class ("*"). A label
                            // containing SEARCH is widened to "SW_SEARCH_*:REGEXP", which the
                            // loader matches against every key starting with SW_SEARCH and ending
                            // with that type. Other searches are tied to this window's class and
                            // its exact label:type.
                            if ("REGEXP".equals(m_modePanel.searchTypeString())) {
                                values.append("*").append("\t");
                                if (checkLabel.contains("SEARCH"))
                                    values.append("SW_SEARCH_*").append(":");
                                else
                                    values.append(checkLabel).append(":");
                                values.append(m_modePanel.searchTypeString()).append("\t");
                            } else {
                                values.append(SearchWindow.this.getClass().getSimpleName()).append("\t");
                                values.append(checkLabel).append(":");
                                values.append(m_modePanel.searchTypeString()).append("\t");
                            }
                            // The word mode, wrapped in braces, is prefixed to the search text
                            // within the same data column.
                            values.append("{").append(m_modePanel.wordModeString()).append("}");
                            values.append(selection);
                            // A replace window appends the replacement as the column after the
                            // data, which the loader reads for map destinations.
                            if (replace != null) {
                                String replaceTxt = replace.getSelectedItem().toString();
                                values.append("\t").append(replaceTxt);
                                if (selection == null)
                                    return;
                            }
                            out.println(values.toString());
                        } catch (Exception ex) {
                            // Write failures are reported through the main window with the file
                            // path as parameter.
                            Core.getMainWindow().displayErrorRB(ex, "SW_MEMORIZE_ERROR", destDir + "search.tsv");
                        }
                }
            }

            // Assign actions to buttons
            bCancel.addActionListener(new ButtonListener(true, false, null));
            // The project destination is taken from the project root when the dialog is created,
            // before any scope is chosen.
            bSession.addActionListener(new ButtonListener(false, false, null));
            bProj.addActionListener(new ButtonListener(false, false, Core.getProject().getProjectProperties()
                    .getProjectRoot()));
            if (canAll)
                bAll.addActionListener(new ButtonListener(false, true, StaticUtils.getConfigDir()));

            // Show a small dialog to ask for scope
            Container cp = dialog.getContentPane();
            // Four grid rows; the all-projects button is added only when canAll is true.
            cp.setLayout(new GridLayout(4, 1));
            cp.add(bSession);
            cp.add(bProj);
            if (canAll)
                cp.add(bAll);
            cp.add(bCancel);
            dialog.pack();
            // Placed 50 pixels left of the memorize button's x coordinate, at the given window
            // height.
            dialog.setLocation(memoBtn.getX() - 50, winY);
            dialog.setVisible(true);
        });
        return memoBtn;
    }

    /**
     * Class used to load pre-set searches from default and project-specific TSV
     * files.
     * 
     */
    static class SearchesLoader<SC> implements IProjectEventListener {
        /**
         * Maps "category:type" keys to destinations: a Set<String> receives data columns, a
         * Map<String, Set<String>> maps data to replacement texts.
         */
        private Map<String, SC> asso;
        /**
         * Window class name that a line's class column must equal unless it is "*".
         */
        private String name;

        public SearchesLoader(String name, Map<String, SC> asso) {
            this.asso = asso;
            this.name = name;
            // The global file is read first and, when a project with properties is open, the
            // project file second.
            load(true);
            if ((org.cymelix.core.Core.getProject() != null)
                    && (org.cymelix.core.Core.getProject().getProjectProperties() != null))
                load(false);
        }

        @Override
        public void onProjectChanged(PROJECT_CHANGE_TYPE eventType) {
            // Compile and save events leave memorized searches unchanged.
            if ((eventType == PROJECT_CHANGE_TYPE.COMPILE) || (eventType == PROJECT_CHANGE_TYPE.SAVE))
                return;

            // Clean the sets if project closed or reloaded
            for (Object set : asso.values()) {
                if (set instanceof Set<?>) {
                    ((Set<?>) set).clear();
                    continue;
                }
                if (set instanceof Map<?, ?>)
                    ((Map<?, ?>) set).clear();
            }

            if (eventType == PROJECT_CHANGE_TYPE.CLOSE)
                return;

            load(true);
            if ((org.cymelix.core.Core.getProject() != null)
                    && (org.cymelix.core.Core.getProject().getProjectProperties() != null))
                load(false);
        }

        @SuppressWarnings("unchecked")
        private void load(boolean global) {
            // Read lines, see if the line is for me, and parse target
            String fileName = global ? (StaticUtils.getConfigDir() + "search.tsv") : Core.getProject()
                    .getProjectProperties().getProjectRoot()
                    + "search.tsv";
            // Global lines read from the config directory, project lines from the project root,
            // both named search.tsv.
            Log.log("Loading searches from " + fileName);
            try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
                String line;
                // Project lines are class, type, data; global lines have source and target
                // languages first, so every index shifts by two.
                int classPos = 0;
                int typePos = 1;
                int dataPos = 2;
                if (global) {
                    classPos += 2;
                    typePos += 2;
                    dataPos += 2;
                }

                // Read all lines and apply sets as necessary
                while ((line = reader.readLine()) != null) {
                    // String.split drops trailing empty strings, so a line whose last columns are
                    // empty counts as shorter.
                    String[] cols = line.split("\t");
                    // A blank or short line is skipped; the rest of the file is still read.
                    if (cols.length <= dataPos)
                        continue;
                    // The class column must be "*" or this loader's name.
                    if (!cols[classPos].equals("*") && !cols[classPos].equals(name))
                        continue;

                    if (global) {
                        // Placeholder for source or target languages
                        if (cols[0].equals("*"))
                            cols[0] = Core.getProject().getProjectProperties().getSourceLanguage().toString();
                        // A "*" language stands for the open project's language; the line applies
                        // only if both languages then equal the project's.
                        if (cols[1].equals("*"))
                            cols[1] = Core.getProject().getProjectProperties().getTargetLanguage().toString();
                        // Apply only if languages is the same
                        if (!cols[0].equals(Core.getProject().getProjectProperties().getSourceLanguage()
                                .toString())
                                || !cols[1].equals(Core.getProject().getProjectProperties()
                                        .getTargetLanguage().toString()))
                            continue;
                    }

                    // Chooses destinations: an exact key without "*" (an unknown key yields null,
                    // which the loop skips), "*:*" for all, "*:T" for keys ending in T,
                    // "SW_SEARCH_*:T" for keys starting with SW_SEARCH and ending in T, "C:*" for
                    // keys starting with C. Any other starred form matches nothing.
                    Collection<SC> typeSets = Collections.emptySet();
                    if (!cols[typePos].contains("*")) {
                        typeSets = Collections.singleton(asso.get(cols[typePos]));
                    } else if (cols[typePos].equals("*:*")) {
                        typeSets = asso.values();
                    } else if (cols[typePos].startsWith("*:")) {
                        // Apply to all categories with given search type
                        typeSets = new ArrayList<SC>();
                        // E.g. "*:REGEXP" selects every key ending in REGEXP, whatever its
                        // category.
                        for (Map.Entry<String, SC> me : asso.entrySet()) {
                            if (me.getKey().endsWith(cols[typePos].substring(cols[typePos].indexOf(':') + 1))) {
                                typeSets.add(me.getValue());
                            }
                        }
                    } else if (cols[typePos].startsWith("SW_SEARCH_*:")) {
                        // Apply to all categories with given search type
                        typeSets = new ArrayList<SC>();
                        for (Map.Entry<String, SC> me : asso.entrySet()) {
                            if (me.getKey().startsWith("SW_SEARCH")
                                    && me.getKey().endsWith(
                                            cols[typePos].substring(cols[typePos].indexOf(':') + 1))) {
                                typeSets.add(me.getValue());
                            }
                        }
                    } else if (cols[typePos].endsWith(":*")) {
                        // Apply to searches of given category with all types
                        typeSets = new ArrayList<SC>();
                        // The prefix is taken up to the colon, excluding it, so "C:*" matches keys
                        // beginning with "C".
                        for (Map.Entry<String, SC> me : asso.entrySet()) {
                            if (me.getKey().startsWith(cols[typePos].substring(0, cols[typePos].indexOf(':')))) {
                                typeSets.add(me.getValue());
                            }
                        }
                    }

                    for (SC dest : typeSets) {
                        if (dest instanceof Set<?>) {
                            ((Set<String>) dest).add(cols[dataPos]);
                        } else if (dest instanceof Map<?, ?>) {
                            // Map destinations group replacements under their search text in
                            // sorted TreeSets created on first use.
                            Map<String, Set<String>> searches = (Map<String, Set<String>>) dest;
                            Set<String> localAsso = searches.get(cols[dataPos]);
                            if (localAsso == null)
                                searches.put(cols[dataPos], localAsso = new TreeSet<String>());

                            // Reads the replacement column just after the data column.
                            localAsso.add(cols[dataPos + 1]);
                        }
                    }
                }
            } catch (FileNotFoundException fnf) {
                // A missing file is normal and only logged.
                Log.log("File does not exist. Nothing to read.");
            } catch (Exception ex) {
                // Any other error is logged and ends reading of that file; lines already applied
                // stay.
                Log.log(ex);
            }
        }
    }
    
    /**
     * Listener to the regexp switch button, make textarea respect/ignore the
     * regexp syntax.
     */
    class RegexModeSwitchListener implements ActionListener {
        /**
         * Mode box consulted for the current search type on every action.
         */
        private SearchModeBox box;
        private RegexHighlightListener listenerRegex, listenerJokers;
        private JTextComponent receiver;

        public RegexModeSwitchListener(SearchModeBox box, JTextComponent receiver) {
            this.box = box;
            this.receiver = receiver;
            // Two highlight listeners, built with 3 and 4, kept for the receiver; at most one is
            // meant to be registered at a time.
            this.listenerRegex = new RegexHighlightListener(receiver, 3);
            this.listenerJokers = new RegexHighlightListener(receiver, 4);
            // Applies the current mode once at construction; the event argument is unused, so null
            // is accepted.
            actionPerformed(null);
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            // REGEXP mode attaches the first listener and detaches the second; other modes do the
            // reverse. Removing a listener that is not registered has no effect.
            if (box.searchTypeString().equals("REGEXP")) {
                receiver.getDocument().addDocumentListener(listenerRegex);
                receiver.getDocument().removeDocumentListener(listenerJokers);
            } else {
                receiver.getDocument().removeDocumentListener(listenerRegex);
                receiver.getDocument().addDocumentListener(listenerJokers);
            }
        }
    }
}
