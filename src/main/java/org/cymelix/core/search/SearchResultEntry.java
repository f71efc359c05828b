package org.cymelix.core.search;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.cymelix.util.OStrings;
import org.cymelix.util.StringUtil;
import org.cymelix.util.TMXProp;

/**
 * One result of a search, as shown in the search windows.
 */
public abstract class SearchResultEntry {

    /** How many equal entries were dropped in favour of this one. */
    private int m_moreCount;

    public abstract int getEntryNum();

    public abstract String getPreamble();

    public abstract String getSrcText();

    public abstract String getTranslation();

    public abstract String getNote();

    public abstract String getFileName();

    public abstract String getAuthor();

    public abstract String getRevisor();

    public abstract Date getDate();

    public abstract List<TMXProp> getProperties();

    public abstract List<SearchMatch> getSrcMatch();

    public abstract List<SearchMatch> getTargetMatch();

    public abstract List<SearchMatch> getNoteMatch();

    /** "" when no duplicate was dropped, else e.g. " (2 more)". */
    public String getMoreString() {
        if (m_moreCount == 0)
            return "";
        return " " + StringUtil.format(OStrings.getString("SW_NR_MORE"), m_moreCount);
    }

    /** Called by the searcher when an equal entry is dropped. */
    protected void addMore() {
        m_moreCount++;
    }

    /** Entries are equal when their source and translation texts are. */
    public boolean equals(SearchResultEntry other) {
        return other != null && Objects.equals(getSrcText(), other.getSrcText())
                && Objects.equals(getTranslation(), other.getTranslation());
    }
}
