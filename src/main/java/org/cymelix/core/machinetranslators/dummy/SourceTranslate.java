package org.cymelix.core.machinetranslators.dummy;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cymelix.core.Core;
import org.cymelix.core.glossaries.GlossaryEntryStore;
import org.cymelix.core.search.PreTranslateSearchResultEntry;
import org.cymelix.core.search.SearchMatch;
import org.cymelix.gui.exttrans.IMachineTranslation;
import org.cymelix.util.Language;

/**
 * "Translates" by copying the source, optionally with its glossary terms replaced by their
 * translations.
 */
public class SourceTranslate implements IMachineTranslation {
    private final boolean withGlossary;
    private final boolean glossaryOnly;

    /**
     * @param withGlossary
     *            replace the glossary source terms by their target terms
     * @param glossaryOnly
     *            with withGlossary, give no translation when no term was found
     */
    public SourceTranslate(boolean withGlossary, boolean glossaryOnly) {
        this.withGlossary = withGlossary;
        this.glossaryOnly = glossaryOnly;
    }

    public String getName() {
        // PreTranslateSearcher recognises the glossary variant by this name.
        return withGlossary ? "Source with glossaries" : "Source";
    }

    public String getTranslation(Language sLang, Language tLang, String text) throws Exception {
        if (!withGlossary) {
            return text;
        }
        TreeMap<Integer, Term> terms = findTerms(text);
        if (terms.isEmpty() && glossaryOnly) {
            return null;
        }
        StringBuilder res = new StringBuilder();
        int pos = 0;
        for (Term t : terms.values()) {
            res.append(text, pos, t.start).append(t.target);
            pos = t.end;
        }
        return res.append(text.substring(pos)).toString();
    }

    /**
     * Sets the source highlights on the found terms and the translation highlights on their
     * replacements, shifted by the prefix put before the translation.
     */
    public void rebuildEntryHighlights(PreTranslateSearchResultEntry entry, String translation, String prefix) {
        List<SearchMatch> srcMatches = new ArrayList<>();
        List<SearchMatch> traMatches = new ArrayList<>();
        int shift = prefix.length();
        for (Term t : findTerms(entry.getSrcText()).values()) {
            srcMatches.add(new SearchMatch(t.start, t.end));
            traMatches.add(new SearchMatch(t.start + shift, t.start + shift + t.target.length()));
            shift += t.target.length() - (t.end - t.start);
        }
        entry.setAllHighlights(srcMatches, traMatches);
    }

    /** A source term found in the text, with its target term. */
    private static class Term {
        final int start, end;
        final String target;

        Term(int start, int end, String target) {
            this.start = start;
            this.end = end;
            this.target = target;
        }
    }

    /**
     * The glossary source terms occurring in text as whole words (case-insensitive), longest terms
     * first, no two overlapping; keyed by start position.
     */
    private TreeMap<Integer, Term> findTerms(String text) {
        List<GlossaryEntryStore> entries = new ArrayList<>(Core.getGlossaryManager().getGlossaryEntries(text));
        entries.sort((a, b) -> b.getSrcText().length() - a.getSrcText().length());
        TreeMap<Integer, Term> found = new TreeMap<>();
        for (GlossaryEntryStore en : entries) {
            Matcher m = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(en.getSrcText())
                    + "(?![\\p{L}\\p{N}])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
            while (m.find()) {
                if (!overlaps(found, m.start(), m.end())) {
                    found.put(m.start(), new Term(m.start(), m.end(), en.getLocText()));
                }
            }
        }
        return found;
    }

    private static boolean overlaps(TreeMap<Integer, Term> found, int start, int end) {
        java.util.Map.Entry<Integer, Term> before = found.floorEntry(start);
        if (before != null && before.getValue().end > start) {
            return true;
        }
        Integer next = found.ceilingKey(start);
        return next != null && next < end;
    }
}
