/*
 * Keeps the best maxCount fuzzy matches in a list ordered best first. search resets the list and
 * the free-slot counter, then runs doSearch, whose evalEntry in FindMatchesKeep checks each
 * candidate against lastKeptResult and hands survivors to doInsertion. While slots are free, only
 * the fuzzy threshold applies; once the list is full, its last entry is the score a candidate must
 * reach. Similarity data is built afterwards, for kept entries only.
 */
package org.cymelix.core.matching;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.cymelix.core.data.IProject;
import org.cymelix.core.events.IStopped;
import org.cymelix.core.matching.external.IExternalMemory;
import org.cymelix.tokenizer.ITokenizer;
import org.cymelix.util.Preferences;

public class FindMatchesArray extends FindMatchesKeep {
    /**
     * Sorted by composedScoreForSorting, highest first; search returns this same list, so the next
     * search clears what a caller was given.
     */
    private LinkedList<NearString> result = new LinkedList<NearString>();
    private final int maxCount;
    /**
     * Free slots left; zero or below means full, and it keeps falling as each later insertion
     * pushes out the last entry.
     */
    private int remaining;

    public FindMatchesArray(ITokenizer sourceTokenizer, IExternalMemory[] externalMemories, String memoryPath,
            int maxCount, boolean allowSeparateSegmentMatch, boolean searchExactlyTheSame) {
        super(sourceTokenizer, externalMemories, memoryPath, allowSeparateSegmentMatch,
                searchExactlyTheSame);
        this.maxCount = maxCount;
    }

    public FindMatchesArray(ITokenizer sourceTokenizer, IExternalMemory[] externalMemories, int maxCount,
            boolean allowSeparateSegmentMatch, boolean searchExactlyTheSame) {
        super(sourceTokenizer, externalMemories, allowSeparateSegmentMatch,
                searchExactlyTheSame);
        this.maxCount = maxCount;
    }

    @Override
    public final int maxCount() {
        return maxCount;
    }

    @Override
    protected NearString lastKeptResult() {
        return result.isEmpty() || remaining > 0 ? null : result.getLast();
    }

    /**
     * Find near strings, best first.
     * @return list of kept matches
     * @throws org.cymelix.core.matching.FindMatches.StoppedException
     */
    public List<NearString> search(IProject project, String searchText, boolean requiresTranslation,
            boolean fillSimilarityData, IStopped stop) throws FindMatches.StoppedException {
        // Both are reset before doSearch because lastKeptResult and doInsertion read them during
        // the search.
        result.clear();
        remaining = maxCount;
        doSearch(project, searchText, requiresTranslation, fillSimilarityData, stop);
        if (fillSimilarityData) {
            for (NearString near : result) {
                buildSimilarityData(near);
            }
        }
        return result;
    }

    @Override
    protected void doInsertion(NearString added) {
        if (result.isEmpty()) {
            result.add(added);
            remaining--;
        } else {
            // A candidate goes before the first kept entry that scores strictly lower; if none
            // scores lower, it goes last while slots are free, else it is not added.
            ListIterator<NearString> I = result.listIterator();
            while (I.hasNext()) {
                NearString st = I.next();
                // Merging replaces the entry in place and leaves remaining unchanged.
                if (Preferences.isPreferenceDefault("ext_tmx_do_merge", true) &&
                        added.source.equals(st.source) &&
                        ((added.translation == null && st.translation == null) ||
                          (added.translation != null && added.translation
                          .equals(st.translation)))) {
                    // same source and same translation: merge into the existing match
                    I.set(NearString.merge(st, added));
                    break;
                }
                // Example with maxCount 2 holding scores 90 and 80: adding 85 passes 90, stops at
                // 80 and goes before it, remaining drops to -1 and the 80 is removed.
                if (st.composedScoreForSorting(sortKey) < added
                        .composedScoreForSorting(sortKey)) {
                    I.previous();
                    I.add(added);
                    if (--remaining < 0)
                        result.removeLast();
                    break;
                }
                // Ties land after existing equal entries, and only while a slot is free; a tie
                // with a full list is dropped.
                if (!I.hasNext() && remaining > 0) {
                    I.add(added);
                    remaining--;
                    break;
                }
            }
        }
    }
}
