package org.cymelix.core.matching;

import java.util.List;

import org.cymelix.core.data.EntryKey;
import org.cymelix.util.TMXProp;

/**
 * A fuzzy match: a memory entry similar to the searched text, with its three scores.
 */
public class NearString {
    /** Where a match comes from. */
    public enum MATCH_SOURCE {
        /** the project's own translations */
        MEMORY,
        /** a translation memory file */
        TM
    }

    /** Which score orders the matches. */
    public enum SORT_KEY {
        SCORE, SCORE_NO_STEM, ADJUSTED_SCORE
    }

    public final EntryKey key;
    public final String source;
    public final String translation;
    public final MATCH_SOURCE comesFrom;
    public final boolean fuzzy;

    /** similarity over stemmed words */
    public final int score;
    /** similarity over words as written */
    public final int scoreNoStem;
    /** similarity over characters */
    public final int adjustedScore;

    public byte[] similarityData;

    /** name of the memory holding the match, "" for the project; names joined by merge */
    public final String proj;
    public final String creator;
    public final long creationDate;
    public final String changer;
    public final long changedDate;
    public final String revisor;
    public final String note;
    public final List<TMXProp> props;

    public NearString(EntryKey key, String source, String translation, MATCH_SOURCE comesFrom, boolean fuzzy,
            int nearScore, int nearScoreNoStem, int adjustedScore, byte[] nearData, String projName,
            String creator, long creationDate, String changer, long changedDate, String revisor, String note,
            List<TMXProp> props) {
        this.key = key;
        this.source = source;
        this.translation = translation;
        this.comesFrom = comesFrom;
        this.fuzzy = fuzzy;
        this.score = nearScore;
        this.scoreNoStem = nearScoreNoStem;
        this.adjustedScore = adjustedScore;
        this.similarityData = nearData;
        this.proj = projName == null ? "" : projName;
        this.creator = creator == null ? "" : creator;
        this.creationDate = creationDate;
        this.changer = changer;
        this.changedDate = changedDate;
        this.revisor = revisor;
        this.note = note;
        this.props = props;
    }

    /**
     * Joins two matches of the same source and translation: the higher of each score, the memory
     * names of both; the other fields come from ns.
     */
    public static NearString merge(NearString ns, NearString other) {
        String proj = ns.proj;
        if (proj.isEmpty()) {
            proj = other.proj;
        } else if (!other.proj.isEmpty() && !proj.equals(other.proj)) {
            proj = proj + ", " + other.proj;
        }
        return new NearString(ns.key, ns.source, ns.translation, ns.comesFrom, ns.fuzzy,
                Math.max(ns.score, other.score), Math.max(ns.scoreNoStem, other.scoreNoStem),
                Math.max(ns.adjustedScore, other.adjustedScore), ns.similarityData, proj, ns.creator,
                ns.creationDate, ns.changer, ns.changedDate, ns.revisor, ns.note, ns.props);
    }

    /**
     * One number ordering the matches: the score of the given kind first, then the other two
     * (stem score before no-stem score before adjusted score).
     */
    public int composedScoreForSorting(SORT_KEY key) {
        switch (key) {
        case SCORE_NO_STEM:
            return scoreNoStem * 1_000_000 + score * 1000 + adjustedScore;
        case ADJUSTED_SCORE:
            return adjustedScore * 1_000_000 + score * 1000 + scoreNoStem;
        case SCORE:
        default:
            return score * 1_000_000 + scoreNoStem * 1000 + adjustedScore;
        }
    }
}
