/*
 * Checks the search expressions one by one, and then how FullProjectSearcher combines a source and
 * a target expression. The expressions are exact text with jokers, regex, keywords, negation and
 * regex replace. The searcher cases cover AND THEN back references, AND and OR. Most asserts turn
 * a match list into a string of spans, so a null result (no match) and an empty list (a match with
 * nothing to mark) stay apart.
 */
package org.cymelix.core.search;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.regex.Matcher;

import org.cymelix.core.data.PrepareTMXEntry;
import org.junit.jupiter.api.Test;

public class TextExpressionTest {

    /**
     * Gives each match as "start-end", separated by single spaces. A null list stays null rather
     * than becoming "", so asserts can tell a failed search from one that matched with no spans.
     */
    private static String spans(List<SearchMatch> matches) {
        if (matches == null)
            return null;
        StringBuilder b = new StringBuilder();
        for (SearchMatch m : matches)
            b.append(m.getStart()).append('-').append(m.getEnd()).append(' ');
        return b.toString().trim();
    }

    @Test
    public void exactWithJokers() {
        // Worked example: "*" takes one word and "?" one character. So "The black cats" matches at
        // 0-14, with the "?" eating the "s". "the white cat." matches at 19-33, with the "?"
        // eating the period. "the cat" has no word for "*", so the search returns null.
        TextExpression e = new TextExpression.ExactTokenExpression("the * cat?", false, false);
        assertEquals("0-14 19-33", spans(e.searchString("The black cats and the white cat.")));
        assertNull(e.searchString("the cat"));
        // \* is a plain star, not a joker
        TextExpression star = new TextExpression.ExactTokenExpression("a\\*b", true, false);
        assertTrue(star.matchesString("a*b"));
        assertFalse(star.matchesString("axb"));
        // * is captured for $1
        TextExpression repl = new TextExpression.ExactTokenExpression("the * cat", true, false, "[$1]", true);
        assertEquals("[black]", ((ReplaceMatch) repl.searchString("the black cat").get(0)).getReplacement());
    }

    @Test
    public void regexWholeWordsAndKeywords() {
        // With the flag false, "Cat" at 0-3 matches as well as "cut". With true, only the
        // lowercase "cut" at 4-7 is kept.
        assertEquals("0-3 4-7", spans(new TextExpression.RegexTextExpression("c.t", false).searchString("Cat cut")));
        assertEquals("4-7", spans(new TextExpression.RegexTextExpression("c.t", true).searchString("Cat cut")));
        // The third argument asks for whole words, so "cats" and the "cat" inside "concat" are
        // rejected. Only "cat" at 5-8 remains.
        assertEquals("5-8", spans(new TextExpression.RegexTextExpression("cat", false, true).searchString("cats cat concat")));
        // after a rejected match the search goes on one character further
        assertEquals("4-6", spans(new TextExpression.RegexTextExpression("ab", false, true).searchString("aab ab")));

        // Both keywords must occur, in any order, and the double space between them adds no empty
        // keyword. The spans come back sorted by position: "cat" at 4-7 before "dog" at 14-17.
        TextExpression kw = new TextExpression.KeywordExpression("dog  cat", false, false);
        assertEquals("4-7 14-17", spans(kw.searchString("The cat saw a dog")));
        assertNull(kw.searchString("only a cat"));
        // overlapping occurrences are joined, so they can be replaced in order
        assertEquals("0-4", spans(new TextExpression.KeywordExpression("cat cats", false, false).searchString("cats")));
        // The third argument asks for whole words, so "cat" inside "cats" gives null.
        assertNull(new TextExpression.KeywordExpression("cat", false, true).searchString("cats"));
    }

    @Test
    public void negation() {
        // Negation inverts the result. A text without "dog" yields an empty list, not null. "Dog"
        // counts as a hit because the inner search ignores case, so the second search returns
        // null.
        TextExpression not = new TextExpression.NotExpression(new TextExpression.ExactTokenExpression("dog", false, false));
        assertEquals(0, not.searchString("a cat").size());
        assertNull(not.searchString("a Dog"));
        assertFalse(not.matchesString("dog"));
    }

