package org.cymelix.core.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cymelix.core.Core;
import org.cymelix.core.data.IProject;
import org.cymelix.tokenizer.ITokenizer;
import org.cymelix.tokenizer.Tokenizer;
import org.cymelix.util.StringUtil;
import org.cymelix.util.Token;

/**
 * An expression searched in a text. searchString gives the found parts, or null when the text
 * does not match (a non-null list, even empty, means it matches).
 */
public abstract class TextExpression {

    public abstract List<SearchMatch> searchString(String text);

    public boolean matchesString(String text) {
        return searchString(text) != null;
    }

    /** The same expression, giving VarMatch objects that keep the found groups. */
    public TextExpression asVariableKeeper() {
        return new VariableKeeper(this);
    }

    public boolean isVariableKeeper() {
        return false;
    }

    /** The expression with its back references \1, \2.. replaced by vars[1], vars[2].. */
    public TextExpression rebuildForVariables(String[] vars) {
        return this;
    }

    /** Whether the expression holds back references to another expression's groups. */
    public boolean hasVariables() {
        return false;
    }

    /** A back reference \n, not preceded by a backslash. */
    private static final Pattern BACK_REFERENCE = Pattern.compile("(?<!\\\\)\\\\(\\d)");

    /** A $n variable of a replacement, not preceded by a backslash. */
    private static final Pattern REPLACE_VARIABLE = Pattern.compile("(?<!\\\\)\\$(\\d+)");

    private static String fillVariables(String text, String[] vars, boolean quote) {
        Matcher m = BACK_REFERENCE.matcher(text);
        StringBuilder res = new StringBuilder();
        while (m.find()) {
            int n = m.group(1).charAt(0) - '0';
            String value = n < vars.length && vars[n] != null ? vars[n] : "";
            m.appendReplacement(res, Matcher.quoteReplacement(quote ? Pattern.quote(value) : value));
        }
        m.appendTail(res);
        return res.toString();
    }

    private static boolean isWordChar(String text, int pos) {
        return pos >= 0 && pos < text.length() && Character.isLetterOrDigit(text.charAt(pos));
    }

    /**
     * Expands the $n of a replacement with the groups of a match; \$ stands for a plain $. Then
     * applies the case escapes (upper and lower case marks) for the target language.
     */
    private static String expandReplacement(String replacement, Matcher found) {
        StringBuilder res = new StringBuilder();
        Matcher var = REPLACE_VARIABLE.matcher(replacement);
        int pos = 0;
        while (var.find()) {
            res.append(replacement.substring(pos, var.start()).replace("\\$", "$"));
            int n = Integer.parseInt(var.group(1));
            if (n > found.groupCount())
                res.append(var.group());
            else if (found.group(n) != null)
                res.append(found.group(n));
            pos = var.end();
        }
        res.append(replacement.substring(pos).replace("\\$", "$"));
        IProject project = Core.getProject();
        Locale locale = project == null ? Locale.getDefault()
                : project.getProjectProperties().getTargetLanguage().getLocale();
        return StringUtil.replaceCase(res.toString(), locale);
    }

    /** Sorts the matches and joins those that overlap, so they can be replaced in order. */
    private static List<SearchMatch> mergeOverlaps(List<SearchMatch> matches) {
        matches.sort(Comparator.comparingInt(SearchMatch::getStart));
        List<SearchMatch> res = new ArrayList<>();
        SearchMatch last = null;
        for (SearchMatch m : matches) {
            if (last != null && m.start < last.end) {
                last.end = Math.max(last.end, m.end);
            } else {
                last = new SearchMatch(m.start, m.end);
                res.add(last);
            }
        }
        return res;
    }

    /**
     * A Java regular expression; with wholeWords, only the matches that are whole words count.
     */
    public static class RegexTextExpression extends TextExpression {
        protected final Pattern m_pattern;
        protected final boolean m_wholeWords;
        /** When not null, matches are ReplaceMatch objects carrying this replacement. */
        protected String m_replacement;
        protected boolean m_vars;

        public RegexTextExpression(String regex, boolean caseSensitive) {
            this(regex, caseSensitive, false);
        }

        public RegexTextExpression(String regex, boolean caseSensitive, boolean wholeWords) {
            this(Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE),
                    wholeWords);
        }

        protected RegexTextExpression(Pattern pattern, boolean wholeWords) {
            m_pattern = pattern;
            m_wholeWords = wholeWords;
        }

        public Pattern getPattern() {
            return m_pattern;
        }

        /** All the matches in text, each built by builder from the matcher. */
        protected List<SearchMatch> collect(String text, Function<Matcher, SearchMatch> builder) {
            List<SearchMatch> res = new ArrayList<>();
            Matcher m = m_pattern.matcher(text);
            int pos = 0;
            while (pos <= text.length() && m.find(pos)) {
                if (m_wholeWords && (isWordChar(text, m.start() - 1) || isWordChar(text, m.end()))) {
                    // not a whole word: try again one character further
                    pos = m.start() + 1;
                    continue;
                }
                res.add(builder.apply(m));
                pos = m.end() > m.start() ? m.end() : m.end() + 1;
            }
            return res;
        }

