/*
 * Finds groups of project entries whose source texts resemble each other, one result per group.
 * doSearch clears the candidate list, runs the inherited walk (testOngoing is the only place that
 * fills m_candidates), then groups the candidates by Levenshtein similarity of their tokens. Each
 * group becomes a GroupEntry, and getGroup reads it back by result index. Because the candidate
 * list is filled during the walk and read afterwards, doSearch is the only method that resets it.
 */
package org.cymelix.core.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.cymelix.core.data.IProject;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.data.TMXEntry;
import org.cymelix.core.matching.FindMatches;
import org.cymelix.core.matching.ISimilarityCalculator;
import org.cymelix.core.matching.LevenshteinDistance;
import org.cymelix.core.matching.NearString;
import org.cymelix.gui.search.PreTranslateDialog;
import org.cymelix.tokenizer.ITokenizer;
import org.cymelix.util.TMXProp;
import org.cymelix.util.Token;

/**
 * Finds groups of project entries whose sources are similar to each other ("match in source").
 * One result per group.
 */
public class CrossSourceSearcher extends ProjectSearcher {

    private final int m_groupSize;
    private final TextExpression m_searchSource;
    private final TranslationStateFilter m_translationStateFilter;
    private final NearString.SORT_KEY m_sortKey;
    private final int m_minScore;

    /** Entries passing the expression and the filters, collected during the walk. */
    private final List<SourceTextEntry> m_candidates = new ArrayList<>();

    /**
     * groupSize is the smallest group reported, counting its seed. minScore is the lowest
     * similarity a member needs to its seed.
     */
    public CrossSourceSearcher(IProject project, PreTranslateDialog window, int maxResults, int groupSize,
            TextExpression sourceExpr, TranslationStateFilter filter, NearString.SORT_KEY sortKey, int minScore,
            TextExpression author, long dateAfter, long dateBefore) {
        super(window, project, false, false, maxResults, author, null, dateAfter, dateBefore);
        m_groupSize = groupSize;
        m_searchSource = sourceExpr;
        m_translationStateFilter = filter;
        m_sortKey = sortKey;
        m_minScore = minScore;
    }

    @Override
    protected void doSearch() {
        m_candidates.clear();
        super.doSearch();

        // Tokens are computed once per candidate and share its index, so the quadratic loop below
        // reuses them.
        List<Token[]> tokens = new ArrayList<>();
        for (SourceTextEntry ste : m_candidates) {
            tokens.add(tokens(ste.getSrcText()));
        }
        ISimilarityCalculator distance = new LevenshteinDistance();
        boolean[] grouped = new boolean[m_candidates.size()];
        // Each entry not grouped yet gathers the ungrouped entries similar to it.
        for (int i = 0; i < m_candidates.size() && m_numFinds < m_maxResults; i++) {
            if (grouped[i]) {
                continue;
            }
            List<Integer> members = new ArrayList<>();
            members.add(i);
            for (int j = i + 1; j < m_candidates.size(); j++) {
                if (!grouped[j] && distance.calcSimilarity(tokens.get(i), tokens.get(j)) >= m_minScore) {
                    members.add(j);
                }
            }
            // The check comes after each seed's full scan, so fin() can stop the long comparison
            // loop.
            checkInterrupted();
            if (members.size() < m_groupSize) {
                continue;
            }
            List<SourceTextEntry> group = new ArrayList<>();
            // Members are marked grouped only when the group is kept, so no entry appears in two
            // results.
            for (int k : members) {
                grouped[k] = true;
                group.add(m_candidates.get(k));
            }
            addEntry(new GroupEntry(group));
        }
    }

    /** The tokens compared for the chosen kind of score, as the fuzzy matcher does. */
    private Token[] tokens(String text) {
        // The sort key picks the tokens: SCORE_NO_STEM gives unstemmed words, ADJUSTED_SCORE gives
        // character tokens, and any other key gives words stemmed for matching.
        ITokenizer tok = m_project.getSourceTokenizer();
        switch (m_sortKey) {
        case SCORE_NO_STEM:
            return tok.tokenizeWords(text, ITokenizer.StemmingMode.NONE);
        case ADJUSTED_SCORE:
            return FindMatches.charTokens(text);
        default:
            return tok.tokenizeWords(text, ITokenizer.StemmingMode.MATCHING);
        }
    }

    @Override
    protected void testOngoing(SourceTextEntry ste) {
        // A candidate must pass the translation state filter, the author and date filters, and the
        // source expression; any non-null match list counts, even an empty one.
        TMXEntry tmxEntry = m_project.getTranslationInfo(ste);
        if (m_translationStateFilter.isValidEntry(tmxEntry) && checkFilters(tmxEntry)
                && m_searchSource.searchString(ste.getSrcText()) != null) {
            m_candidates.add(ste);
        }
    }

    /**
     * @param index
     *            position of the group in the results
     */
    public List<SourceTextEntry> getGroup(int index) {
        // Every result this searcher adds is a GroupEntry, so the cast holds for any index within
        // getSearchResults().
        return ((GroupEntry) getSearchResults().get(index)).m_group;
    }

    @Override
    public TranslationStateFilter getTranslationStateFilter() {
        return m_translationStateFilter;
    }

    @Override
    protected boolean searchOn(int location) {
        // Only ongoing project entries are searched; memories and orphans never supply candidates.
        return (location & SEARCH_SCOPE_ONGOING) > 0;
    }

    /** One group of similar sources; it stands for its first entry. */
    public static class GroupEntry extends SearchResultEntry {
        /**
         * Entries in the order they were found, with the seed first; its number, text and file
         * represent the group.
         */
        private final List<SourceTextEntry> m_group;

        public GroupEntry(List<SourceTextEntry> group) {
            m_group = group;
        }

        public int getGroupCount() {
            return m_group.size();
        }

        /** The sources of the group, one per line. */
        public String getAllSources() {
            StringBuilder res = new StringBuilder();
            for (SourceTextEntry ste : m_group) {
                if (res.length() > 0) {
                    res.append('\n');
                }
                res.append(ste.getSrcText());
            }
            return res.toString();
        }

        @Override
        public int getEntryNum() {
            return m_group.get(0).entryNum();
        }

        @Override
        public String getPreamble() {
            // The preamble is the seed's entry number plus the " (N more)" text when duplicates
            // were dropped.
            return "" + getEntryNum() + getMoreString();
        }

        @Override
        public String getSrcText() {
            return m_group.get(0).getSrcText();
        }

        @Override
        public String getTranslation() {
            // A group has no single translation, note, author or date, so these return empty
            // values, and the date is the epoch.
            return "";
        }

        @Override
        public String getNote() {
            return "";
        }

        @Override
        public String getFileName() {
            return m_group.get(0).getKey().file;
        }

        @Override
        public String getAuthor() {
            return "";
        }

        @Override
        public String getRevisor() {
            return "";
        }

        @Override
        public Date getDate() {
            return new Date(0);
        }

        @Override
        public List<TMXProp> getProperties() {
            return Collections.emptyList();
        }

        @Override
        public List<SearchMatch> getSrcMatch() {
            // Null match lists mean no highlighted spans are given for the group.
            return null;
        }

        @Override
        public List<SearchMatch> getTargetMatch() {
            return null;
        }

        @Override
        public List<SearchMatch> getNoteMatch() {
            return null;
        }
    }
}