    @Test
    public void replaceWithVariables() {
        TextExpression e = new TextExpression.RegexReplaceExpression("(\\w+)@(\\w+)", true, "$2 at \\u$1 \\$1 $7", true);
        assertEquals("home at Bob $1 $7", ((ReplaceMatch) e.searchString("bob@home").get(0)).getReplacement());
        TextExpression literal = new TextExpression.RegexReplaceExpression("(\\w+)@", true, "$1", false);
        assertEquals("$1", ((ReplaceMatch) literal.searchString("bob@").get(0)).getReplacement());

        // Group 1 of the pattern holds the text before the "$" and group 2 holds all the digits,
        // so "x$12" gives "x" and "12". A "$" preceded by a backslash is not found.
        Matcher v = TextExpression.RegexReplaceExpression.REGEX_REPLACE_VARIABLE.matcher("x$12");
        assertTrue(v.find());
        assertEquals("x", v.group(1));
        assertEquals("12", v.group(2));
        assertTrue(TextExpression.RegexReplaceExpression.REGEX_REPLACE_VARIABLE.matcher("$1").find());
        assertFalse(TextExpression.RegexReplaceExpression.REGEX_REPLACE_VARIABLE.matcher("\\$1").find());
    }

    /** AND THEN: the groups found in the source fill the back references of the target. */
    @Test
    public void andThenBackReferences() {
        TextExpression src = new TextExpression.RegexTextExpression("(\\w+) cat", false);
        TextExpression tra = new TextExpression.ExactTokenExpression("\\1 chat", false, false);
        // The target refers to a source group with "\1", so it has variables and the plain regex
        // source has none.
        assertTrue(tra.hasVariables());
        assertFalse(src.hasVariables());
        FullProjectSearcher s = new FullProjectSearcher(null, null, true, false, 100,
                TranslationStateFilter.TRANSLATED_AND_UNTRANSLATED, ProjectSearcher.SEARCH_SCOPE_ONGOING, null, src, tra, null, "",
                false, true, null, null, Long.MAX_VALUE, Long.MIN_VALUE);
        // Trace: the first pair captures "black", and "black chat" is found in the target. The
        // second pair captures "black" but the target holds "white chat", so it fails. The third
        // pair repeats the first, so it adds to the find count and to the "more" text instead of
        // adding a result.
        String[][] pairs = { { "a black cat", "un black chat" }, { "a black cat", "un white chat" },
                { "a black cat", "un black chat" } };
        for (String[] pair : pairs) {
            PrepareTMXEntry en = new PrepareTMXEntry();
            en.source = pair[0];
            en.translation = pair[1];
            s.checkMatches(pair[0], pair[1], null,
                    (sm, tm, nm) -> new ExternalSearchResultEntry("tm.tmx", en, sm, tm, nm));
        }
        // the second pair fails the back reference, the third is a duplicate of the first
        List<SearchResultEntry> res = s.getSearchResults();
        assertEquals(1, res.size());
        assertEquals(2, s.m_numFinds);
        // In "a black cat" the regex covers "black cat" at 2-11. In "un black chat" the target
        // covers 3-13.
        assertEquals("2-11", spans(res.get(0).getSrcMatch()));
        assertEquals("3-13", spans(res.get(0).getTargetMatch()));
        assertEquals(" (1 more)", res.get(0).getMoreString());

        // a negated first field still lets AND THEN go on
        TextExpression keeper = new TextExpression.NotExpression(src).asVariableKeeper();
        assertEquals(1, keeper.searchString("no feline").size());
        assertNull(keeper.searchString("a black cat"));
    }

    /** AND needs every given field to match, so an entry without translation fails; OR does not. */
    @Test
    public void andOrWithMissingTranslation() {
        // The same search runs in AND mode and then in OR mode. The entry with a null translation
        // is counted only under OR, so AND keeps 1 result and OR keeps 2.
        for (boolean and : new boolean[] { true, false }) {
            FullProjectSearcher s = new FullProjectSearcher(null, null, false, false, 100,
                    TranslationStateFilter.TRANSLATED_AND_UNTRANSLATED, ProjectSearcher.SEARCH_SCOPE_ONGOING, null,
                    new TextExpression.RegexTextExpression("cat", false),
                    new TextExpression.RegexTextExpression("chat", false), null, "", and, false, null, null,
                    Long.MAX_VALUE, Long.MIN_VALUE);
            for (String tra : new String[] { null, "un chat" }) {
                PrepareTMXEntry en = new PrepareTMXEntry();
                s.checkMatches("a cat", tra, null,
                        (sm, tm, nm) -> new ExternalSearchResultEntry("tm", en, sm, tm, nm));
            }
            assertEquals(and ? 1 : 2, s.getSearchResults().size());
        }
    }
}
