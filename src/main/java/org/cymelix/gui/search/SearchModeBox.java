/*
 * Lays out the search mode controls as two radio groups and a case check box, and stores them in
 * preferences under a prefix the caller gives. It turns a query text into a TextExpression
 * matching the selected modes. Only a change of search type is broadcast: it refreshes the owning
 * window's lists, then calls each registered listener with the button's event, while word mode and
 * case changes notify nobody. For the glossary kind the type group is not shown and the case box
 * moves into the word mode group. MemorizedExpression parses remembered search lines and restores
 * their word mode onto a box.
 */
package org.cymelix.gui.search;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.cymelix.core.search.TextExpression;
import org.cymelix.tokenizer.ITokenizer;
import org.cymelix.util.OStrings;
import org.cymelix.util.Preferences;
import org.openide.awt.Mnemonics;

/**
 * The search mode choices: exact / keywords / regular expression, strings / whole words /
 * lemmas, and case sensitivity; builds the TextExpression for a text in the chosen mode.
 */
@SuppressWarnings("serial")
public class SearchModeBox extends JPanel {

    /**
     * Passed unchanged to each LemmaExpression built here.
     */
    private final ITokenizer.StemmingMode m_stemmingMode;
    private final SearchWindow m_window;
    /**
     * Filled by addModeChangeListener and called in the order added, after the window refresh.
     */
    private final List<ActionListener> m_modeListeners = new ArrayList<>();

    private final JRadioButton m_exactRB = new JRadioButton();
    private final JRadioButton m_keywordRB = new JRadioButton();
    private final JRadioButton m_regexpRB = new JRadioButton();
    private final JRadioButton m_stringsRB = new JRadioButton();
    private final JRadioButton m_wholeRB = new JRadioButton();
    private final JRadioButton m_lemmasRB = new JRadioButton();
    private final JCheckBox m_caseCB = new JCheckBox();

