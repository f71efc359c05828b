package org.cymelix.core.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends SearchMatch object to keep track of the replacement string. To
 * simplify the replacement of the string.
 */
public class ReplaceMatch extends SearchMatch {

    private String replacement;

    public ReplaceMatch(int start, int end, String replacement) {
        super(start, end);
        this.replacement = replacement;
    }

    public final String getReplacement() {
        return replacement;
    }

    /**
     * Joins this match with other into one span covering both, with replacements concatenated in
     * that order; a plain SearchMatch contributes defaultReplacement. With mustKeep a new match is
     * returned and this is unchanged; otherwise this is modified and returned.
     */
    public ReplaceMatch merge(final SearchMatch other, boolean mustKeep,
            String defaultReplacement) {
        String rightPart;
        try {
            rightPart = ((ReplaceMatch) other).replacement;
        } catch (ClassCastException cce) {
            rightPart = defaultReplacement;
        }

        if (mustKeep)
            return new ReplaceMatch(Math.min(this.start, other.start), Math
                    .max(this.end, other.end), this.replacement + rightPart);

        this.start = Math.min(this.start, other.start);
        this.end = Math.max(this.end, other.end);
        this.replacement += rightPart;
        return this;
    }

    /**
     * Extends the match to the left and to the right to englobe the complete
     * word.
     *
     * @return a new replace match englobing the original word
     */
    public SearchMatch englobeWord(String source) {
        int newStart = start;
        int newEnd = end;
        // Only letters widen the match; digits and punctuation stop it. In "unhappy", a match 2..6
        // ("happ") becomes 0..7.
        while (newStart > 0 && Character.isLetter(source.charAt(newStart - 1)))
            newStart--;
        while (newEnd < source.length()
                && Character.isLetter(source.charAt(newEnd)))
            newEnd++;

        return new ReplaceMatch(newStart, newEnd, replacement);
    }

    /**
     * Applies the list of matches to the string
     *  @param ori the string
     * @param matches the list of matches
     * @param defaultReplacement the default string, if no replacement string is
     *            available in the matches
     */
    public static String buildReplacedString(String ori,
            List<SearchMatch> matches, String defaultReplacement) {
        // Matches must be in ascending, non-overlapping order, since shift carries the length
        // change of earlier replacements. In "a cat sat", replacing 2..5 with "dog!" moves later
        // matches by +1.
        int shift = 0;
        for (SearchMatch m0 : matches) {
            String repl;
            try {
                repl = ((ReplaceMatch) m0).replacement;
            } catch (Exception e) {
                repl = defaultReplacement;
            }
            ori = ori.substring(0, m0.start + shift) + repl
                    + ori.substring(m0.end + shift);
            shift += repl.length() - (m0.end - m0.start);
        }
        return ori;
    }

    /**
     * Builds the list of replaced match in the String
     * @param ori the string
     * @param matches the intial list of matches
     * @param defaultReplacement the default replacement String, if no replacement is contained in the ReplaceMatch
     * @return the new list of matches
     */
    public static List<SearchMatch> buildReplacedMatches(String ori,
            List<SearchMatch> matches, String defaultReplacement) {

        int shift = 0;
        List<SearchMatch> newList = new ArrayList<>(matches.size());

        for (SearchMatch m0 : matches) {
            String repl;
            try {
                repl = ((ReplaceMatch) m0).replacement;
            } catch (Exception e) {
                repl = defaultReplacement;
            }

            // Each new match covers the inserted text in the result; 2..5 replaced by "dog!" gives
            // 2..6.
            int shift2 = repl.length() - (m0.end - m0.start);
            newList.add(new SearchMatch(m0.start + shift, m0.end + shift
                    + shift2));
            shift += shift2;
        }
        return newList;
    }
}
