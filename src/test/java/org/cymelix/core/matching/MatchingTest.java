/*
 * Tests fuzzy matching: word-level Levenshtein similarity, number substitution in a match's
 * translation, and FindMatchesArray and FindMatchesSingleton searches over project memories. The
 * search tests cover ordering, merging identical matches from two memories, the result limit,
 * stopping and the score threshold.
 */
package org.cymelix.core.matching;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.cymelix.TestProjects;
import org.cymelix.core.data.PrepareTMXEntry;
import org.cymelix.core.data.RealProject;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.matching.external.IExternalMemory;
import org.cymelix.util.Token;
import org.junit.jupiter.api.Test;

public class MatchingTest {

    /** A TMX en-US to fr-FR with the given source, translation pairs. */
    public static String tmx(String... pairs) {
        // Arguments alternate between source and translation; an odd count would fail on pairs[i +
        // 1].
        StringBuilder b = new StringBuilder("<tmx version=\"1.4\"><header srclang=\"en-US\"/><body>");
        for (int i = 0; i < pairs.length; i += 2) {
            b.append("<tu><tuv xml:lang=\"en-US\"><seg>").append(pairs[i]).append("</seg></tuv>")
                    .append("<tuv xml:lang=\"fr-FR\"><seg>").append(pairs[i + 1]).append("</seg></tuv></tu>");
        }
        return b.append("</body></tmx>").toString();
    }

    private static Token[] toks(String... words) {
        Token[] t = new Token[words.length];
        for (int i = 0; i < words.length; i++) {
            // Offsets are only word positions; Token equality uses the text alone, so only the
            // words affect the distance.
            t[i] = new Token(words[i], i);
        }
        return t;
    }

    @Test
    void similarityScores() {
        LevenshteinDistance d = new LevenshteinDistance();
        // Two empty token arrays count as identical, 100.
        assertEquals(100, d.calcSimilarity(toks(), toks()));
        assertEquals(100, d.calcSimilarity(toks("a", "b"), toks("a", "b")));
        // One substitution in four tokens: 100 - 100 * 1 / 4 = 75.
        assertEquals(75, d.calcSimilarity(toks("a", "b", "c", "d"), toks("a", "x", "c", "d")));
        // One deletion, measured against the longer length of 3: 100 - 100 / 3 = 66.67, expected
        // truncated to 66.
        assertEquals(66, d.calcSimilarity(toks("a", "b", "c"), toks("a", "c")));
        // A distance of 2 over the longer length of 2 leaves 0.
        assertEquals(0, d.calcSimilarity(toks("a"), toks("b", "c")));
    }

    @Test
    void numberSubstitution() {
        TMMatcher m = new TMMatcher();
        // 2 and 5 in the match source line up with 7 and 9 in the new source, so the 2 and 5 in
        // the translation become 7 and 9.
        assertEquals("Seite 7 von 9", m.substituteNumbers("Page 7 of 9", "Page 2 of 5", "Seite 2 von 5"));
        // paired by their order in the match source; a number not in it stays
        assertEquals("9 sur 7 (v3)", m.substituteNumbers("7 of 9", "2 of 5", "5 sur 2 (v3)"));
    }

    @Test
    void bestMatchesOrderedMergedAndLimited() throws Exception {
        File dir = TestProjects.newProject("en-US", "fr-FR");
        TestProjects.write(dir, "source/a.xlf", TestProjects.xliff("red apple pie", "red apple"));
        TestProjects.write(dir, "tm/a.tmx",
                tmx("red apple pie", "tarte", "red apple pies", "tartes", "blue car", "voiture"));
        TestProjects.write(dir, "tm/b.tmx", tmx("red apple pie", "tarte"));
        RealProject p = TestProjects.open(dir);
        for (SourceTextEntry ste : p.getAllEntries()) {
            PrepareTMXEntry e = new PrepareTMXEntry();
            e.translation = "projet";
            p.setTranslation(ste, e, true);
        }
        // 2 caps the result list at two entries; the array of external memories is empty.
        FindMatchesArray array = new FindMatchesArray(p.getSourceTokenizer(), new IExternalMemory[0], 2, false,
                false);
        // the project's own translation of the text is left out; 2 kept, best first
        List<NearString> res = array.search(p, "red apple pie", true, false, () -> false);
        assertEquals(2, res.size());
        assertEquals("tarte", res.get(0).translation);
        assertEquals(100, res.get(0).score);
        // The identical pair in a.tmx and b.tmx is expected as one match naming both files,
        // separated by a comma.
        assertEquals("a.tmx, b.tmx", res.get(0).proj);
        assertEquals("tartes", res.get(1).translation);
        // A stop check that returns true makes the search throw StoppedException.
        assertThrows(FindMatches.StoppedException.class, () -> array.search(p, "red apple", true, false, () -> true));

        // below FUZZY_MATCH_THRESHOLD nothing is kept; 33 is enough
        FindMatchesSingleton single = new FindMatchesSingleton(p.getSourceTokenizer(), new IExternalMemory[0],
                false, true);
        // No word is shared with any memory source, so nothing reaches the threshold and null is
        // returned.
        assertNull(single.search(p, "green bicycle lane", true, false, () -> false));
        // Against "red apple pie" this has two substitutions in three tokens: 100 - 66.67,
        // truncated to 33.
        assertEquals(33, single.search(p, "red bus tram", true, false, () -> false).score);

        // a worse match arriving later still takes a free slot
        TestProjects.write(dir, "tm/a.tmx", tmx("one two three four", "a", "one two three five", "b",
                "one two six seven", "c"));
        // Reopening the project reloads the rewritten a.tmx.
        RealProject q = TestProjects.open(dir);
        List<NearString> best = new FindMatchesArray(q.getSourceTokenizer(), new IExternalMemory[0], 2, false, false)
                .search(q, "one two three four", true, false, () -> false);
        // a, b and c score 100, 75 and 50; with two slots, c is dropped.
        assertEquals("[a, b]", best.stream().map(n -> n.translation).toList().toString());
    }
}
