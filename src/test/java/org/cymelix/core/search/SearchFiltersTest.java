/*
 * Tests search filtering and replacement: what each TranslationStateFilter accepts, the author and
 * date checks of FullProjectSearcher with and without matching missing values, glossary search
 * under an author filter, ReplaceMatch string building, SearchModeBox options, ReplaceSearcher
 * over a project, and lemma expressions. Tests that use a project open a temp one and close it at
 * the end.
 */
package org.cymelix.core.search;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.cymelix.TestProjects;
import org.cymelix.core.data.PrepareTMXEntry;
import org.cymelix.core.data.RealProject;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.data.TMXEntry;
import org.cymelix.core.glossaries.GlossaryEntryStore;
import org.cymelix.gui.search.SearchModeBox;
import org.cymelix.tokenizer.ITokenizer;
import org.cymelix.util.TMXProp;
import org.junit.jupiter.api.Test;

public class SearchFiltersTest {

    /**
     * Source is fixed; a null translation means untranslated, and the tests use 0 for a missing
     * date.
     */
    private static PrepareTMXEntry entry(String translation, String creator, String changer, long created,
            long changed) {
        PrepareTMXEntry e = new PrepareTMXEntry();
        e.source = "src";
        e.translation = translation;
        e.creator = creator;
        e.changer = changer;
        e.creationDate = created;
        e.changeDate = changed;
        return e;
    }

    /**
     * A searcher with no project, holding only the filters under test: trueMissing lets entries
     * that lack the filtered value pass, and a non-null author becomes an exact-token expression.
     * The tests pass Long.MAX_VALUE as after and Long.MIN_VALUE as before when they want no date
     * filter; entries dated 5 still pass then.
     */
    private static FullProjectSearcher searcher(boolean trueMissing, String author, long after, long before) {
        return new FullProjectSearcher(null, null, false, trueMissing, 100,
                TranslationStateFilter.TRANSLATED_AND_UNTRANSLATED, ProjectSearcher.SEARCH_SCOPE_ONGOING, null, null, null,
                null, "", false, false,
                author == null ? null : new TextExpression.ExactTokenExpression(author, false, true), null, after,
                before);
    }

    @Test
    public void translationState() {
        // An entry with a null translation counts as untranslated.
        TMXEntry none = new TMXEntry(entry(null, null, null, 0, 0), true);
        TMXEntry some = new TMXEntry(entry("x", null, null, 0, 0), true);
        assertTrue(TranslationStateFilter.TRANSLATED_ONLY.isValidEntry(some));
        assertFalse(TranslationStateFilter.TRANSLATED_ONLY.isValidEntry(none));
        assertTrue(TranslationStateFilter.UNTRANSLATED_ONLY.isValidEntry(none));
        assertTrue(TranslationStateFilter.TRANSLATED_AND_UNTRANSLATED.isValidEntry(none));
        // Non-TMX entries: a source text entry is rejected by the translated-only filter, and a
        // glossary entry is accepted by the untranslated-only one.
        assertFalse(TranslationStateFilter.TRANSLATED_ONLY.isValidEntry(new SourceTextEntry(null, 1, "a", null, null, null)));
        assertTrue(TranslationStateFilter.UNTRANSLATED_ONLY.isValidEntry(new GlossaryEntryStore("a", "", null, null)));
    }

    @Test
    public void authorAndDateFilters() {
        // the changer wins over the creator
        assertTrue(searcher(false, "bob", Long.MAX_VALUE, Long.MIN_VALUE).checkFilters(entry("x", "alice", "bob", 5, 0)));
        assertFalse(searcher(false, "alice", Long.MAX_VALUE, Long.MIN_VALUE).checkFilters(entry("x", "alice", "bob", 5, 0)));
        // With neither creator nor changer, the author is expected to come from the TMX property
        // "Txt::Stored by".
        PrepareTMXEntry stored = entry("x", null, null, 5, 0);
        stored.otherProperties = Collections.singletonList(new TMXProp("Txt::Stored by", "carol"));
        assertTrue(searcher(false, "carol", Long.MAX_VALUE, Long.MIN_VALUE).checkFilters(stored));
        // An entry with no author fails the author filter unless missing values match, as the next
        // line shows.
        assertFalse(searcher(false, "dan", Long.MAX_VALUE, Long.MIN_VALUE).checkFilters(entry("x", null, null, 5, 0)));
        assertTrue(searcher(true, "dan", Long.MAX_VALUE, Long.MIN_VALUE).checkFilters(entry("x", null, null, 5, 0)));
        // with missing values matching, another author still fails
        assertFalse(searcher(true, "dan", Long.MAX_VALUE, Long.MIN_VALUE).checkFilters(entry("x", "alice", null, 5, 0)));

        // both bounds exclusive; the change date wins over the creation date
        FullProjectSearcher dates = searcher(false, null, 100, 200);
        // 150 lies strictly between 100 and 200 and passes, while 100 sits on the bound and fails.
        assertTrue(dates.checkFilters(entry("x", null, null, 150, 0)));
        assertFalse(dates.checkFilters(entry("x", null, null, 100, 0)));
        // The change date 200 is used instead of the creation date 150 and fails, being on the
        // upper bound.
        assertFalse(dates.checkFilters(entry("x", null, null, 150, 200)));
        // Both dates 0 count as missing: rejected here, accepted on the next line where missing
        // values match.
        assertFalse(dates.checkFilters(entry("x", null, null, 0, 0)));
        assertTrue(searcher(true, null, 100, 200).checkFilters(entry("x", null, null, 0, 0)));
    }

