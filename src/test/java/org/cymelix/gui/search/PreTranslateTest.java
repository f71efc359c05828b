/*
 * Runs the pre-translate searches against a small project with a glossary, an extra memory and an
 * mt/ folder. Before each test a new project and dialog are opened, and afterwards the filter is
 * removed and the dialog closed. Each search runs on its own thread through run, which then
 * flushes the event queue and maps each entry number to its proposed translation. The cases are
 * source copy and glossary terms, text replacement, memory matches, machine translators, applying
 * results in the editor, and cross-source groups.
 */
package org.cymelix.gui.search;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.cymelix.TestProjects;
import org.cymelix.core.Core;
import org.cymelix.core.data.RealProject;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.data.TMXEntry;
import org.cymelix.core.machinetranslators.dummy.SourceTranslate;
import org.cymelix.core.matching.MatchingTest;
import org.cymelix.core.matching.NearString;
import org.cymelix.core.search.*;
import org.cymelix.gui.editor.filter.CrossSourceFilter;
import org.cymelix.gui.editor.filter.PreTranslateFilter;
import org.cymelix.gui.exttrans.IMachineTranslation;
import org.cymelix.util.Preferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PreTranslateTest {
    /**
     * Matches any word character, so every entry with text is selected.
     */
    private static final TextExpression ANY = new TextExpression.RegexTextExpression("\\w", true);
    private File dir;
    private RealProject p;
    private PreTranslateDialog w;

    private static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    @BeforeEach
    void open() throws Exception {
        // Entries 1 to 3 come from a.xlf. The glossary has an overlapping pair of terms ("big cat"
        // and "cat"), and extra/ holds a near match for entry 2 whose number differs.
        dir = TestProjects.newProject("en-US", "fr-FR");
        TestProjects.write(dir, "source/a.xlf",
                TestProjects.xliff("The big cat and the cat", "A dog sleeps on page 12", "Nothing here"));
        TestProjects.write(dir, "glossary/g.txt", "big cat\tgros chat\ncat\tchat\n");
        TestProjects.write(dir, "extra/dogs.tmx", MatchingTest.tmx("A dog sleeps on page 5", "Un chien dort page 5"));
        TestProjects.write(dir, "mt/a.tmx", MatchingTest.tmx("Nothing here", "Rien ici"));
        p = TestProjects.open(dir);
        edt(() -> w = new PreTranslateDialog(Core.getMainWindow(), null));
    }

    @AfterEach
    void close() throws Exception {
        // Removing the filter and disposing on the event thread keeps one test's editor filter
        // from reaching the next.
        edt(() -> {
            Core.getEditor().removeAttachedFilter();
            w.dispose();
        });
    }

    /**
     * Only untranslated entries are searched. alt is passed through, and translateInEditorAndAll
     * shows it yields non-default translations.
     */
    private PreTranslateSearcher searcher(TextExpression expr, IMachineTranslation tr, String prefix, boolean alt) {
        return new PreTranslateSearcher(p, w, 100, alt, expr, TranslationStateFilter.UNTRANSLATED_ONLY, tr, prefix,
                null, Long.MAX_VALUE, Long.MIN_VALUE);
    }

    /** Runs the search as the window does; entry number to pre-translation. */
    private Map<Integer, String> run(Searcher s) throws Exception {
        // The dialog is given the search as its current thread before start, as when the window
        // runs it.
        w.m_thread = s;
        s.start();
        s.join();
        // The empty task waits until events that the search queued, such as viewer updates, have
        // run.
        edt(() -> {
        });
        Map<Integer, String> res = new TreeMap<>();
        for (SearchResultEntry e : s.getSearchResults()) {
            // Results of another entry type map to null.
            res.put(e.getEntryNum(), e instanceof PreTranslateSearchResultEntry
                    ? ((PreTranslateSearchResultEntry) e).getTranslationResult() : null);
        }
        return res;
    }

    @Test
    void sourceAndGlossaryTerms() throws Exception {
        assertEquals("The big cat and the cat", run(searcher(ANY, new SourceTranslate(false, false), "", false)).get(1));
        PreTranslateSearcher s = searcher(ANY, new SourceTranslate(true, true), "[G] ", false);
        // The longer term wins first, "big cat" giving "gros chat", and the remaining "cat" gives
        // "chat". Entries 2 and 3 hold no term and get no result, matching the null asserted
        // below.
        assertEquals("{1=[G] The gros chat and the chat}", run(s).toString());
        assertTrue(w.m_viewer.getText().contains("[G] The gros chat and the chat"));
        PreTranslateSearchResultEntry e = (PreTranslateSearchResultEntry) s.getSearchResults().get(0);
        List<String> marked = new ArrayList<>();
        for (SearchMatch m : e.getHighlights()) {
            marked.add(e.getTranslationResult().substring(m.getStart(), m.getEnd()));
        }
        // The highlights cover both inserted terms and then the prefix.
        assertEquals("[gros chat, chat, [G] ]", marked.toString());
        // a term counts only where it stands as whole words
        assertNull(new SourceTranslate(true, true).getTranslation(null, null, "A category of cats"));
    }

    @Test
    void textReplacer() throws Exception {
        PreTranslateSearcher s = searcher(new TextExpression.RegexReplaceExpression("(\\w+) cat", true, "$1 chat", true),
                null, "", false);
        // TRANSLATE_FOUND replaces only the found parts, "big cat" and "the cat", and keeps the
        // rest of the sentence.
        s.setTranslator(s.buildReplacerPreTranslator("$1 chat", PreTranslateSearcher.TRANSLATE_FOUND, true));
        assertEquals("{1=The big chat and the chat}", run(s).toString());
        s = searcher(new TextExpression.RegexTextExpression("\\d+", true), null, "", false);
        // TRANSLATE_ENTIRE makes the whole translation the replacement, so entry 2 becomes just
        // "page 12".
        s.setTranslator(s.buildReplacerPreTranslator("page $^1", PreTranslateSearcher.TRANSLATE_ENTIRE, true));
        assertEquals("{2=page 12}", run(s).toString());
        // ${...} variables are expanded in the replacement that the exact and regex matches carry
        s = searcher(new TextExpression.ExactTokenExpression("Nothing", true, false, "[${fileNameOnly}]", true), null,
                "", false);
        s.setTranslator(s.buildReplacerPreTranslator("[${fileNameOnly}]", PreTranslateSearcher.TRANSLATE_FOUND, true));
        assertEquals("{3=[a] here}", run(s).toString());
        // "A dog" gives $1 = "dog". With the entire mode, the rest of "A dog sleeps on page 12" is
        // dropped, leaving "dog a".
        s = searcher(new TextExpression.RegexReplaceExpression("A (\\w+)", true, "$1 ${fileNameOnly}", true), null, "",
                false);
        s.setTranslator(s.buildReplacerPreTranslator("$1 ${fileNameOnly}", PreTranslateSearcher.TRANSLATE_ENTIRE, true));
        assertEquals("{2=dog a}", run(s).toString());
    }

    @Test
    void translationMemoryMatch() throws Exception {
        // With number conversion on, the memory's "5" is replaced by the entry's "12". The
        // preference is reset at the end.
        Preferences.setPreference("wf_convertNumbers", true);
        PreTranslateSearcher s = searcher(ANY, null, "[${score}% ${file}] ", false);
        // The 83% match passes the 80 threshold, and the same search with 90 finds nothing.
        s.setTranslator(s.buildTranslationMemoriesPreTranslator(NearString.SORT_KEY.SCORE, 80, dir + "/extra"));
        assertEquals("{2=[83% dogs.tmx] Un chien dort page 12}", run(s).toString());
        // the editor's Translate still looks the match up once the window has stopped the search
        s.fin();
        assertEquals("[83% dogs.tmx] Un chien dort page 12",
                s.testSingleEntry(p.getAllEntries().get(1)).getTranslationResult());
        // replacing an occurrence prefixes once; no match leaves the text
        assertEquals("[83% dogs.tmx] Un chien dort page 12", s.replaceOccurence("A dog sleeps on page 12", 0, null));
        assertEquals("Nothing here", s.replaceOccurence("Nothing here", 0, null));
        s = searcher(ANY, null, "", false);
        s.setTranslator(s.buildTranslationMemoriesPreTranslator(NearString.SORT_KEY.SCORE, 90, dir + "/extra"));
        assertEquals("{}", run(s).toString());
        Preferences.setPreference("wf_convertNumbers", false);
    }

    @Test
    void machineTranslators() throws Exception {
        IMachineTranslation[] mt = Core.getMachineTranslatePane().translators;
        assertEquals("{3=[MT] Rien ici}", run(searcher(ANY, mt[0], "[MT] ", false)).toString());
        // a memory added to mt/ later is picked up by the directory monitor
        TestProjects.write(dir, "mt/b.tmx", MatchingTest.tmx("A dog sleeps on page 12", "Un chien"));
        // Polls up to 50 times with 100 ms pauses, about 5 seconds, for the monitor to load b.tmx.
        for (int i = 0; i < 50 && mt[0].getTranslation(null, null, "A dog sleeps on page 12") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("Un chien", mt[0].getTranslation(null, null, "A dog sleeps on page 12"));
        // Every entry gets the prefix alone from the second translator.
        assertEquals("{1=[MT], 2=[MT], 3=[MT]}", run(searcher(ANY, mt[1], "[MT]", false)).toString());
        // a project without mt/ has none of these memories, and the old folder is no longer watched
        TestProjects.open(TestProjects.newProject("en-US", "fr-FR"));
        assertNull(mt[0].getTranslation(null, null, "Nothing here"));
        TestProjects.write(dir, "mt/c.tmx", MatchingTest.tmx("Something else", "Autre chose"));
        // The pause gives a watcher time to load c.tmx, so the null that follows shows the old
        // folder is no longer read.
        Thread.sleep(1500);
        assertNull(mt[0].getTranslation(null, null, "Something else"));
    }

    @Test
    void translateInEditorAndAll() throws Exception {
        List<SourceTextEntry> entries = p.getAllEntries();
        PreTranslateSearcher one = searcher(ANY, new SourceTranslate(false, false), "[S] ", false);
        run(one);
        edt(() -> {
            PreTranslateFilter f = new PreTranslateFilter(one);
            Core.getEditor().setFilter(f);
            ((JButton) ((Container) f.getControlComponent()).getComponent(0)).doClick();
        });
        assertEquals("[S] The big cat and the cat", p.getTranslationInfo(entries.get(0)).translation);
        assertEquals(2, Core.getEditor().getCurrentEntry().entryNum());

        PreTranslateSearcher all = searcher(ANY, new SourceTranslate(false, false), "", true);
        // Entry 1 was translated just above and only untranslated entries count, so 2 remain.
        assertEquals(2, run(all).size());
        JLabel label = new JLabel();
        edt(() -> new PreTranslateFilter(all).translateAll(label));
        TMXEntry t = p.getTranslationInfo(entries.get(2));
        assertEquals("Nothing here", t.translation);
        // With alt set, the entry gets an alternative translation rather than the default one.
        assertFalse(t.defaultTranslation);
    }

    @Test
    void crossSourceGroups() throws Exception {
        // b.xlf adds entries 4 to 8. Those of the same opening words form the groups [4, 5, 6] and
        // [7, 8].
        TestProjects.write(dir, "source/b.xlf", TestProjects.xliff("Open the file", "Open the files", "Open a file",
                "Close the door", "Close the doors"));
        p = TestProjects.open(dir);
        CrossSourceSearcher cs = new CrossSourceSearcher(p, w, 100, 2, ANY,
                TranslationStateFilter.TRANSLATED_AND_UNTRANSLATED, NearString.SORT_KEY.SCORE, 60, null,
                Long.MAX_VALUE, Long.MIN_VALUE);
        // A minimum of 2 keeps both groups, while the 3 in the last assert leaves only the
        // three-entry group.
        assertEquals(2, run(cs).size());
        List<Integer> first = new ArrayList<>();
        for (SourceTextEntry ste : cs.getGroup(0)) {
            first.add(ste.entryNum());
        }
        assertEquals("[4, 5, 6]", first.toString());
        assertEquals("Close the door\nClose the doors",
                ((CrossSourceSearcher.GroupEntry) cs.getSearchResults().get(1)).getAllSources());
        CrossSourceFilter f = new CrossSourceFilter(cs, 1);
        // List indexes are one less than entry numbers: entry 8 is in group 1 and entry 4 is not.
        assertTrue(f.allowed(p.getAllEntries().get(7)));
        assertFalse(f.allowed(p.getAllEntries().get(3)));
        // the filter's strip removes it again
        edt(() -> {
            Core.getEditor().setFilter(f);
            Core.getEditor().gotoEntry(1);
            // With the filter on, asking for entry 1 lands on entry 7, the group's first.
            assertEquals(7, Core.getEditor().getCurrentEntry().entryNum());
            TestProjects.button((Container) f.getControlComponent(), "Remove filter").doClick();
            Core.getEditor().gotoEntry(1);
            assertEquals(1, Core.getEditor().getCurrentEntry().entryNum());
        });
        assertEquals(1, run(new CrossSourceSearcher(p, w, 100, 3, ANY,
                TranslationStateFilter.TRANSLATED_AND_UNTRANSLATED, NearString.SORT_KEY.SCORE, 60, null,
                Long.MAX_VALUE, Long.MIN_VALUE)).size());
    }
}