        private SearchMatch buildMatch(Matcher m) {
            if (m_replacement == null)
                return new SearchMatch(m.start(), m.end());
            return new ReplaceMatch(m.start(), m.end(),
                    m_vars ? expandReplacement(m_replacement, m) : m_replacement);
        }

        @Override
        public List<SearchMatch> searchString(String text) {
            if (text == null)
                return null;
            List<SearchMatch> res = collect(text, this::buildMatch);
            return res.isEmpty() ? null : res;
        }

        @Override
        public TextExpression rebuildForVariables(String[] vars) {
            return new RegexTextExpression(
                    Pattern.compile(fillVariables(m_pattern.pattern(), vars, true), m_pattern.flags()),
                    m_wholeWords);
        }

        @Override
        public boolean hasVariables() {
            return BACK_REFERENCE.matcher(m_pattern.pattern()).find();
        }
    }

    /**
     * A regular expression whose matches carry a replacement: with vars, its $n are the groups of
     * each match, else it is taken literally.
     */
    public static class RegexReplaceExpression extends RegexTextExpression {
        /** An unescaped $n: group 1 is the character before the $ (or empty at the start), group 2 the digits. */
        public static final Pattern REGEX_REPLACE_VARIABLE = Pattern.compile("(^|[^\\\\])\\$(\\d+)");

        public RegexReplaceExpression(String regex, boolean caseSensitive, String replacement, boolean vars) {
            this(regex, caseSensitive, false, replacement, vars);
        }

        public RegexReplaceExpression(String regex, boolean caseSensitive, boolean wholeWords, String replacement,
                boolean vars) {
            super(regex, caseSensitive, wholeWords);
            m_replacement = replacement;
            m_vars = vars;
        }
    }

    /**
     * Literal text where * stands for a word (captured, so $1 or \1 can name it), ? for one
     * character and \n for a back reference; \* and \? are a plain star and question mark.
     */
    public static class ExactTokenExpression extends RegexTextExpression {
        public ExactTokenExpression(String text, boolean caseSensitive, boolean wholeWords) {
            super(toRegex(text), caseSensitive, wholeWords);
        }

        public ExactTokenExpression(String text, boolean caseSensitive, boolean wholeWords, String replacement,
                boolean vars) {
            this(text, caseSensitive, wholeWords);
            m_replacement = replacement;
            m_vars = vars;
        }

        private static String toRegex(String text) {
            StringBuilder res = new StringBuilder();
            StringBuilder literal = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                String part = null;
                if (c == '\\' && i + 1 < text.length()) {
                    char next = text.charAt(++i);
                    if (Character.isDigit(next))
                        part = "\\" + next;
                    else
                        literal.append(next);
                } else if (c == '*') {
                    part = "(\\p{L}+)";
                } else if (c == '?') {
                    part = ".";
                } else {
                    literal.append(c);
                }
                if (part != null) {
                    if (literal.length() > 0)
                        res.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                    res.append(part);
                }
            }
            if (literal.length() > 0)
                res.append(Pattern.quote(literal.toString()));
            return res.toString();
        }
    }

    /** Every word of the text must appear, in any order; the matches are all their occurrences. */
    public static class KeywordExpression extends TextExpression {
        private final String m_text;
        private final boolean m_caseSensitive, m_wholeWords;
        private final List<RegexTextExpression> m_words = new ArrayList<>();

        public KeywordExpression(String text, boolean caseSensitive, boolean wholeWords) {
            m_text = text;
            m_caseSensitive = caseSensitive;
            m_wholeWords = wholeWords;
            for (String word : text.trim().split("\\s+"))
                if (!word.isEmpty())
                    m_words.add(new RegexTextExpression(Pattern.quote(word), caseSensitive, wholeWords));
        }

        @Override
        public List<SearchMatch> searchString(String text) {
            if (text == null)
                return null;
            List<SearchMatch> all = new ArrayList<>();
            for (RegexTextExpression word : m_words) {
                List<SearchMatch> found = word.searchString(text);
                if (found == null)
                    return null;
                all.addAll(found);
            }
            return mergeOverlaps(all);
        }

        @Override
        public TextExpression rebuildForVariables(String[] vars) {
            return new KeywordExpression(fillVariables(m_text, vars, false), m_caseSensitive, m_wholeWords);
        }

        @Override
        public boolean hasVariables() {
            return BACK_REFERENCE.matcher(m_text).find();
        }
    }

    /**
     * Words compared by their stems, with the project's tokenizer (lower case when no project is
     * open). With keywords, every word must appear somewhere; else the words must follow each
     * other as in the expression.
     */
    public static class LemmaExpression extends TextExpression {
        private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

        private final ITokenizer m_tokenizer;
        private final ITokenizer.StemmingMode m_mode;
        private final boolean m_keywords;
        private final List<String> m_stems = new ArrayList<>();

        public LemmaExpression(String text, ITokenizer.StemmingMode mode, boolean isSource, boolean keywords) {
            IProject project = Core.getProject();
            if (project == null)
                m_tokenizer = null;
            else if (isSource)
                m_tokenizer = project.getSourceTokenizer();
            else
                m_tokenizer = new Tokenizer(project.getProjectProperties().getTargetLanguage());
            m_mode = mode;
            m_keywords = keywords;
            for (Token tok : tokenize(text))
                m_stems.add(tok.getTextValue());
        }

        private Token[] tokenize(String text) {
            if (m_tokenizer != null)
                return m_tokenizer.tokenizeWords(text, m_mode);
            List<Token> res = new ArrayList<>();
            Matcher m = WORD.matcher(text);
            while (m.find())
                res.add(new Token(m.group().toLowerCase(), m.start()));
            return res.toArray(new Token[0]);
        }

        /** The span of the word written at the token's offset. */
        private static SearchMatch wordAt(String text, Token tok) {
            int end = tok.getOffset();
            while (isWordChar(text, end))
                end++;
            if (end == tok.getOffset())
                end += tok.getLength();
            return new SearchMatch(tok.getOffset(), end);
        }

        @Override
        public List<SearchMatch> searchString(String text) {
            if (text == null)
                return null;
            Token[] tokens = tokenize(text);
            List<SearchMatch> res = new ArrayList<>();
            if (m_keywords) {
                List<String> missing = new ArrayList<>(m_stems);
                for (Token tok : tokens) {
                    if (m_stems.contains(tok.getTextValue())) {
                        missing.remove(tok.getTextValue());
                        res.add(wordAt(text, tok));
                    }
                }
                return missing.isEmpty() ? res : null;
            }
            if (m_stems.isEmpty())
                return res;
            for (int i = 0; i + m_stems.size() <= tokens.length; i++) {
                int j = 0;
                while (j < m_stems.size() && m_stems.get(j).equals(tokens[i + j].getTextValue()))
                    j++;
                if (j == m_stems.size()) {
                    res.add(new SearchMatch(tokens[i].getOffset(), wordAt(text, tokens[i + j - 1]).getEnd()));
                    i += j - 1;
                }
            }
            return res.isEmpty() ? null : res;
        }
    }

    /** Matches (with an empty list) the texts where the inner expression finds nothing. */
    public static class NotExpression extends TextExpression {
        private final TextExpression m_inner;

        public NotExpression(TextExpression inner) {
            m_inner = inner;
        }

        @Override
        public List<SearchMatch> searchString(String text) {
            if (text == null)
                return null;
            return m_inner.searchString(text) == null ? new ArrayList<>() : null;
        }

        @Override
        public TextExpression rebuildForVariables(String[] vars) {
            return new NotExpression(m_inner.rebuildForVariables(vars));
        }

        @Override
        public boolean hasVariables() {
            return m_inner.hasVariables();
        }
    }

    /**
     * Gives VarMatch objects: the groups of each regex match (groups[0] the whole match), or the
     * found text for the other forms. An expression that matches without a found part (a
     * negation) gives one empty VarMatch at 0, so AND THEN can go on with it.
     */
    public static class VariableKeeper extends TextExpression {
        private final TextExpression m_inner;

        public VariableKeeper(TextExpression inner) {
            m_inner = inner;
        }

        private static SearchMatch varMatch(Matcher m) {
            String[] groups = new String[m.groupCount() + 1];
            for (int i = 0; i < groups.length; i++)
                groups[i] = m.group(i);
            return new VarMatch(m.start(), m.end(), groups);
        }

        @Override
        public List<SearchMatch> searchString(String text) {
            if (text == null)
                return null;
            if (m_inner instanceof RegexTextExpression) {
                List<SearchMatch> res = ((RegexTextExpression) m_inner).collect(text, VariableKeeper::varMatch);
                return res.isEmpty() ? null : res;
            }
            List<SearchMatch> found = m_inner.searchString(text);
            if (found == null)
                return null;
            List<SearchMatch> res = new ArrayList<>();
            for (SearchMatch m : found)
                res.add(new VarMatch(m.start, m.end, new String[] { text.substring(m.start, m.end) }));
            if (res.isEmpty())
                res.add(new VarMatch(0, 0, new String[] { "" }));
            return res;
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
        public TextExpression rebuildForVariables(String[] vars) {
            return new VariableKeeper(m_inner.rebuildForVariables(vars));
        }

        @Override
        public boolean hasVariables() {
            return m_inner.hasVariables();
        }
    }
}