    /** Glossaries have no author: with missing values matching they are searched under an author filter. */
    @Test
    public void glossaryUnderAuthorFilter() throws Exception {
        File dir = TestProjects.newProject("en", "fr");
        TestProjects.write(dir, "glossary/g.txt", "cat\tchat\n");
        RealProject p = TestProjects.open(dir);
        // The same glossary search for "cat" runs under an author filter for each setting; only
        // the one that accepts missing values finds the entry.
        for (boolean trueMissing : new boolean[] { false, true }) {
            FullProjectSearcher s = new FullProjectSearcher(null, p, false, trueMissing, 100,
                    TranslationStateFilter.TRANSLATED_AND_UNTRANSLATED, FullProjectSearcher.SEARCH_SCOPE_GLOSSARIES,
                    null, new TextExpression.ExactTokenExpression("cat", false, true), null, null, "", false, false,
                    new TextExpression.ExactTokenExpression("bob", false, true), null, Long.MAX_VALUE, Long.MIN_VALUE);
            s.doSearch();
            assertEquals(trueMissing ? 1 : 0, s.getSearchResults().size());
        }
        p.close();
    }

    @Test
    public void replaceMatchBuild() {
        // A ReplaceMatch carries its own replacement, while the plain SearchMatch is expected to
        // take the one given to the builder, X.
        List<SearchMatch> m = Arrays.asList(new ReplaceMatch(2, 5, "dog!"), new SearchMatch(6, 9));
        // In "a cat sat", 2..5 becomes "dog!" and 6..9 becomes "X", giving "a dog! X".
        assertEquals("a dog! X", ReplaceMatch.buildReplacedString("a cat sat", m, "X"));
        // "dog!" is one character longer than "cat", so it spans 2..6, and the next match, shifted
        // by one, spans 7..8 for the single X.
        List<SearchMatch> shifted = ReplaceMatch.buildReplacedMatches("a cat sat", m, "X");
        assertEquals(2, shifted.get(0).getStart());
        assertEquals(6, shifted.get(0).getEnd());
        assertEquals(7, shifted.get(1).getStart());
        assertEquals(8, shifted.get(1).getEnd());
    }

    @Test
    public void modeBox() {
        SearchModeBox box = new SearchModeBox(0, ITokenizer.StemmingMode.MATCHING, null);
        // A {WHOLE} prefix is expected to set the word mode, while toString shows only the text.
        SearchModeBox.MemorizedExpression mem = SearchModeBox.MemorizedExpression.forString("{WHOLE}a cat");
        assertEquals("a cat", mem.toString());
        mem.applyTo(box);
        assertEquals("WHOLE", box.wordModeString());
        // "cat" matches "cats" only when the second argument is true.
        assertFalse(box.buildExpression("cat", false, true).matchesString("cats"));
        assertTrue(box.buildExpression("cat", true, true).matchesString("cats"));
        // The third option component is expected to switch to regular expressions, so an
        // unbalanced parenthesis then raises PatternSyntaxException.
        box.getOptionsComponents()[2].doClick();
        assertEquals("REGEXP", box.searchTypeString());
        assertThrows(PatternSyntaxException.class, () -> box.buildExpression("(", false, true));
    }

    /** The replace searcher keeps translated entries and expands $n; lemmas use the project. */
    @Test
    public void replaceSearcherAndLemmasInProject() throws Exception {
        File dir = TestProjects.newProject("en", "fr");
        TestProjects.write(dir, "source/a.xlf", TestProjects.xliff("black cat", "white dog"));
        RealProject p = TestProjects.open(dir);
        try {
            List<SourceTextEntry> all = p.getAllEntries();
            p.setTranslation(all.get(0), entry("chat noir", null, null, 0, 0), true);
            // $2 $1 swaps the two words, so "chat noir" becomes "noir chat"; only the first entry
            // has a translation to match.
            ReplaceSearcher rs = new ReplaceSearcher(null, p, 10, false,
                    new TextExpression.RegexReplaceExpression("(\\w+) (\\w+)", true, "$2 $1", true), null, null,
                    Long.MAX_VALUE, Long.MIN_VALUE);
            for (SourceTextEntry ste : all)
                rs.testOngoing(ste);
            List<SearchResultEntry> res = rs.getSearchResults();
            assertEquals(1, res.size());
            // Entry numbers start at 1, so the first entry reports 1.
            assertEquals(1, res.get(0).getEntryNum());
            assertEquals("noir chat", ((ReplaceMatch) res.get(0).getTargetMatch().get(0)).getReplacement());
            // A replace search is expected not to cover orphans.
            assertFalse(rs.searchOn(ProjectSearcher.SEARCH_SCOPE_ORPHANS));
            // a search that went through every entry is followed by one from the first entry again
            rs.projectEntries().forEachRemaining(ste -> {
            });
            assertTrue(rs.projectEntries().hasNext());

            TextExpression lemmas = new TextExpression.LemmaExpression("cat sleep", ITokenizer.StemmingMode.MATCHING,
                    true, false);
            // In "Two cats sleeping", the single match is expected to span from 4, the start of
            // "cats", to 17, the end of "sleeping".
            assertEquals(4, lemmas.searchString("Two cats sleeping").get(0).getStart());
            assertEquals(17, lemmas.searchString("Two cats sleeping").get(0).getEnd());
            // The words in reverse order are not found when the last argument is false; with true
            // on the next line, each word is expected to give its own match, two in all.
            assertNull(lemmas.searchString("sleeping cats"));
            assertEquals(2, new TextExpression.LemmaExpression("sleep cat", ITokenizer.StemmingMode.MATCHING, true,
                    true).searchString("sleeping cats").size());
        } finally {
            // Closing in finally keeps a failed assertion from leaving this project open for later
            // tests.
            p.close();
        }
    }
}
