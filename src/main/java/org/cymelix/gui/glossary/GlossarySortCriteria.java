package org.cymelix.gui.glossary;

import org.cymelix.util.OStrings;

/**
 * Sort criteria of the glossary entries, each stored as one letter in the preference
 * glossary_pane_sort_order.
 */
public enum GlossarySortCriteria {
    ALPHABETICAL('A'), COMMENT_FIRST('C'), PRIORITY('P'), LENGTH('L');

    public final char letter;

    GlossarySortCriteria(char letter) {
        this.letter = letter;
    }

    /** The criterion of the given letter, in either case. */
    public static GlossarySortCriteria forChar(char c) {
        for (GlossarySortCriteria crit : values()) {
            if (crit.letter == Character.toUpperCase(c)) {
                return crit;
            }
        }
        throw new IllegalArgumentException("Unknown glossary sort criterion: " + c);
    }

    /** A criterion with its direction, as shown in the sort lists of the glossary options. */
    public static class WithDirection {
        public GlossarySortCriteria crit;
        public boolean desc;

        public WithDirection(GlossarySortCriteria crit, boolean desc) {
            this.crit = crit;
            this.desc = desc;
        }

        /** The criterion's letter, lower case when descending. */
        public String shortName() {
            return desc ? String.valueOf(Character.toLowerCase(crit.letter)) : String.valueOf(crit.letter);
        }

        @Override
        public String toString() {
            return OStrings.getString("GLOSSARY_SORT_" + crit.name()) + (desc ? " \u2193" : " \u2191");
        }
    }
}
