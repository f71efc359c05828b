package org.cymelix.core.search;

/**
 * A found part of a text: start inclusive, end exclusive.
 */
public class SearchMatch {
    protected int start, end;

    public SearchMatch(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Widens the match over the letters on both sides, so that it covers whole words.
     */
    public SearchMatch englobeWord(String text) {
        int newStart = start;
        int newEnd = end;
        while (newStart > 0 && Character.isLetter(text.charAt(newStart - 1)))
            newStart--;
        while (newEnd < text.length() && Character.isLetter(text.charAt(newEnd)))
            newEnd++;
        return new SearchMatch(newStart, newEnd);
    }
}
