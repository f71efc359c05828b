/*
 * Finds the single best fuzzy match. The one result field is both the answer and the bar:
 * lastKeptResult returns it, so the first candidate only has to clear the threshold in
 * FindMatchesKeep.evalEntry, and every later one must not score below it. search clears the field,
 * runs doSearch, optionally builds similarity data for the winner and returns it, or null when
 * nothing was kept.
 */
package org.cymelix.core.matching;

import org.cymelix.core.data.IProject;
import org.cymelix.core.events.IStopped;
import org.cymelix.core.matching.external.IExternalMemory;
import org.cymelix.tokenizer.ITokenizer;
import org.cymelix.util.Preferences;

public class FindMatchesSingleton extends FindMatchesKeep {
    private NearString result = null;

    public FindMatchesSingleton(ITokenizer sourceTokenizer, IExternalMemory[] externalMemories, String memoryPath,
            boolean allowSeparateSegmentMatch, boolean searchExactlyTheSame) {
        super(sourceTokenizer, externalMemories, memoryPath,
                allowSeparateSegmentMatch, searchExactlyTheSame);
    }

    public FindMatchesSingleton(ITokenizer sourceTokenizer, IExternalMemory[] externalMemories,
            boolean allowSeparateSegmentMatch, boolean searchExactlyTheSame) {
        super(sourceTokenizer, externalMemories, allowSeparateSegmentMatch,
                searchExactlyTheSame);
    }

    @Override
    public final int maxCount() {
        return 1;
    }

    @Override
    protected NearString lastKeptResult() {
        return result;
    }

    /**
     * Find nearest result.
     * @param project
     * @param searchText
     * @param requiresTranslation
     * @param fillSimilarityData
     * @param stop
     * @return null when no match.
     * @throws StoppedException
     */
    public NearString search(IProject project,
                                 String searchText,
                                 boolean requiresTranslation,
                                 boolean fillSimilarityData,
                                 IStopped stop) throws FindMatches.StoppedException {
        // Clearing first keeps a previous search's match from acting as the bar or the answer.
        result = null;
        doSearch(project, searchText, requiresTranslation, fillSimilarityData, stop);
        if (fillSimilarityData)
            buildSimilarityData(result);
        return result;
    }

    @Override
    protected void doInsertion(NearString added) {
        // Merge applies when the preference is on (default true) and source and translation are
        // equal, with two null translations counting as equal. A plain replacement needs a
        // strictly higher composed score, so on a tie the earlier match stays: a kept 88 and a new
        // 88 with another translation leaves the kept one.
        if (result == null)
            result = added;
        else if (result != null && Preferences.isPreferenceDefault("ext_tmx_do_merge", true) &&
                added.source.equals(result.source) &&
                ((added.translation == null && result.translation == null)
                || (added.translation != null && added.translation
                .equals(result.translation))))
            result = NearString.merge(result, added);
        else if (result.composedScoreForSorting(sortKey) < added
                .composedScoreForSorting(sortKey))
            result = added;
    }
    
    
}
