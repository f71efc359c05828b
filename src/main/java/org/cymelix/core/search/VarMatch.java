package org.cymelix.core.search;

/**
 * A match that keeps the groups of its expression, for the back references of AND THEN searches.
 */
public class VarMatch extends SearchMatch {
    /** groups[0] is the whole match, groups[n] the n-th group (null when it took no part). */
    public final String[] groups;

    public VarMatch(int start, int end, String[] groups) {
        super(start, end);
        this.groups = groups;
    }
}