    /**
     * @param kind
     *            0 for the search windows, 1 for the glossary options (no search type there)
     * @param window
     *            the window whose lists follow the search type, or null
     */
    public SearchModeBox(int kind, ITokenizer.StemmingMode mode, SearchWindow window) {
        m_stemmingMode = mode;
        m_window = window;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        Mnemonics.setLocalizedText(m_exactRB, OStrings.getString("SW_SEARCH_MODE_EXACT"));
        Mnemonics.setLocalizedText(m_keywordRB, OStrings.getString("SW_SEARCH_MODE_KEYWORD"));
        Mnemonics.setLocalizedText(m_regexpRB, OStrings.getString("SW_SEARCH_MODE_REGEXP"));
        Mnemonics.setLocalizedText(m_caseCB, OStrings.getString("SW_CASE_SENSITIVE"));
        m_stringsRB.setText(OStrings.getString("SW_WORD_MODE_STRINGS"));
        m_wholeRB.setText(OStrings.getString("SW_WORD_MODE_WHOLE"));
        m_lemmasRB.setText(OStrings.getString("SW_WORD_MODE_LEMMAS"));

        ButtonGroup typeGroup = new ButtonGroup();
        Box typeBox = Box.createHorizontalBox();
        // The three types share one ButtonGroup, so selecting one clears the others, and each
        // button gets the same listener.
        for (JRadioButton rb : new JRadioButton[] { m_exactRB, m_keywordRB, m_regexpRB }) {
            typeGroup.add(rb);
            typeBox.add(rb);
            rb.addActionListener(e -> {
                // The window is refreshed before the listeners run; a null window only skips the
                // refresh.
                if (m_window != null)
                    m_window.refreshLists(false);
                for (ActionListener l : m_modeListeners)
                    l.actionPerformed(e);
            });
        }
        typeBox.add(m_caseCB);
        typeBox.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                OStrings.getString("SW_ZONE_EXPRESSION_MODE")));

        ButtonGroup wordGroup = new ButtonGroup();
        Box wordBox = Box.createHorizontalBox();
        for (JRadioButton rb : new JRadioButton[] { m_stringsRB, m_wholeRB, m_lemmasRB }) {
            wordGroup.add(rb);
            wordBox.add(rb);
        }
        wordBox.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
                OStrings.getString("SW_ZONE_WORD_MODE")));

        // Glossary terms are looked for as written: only the word mode and the case apply there.
        if (kind == 1) {
            // The case box was already added to typeBox above, so it is taken out before moving,
            // and typeBox itself is never added for this kind.
            typeBox.remove(m_caseCB);
            wordBox.add(m_caseCB);
        } else {
            add(typeBox);
        }
        add(wordBox);

        // Exact search on plain strings is the starting state until loadPreferences sets
        // otherwise.
        m_exactRB.setSelected(true);
        m_stringsRB.setSelected(true);
    }

    public AbstractButton[] getOptionsComponents() {
        // Seven buttons in a fixed order: the three types, the three word modes, then case.
        return new AbstractButton[] { m_exactRB, m_keywordRB, m_regexpRB, m_stringsRB, m_wholeRB, m_lemmasRB,
                m_caseCB };
    }

    /** Called when the search type changes. */
    public void addModeChangeListener(ActionListener listener) {
        m_modeListeners.add(listener);
    }

    public void loadPreferences(String prefix) {
        String type = Preferences.getPreferenceDefault(prefix + "search_mode", "EXACT");
        // Keyword and regexp are set first because the exact button's value is derived from them;
        // a stored value other than KEYWORD or REGEXP asks for exact.
        m_keywordRB.setSelected("KEYWORD".equals(type));
        m_regexpRB.setSelected("REGEXP".equals(type));
        m_exactRB.setSelected(!m_keywordRB.isSelected() && !m_regexpRB.isSelected());
        // Missing keys fall back to exact search, plain strings and case-insensitive matching.
        setWordMode(Preferences.getPreferenceDefault(prefix + "word_mode", "STRINGS"));
        m_caseCB.setSelected(Preferences.isPreferenceDefault(prefix + "case_sensitive", false));
    }

    public void savePreferences(String prefix) {
        // Stored as the same strings loadPreferences reads back, under the same prefixed keys.
        Preferences.setPreference(prefix + "search_mode", searchTypeString());
        Preferences.setPreference(prefix + "word_mode", wordModeString());
        Preferences.setPreference(prefix + "case_sensitive", m_caseCB.isSelected());
    }

    /** "EXACT", "KEYWORD" or "REGEXP". */
    public String searchTypeString() {
        // Regexp is tested before keyword; anything else, including no selection, reports EXACT.
        return m_regexpRB.isSelected() ? "REGEXP" : m_keywordRB.isSelected() ? "KEYWORD" : "EXACT";
    }

    /** "STRINGS", "WHOLE" or "LEMMAS". */
    public String wordModeString() {
        return m_lemmasRB.isSelected() ? "LEMMAS" : m_wholeRB.isSelected() ? "WHOLE" : "STRINGS";
    }

    private void setWordMode(String mode) {
        // Same pattern as the type in loadPreferences: an unknown mode string selects neither
        // whole nor lemmas and asks for STRINGS.
        m_wholeRB.setSelected("WHOLE".equals(mode));
        m_lemmasRB.setSelected("LEMMAS".equals(mode));
        m_stringsRB.setSelected(!m_wholeRB.isSelected() && !m_lemmasRB.isSelected());
    }

    /**
     * The expression for text in the chosen mode, negated when not. Lemmas do not apply to
     * regular expressions.
     *
     * @throws java.util.regex.PatternSyntaxException
     *             for an invalid regular expression
     */
    public TextExpression buildExpression(String text, boolean not, boolean isSource) {
        TextExpression expr;
        // The case and whole-word flags are read once and passed to every mode except lemmas.
        boolean cs = m_caseCB.isSelected();
        boolean whole = m_wholeRB.isSelected();
        // Regexp wins over lemmas, so with both chosen the pattern is used as is, with whole false
        // because lemmas and whole share a group. Lemmas pass the keyword button's state, e.g.
        // keyword plus lemmas builds LemmaExpression(text, mode, isSource, true).
        if (m_regexpRB.isSelected())
            expr = new TextExpression.RegexTextExpression(text, cs, whole);
        else if (m_lemmasRB.isSelected())
            expr = new TextExpression.LemmaExpression(text, m_stemmingMode, isSource, m_keywordRB.isSelected());
        else if (m_keywordRB.isSelected())
            expr = new TextExpression.KeywordExpression(text, cs, whole);
        else
            expr = new TextExpression.ExactTokenExpression(text, cs, whole);
        // Negation wraps whichever expression was chosen, so it applies in every mode.
        return not ? new TextExpression.NotExpression(expr) : expr;
    }

    /**
     * The expression for text whose matches carry the replacement ($n expanded when vars, in
     * the exact and regular expression modes; the other modes leave the replacement to the
     * caller's default).
     */
    public TextExpression buildReplaceExpression(String text, boolean isSource, String replacement, boolean vars) {
        boolean cs = m_caseCB.isSelected();
        boolean whole = m_wholeRB.isSelected();
        // Regexp replacements are built from the pattern whatever the word mode.
        if (m_regexpRB.isSelected())
            return new TextExpression.RegexReplaceExpression(text, cs, whole, replacement, vars);
        // Exact with lemmas, and every keyword search, fall through to buildExpression without
        // negation, so replacement and vars are dropped there.
        if (m_exactRB.isSelected() && !m_lemmasRB.isSelected())
            return new TextExpression.ExactTokenExpression(text, cs, whole, replacement, vars);
        return buildExpression(text, false, isSource);
    }

    /**
     * A memorized search, as read from search.tsv: "{WORDMODE}text". Shown as its text;
     * selecting it restores its word mode.
     */
    public static class MemorizedExpression {
        /**
         * DOTALL lets the text after the braces span line breaks; only the three upper-case word
         * mode names are recognised.
         */
        private static final Pattern LINE = Pattern.compile("\\{(STRINGS|WHOLE|LEMMAS)\\}(.*)", Pattern.DOTALL);

        private final String m_wordMode;
        private final String m_text;

        private MemorizedExpression(String wordMode, String text) {
            m_wordMode = wordMode;
            m_text = text;
        }

        /**
         * Example: "{WHOLE}foo bar" gives mode WHOLE and text "foo bar"; "{whole}foo" or "foo"
         * does not match, so the whole line becomes the text and no mode is stored.
         */
        public static MemorizedExpression forString(String line) {
            Matcher m = LINE.matcher(line);
            if (m.matches())
                return new MemorizedExpression(m.group(1), m.group(2));
            return new MemorizedExpression(null, line);
        }

        @Override
        public String toString() {
            // Only the text is shown, so lists display the search without its word mode prefix.
            return m_text;
        }

        public void applyTo(SearchModeBox box) {
            // Entries without a stored mode leave the box's word mode as it is; type and case are
            // never changed here.
            if (m_wordMode != null)
                box.setWordMode(m_wordMode);
        }
    }
}
