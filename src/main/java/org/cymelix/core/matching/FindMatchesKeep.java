/*
 * Scores each fuzzy candidate reached through evalEntry with three similarities (stemmed,
 * unstemmed, adjusted). It computes them in the order set by sortKey and returns early as soon as
 * one score shows the candidate cannot beat the bar. The bar comes from lastKeptResult, which
 * subclasses supply together with their own storage in doInsertion. Passing here does not
 * guarantee a place, because doInsertion makes its own comparison of composed scores.
 */
package org.cymelix.core.matching;

import java.util.List;

import org.cymelix.core.data.EntryKey;
import org.cymelix.core.matching.external.IExternalMemory;
import org.cymelix.tokenizer.ITokenizer;
import org.cymelix.util.TMXProp;

/**
 * Fuzzy match search which only computes full similarity data for candidates
 * that are not worse than the last kept result.
 */
abstract class FindMatchesKeep extends FindMatches {

    public FindMatchesKeep(ITokenizer sourceTokenizer, IExternalMemory[] externalMemories, String memoryPath,
            boolean allowSeparateSegmentMatch, boolean searchExactlyTheSame) {
        super(sourceTokenizer, externalMemories, memoryPath,
                allowSeparateSegmentMatch, searchExactlyTheSame);
    }

    public FindMatchesKeep(ITokenizer sourceTokenizer, IExternalMemory[] externalMemories,
            boolean allowSeparateSegmentMatch, boolean searchExactlyTheSame) {
        super(sourceTokenizer, externalMemories, allowSeparateSegmentMatch,
                searchExactlyTheSame);
    }

    /**
     * Returns last result, or null while a slot is still free.
     */
    protected abstract NearString lastKeptResult();
    
    /**
     * Do what is needed to add near
     * @param added
     */
    protected abstract void doInsertion(NearString added);

    @Override
    protected void evalEntry(EntryKey key, String source, String translation, String realSource, int totalPenalty,
            boolean fuzzy, NearString.MATCH_SOURCE comesFrom, String tmxName, String creator,
            long creationDate, String changer, long changedDate, String revisor, String note,
            List<TMXProp> props) {
        // These values survive only when sortKey matches no case, and the candidate then goes to
        // doInsertion with -5 for all three scores.
        int similarityStem = -5;
        int similarityNoStem = -5;
        int simAdjusted = -5;
        NearString last = lastKeptResult();
        // While a slot is free, the candidate only has to reach FUZZY_MATCH_THRESHOLD on the sort
        // key. The other two scores are computed only after that check passes. Every score has
        // totalPenalty subtracted, e.g. 90 with a penalty of 15 gives 75.
        if (last == null) {
            // a slot is free
            switch(sortKey) {
                case SCORE:
                    similarityStem = calcSimilarityStem(realSource) - totalPenalty;
                    if (similarityStem < FUZZY_MATCH_THRESHOLD)
                        return;
                    // No threshold applies to the secondary scores, so a kept candidate may have a
                    // no-stem or adjusted score below FUZZY_MATCH_THRESHOLD, or even a negative
                    // one after the penalty.
                    similarityNoStem = calcSimilarityNoStem(realSource) - totalPenalty;
                    simAdjusted = calcSimilarityAdjusted(realSource) - totalPenalty;
                    break;
                case SCORE_NO_STEM:
                    similarityNoStem = calcSimilarityNoStem(realSource) - totalPenalty;
                    if (similarityNoStem < FUZZY_MATCH_THRESHOLD)
                        return;
                    similarityStem = calcSimilarityStem(realSource) - totalPenalty;
                    simAdjusted = calcSimilarityAdjusted(realSource) - totalPenalty;
                    break;
                // The adjusted score is the gate for this key; the other two follow only if it
                // clears the threshold.
                case ADJUSTED_SCORE:
                    simAdjusted = calcSimilarityAdjusted(realSource) - totalPenalty;
                    if (simAdjusted < FUZZY_MATCH_THRESHOLD)
                        return;
                    similarityStem = calcSimilarityStem(realSource) - totalPenalty;
                    similarityNoStem = calcSimilarityNoStem(realSource) - totalPenalty;
                    break;
                default:
                    break;
            }
        } else {
            // a match exists
            switch(sortKey) {
                // Ties on the stemmed score are broken by the unstemmed one; the adjusted score is
                // computed only for the kept record and never compared.
                case SCORE:
                    similarityStem = calcSimilarityStem(realSource) - totalPenalty;
                    if (similarityStem < last.score)
                        return;
                    similarityNoStem = calcSimilarityNoStem(realSource) - totalPenalty;
                    // Example: against a last entry at 85 stemmed and 80 unstemmed, a candidate at
                    // 85 and 78 returns here, while one at 85 and 82 goes on.
                    if (similarityStem == last.score && similarityNoStem < last.scoreNoStem)
                        return;
                    // it's really candidate, than calculate last
                    simAdjusted = calcSimilarityAdjusted(realSource) - totalPenalty;
                    break;
                // Three-level order: unstemmed, then stemmed, then adjusted, each checked only
                // when all earlier ones tie.
                case SCORE_NO_STEM:
                    similarityNoStem = calcSimilarityNoStem(realSource) - totalPenalty;
                    // A strictly lower unstemmed score rejects at once, before the other two are
                    // computed.
                    if (similarityNoStem < last.scoreNoStem)
                        return;
                    similarityStem = calcSimilarityStem(realSource) - totalPenalty;
                    if (similarityNoStem == last.scoreNoStem && similarityStem < last.score)
                        return;
                    simAdjusted = calcSimilarityAdjusted(realSource) - totalPenalty;
                    if (similarityNoStem == last.scoreNoStem && similarityStem == last.score
                            && simAdjusted < last.adjustedScore)
                        return;
                    // it's really candidate, so we use it
                    break;
                // Order here is adjusted, then stemmed, then unstemmed.
                case ADJUSTED_SCORE:
                    simAdjusted = calcSimilarityAdjusted(realSource) - totalPenalty;
                    if (simAdjusted < last.adjustedScore)
                        return;
                    similarityStem = calcSimilarityStem(realSource) - totalPenalty;
                    if (simAdjusted == last.adjustedScore && similarityStem < last.score)
                        return;
                    similarityNoStem = calcSimilarityNoStem(realSource) - totalPenalty;
                    // The unstemmed score matters only when both the adjusted and stemmed scores
                    // equal the last entry's.
                    if (similarityStem == last.score && simAdjusted == last.adjustedScore 
                            && similarityNoStem < last.scoreNoStem)
                        return;
                    break;
                // As above, an unmatched sortKey leaves the -5 defaults and skips every comparison
                // with the last entry.
                default:
                    break;
            }
        }
        // candidate found
        doInsertion(new NearString(key, source, translation, comesFrom, fuzzy, similarityStem, similarityNoStem,
                simAdjusted, null, tmxName, creator, creationDate, changer, changedDate, revisor, note, props));
    }
}
