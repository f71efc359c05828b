/*
 * Stores the source, target and note match lists for one search hit and returns them unchanged
 * through the three getters, so subclasses only describe the entry that matched.
 */
package org.cymelix.core.search;

import java.util.List;

public abstract class FullSearchResultEntry extends SearchResultEntry {
    
    private List<SearchMatch> m_srcMatch;
    private List<SearchMatch> m_targetMatch;
    private List<SearchMatch> m_noteMatch;

    @Override
    public List<SearchMatch> getSrcMatch() {
        return m_srcMatch;
    }
    @Override
    public List<SearchMatch> getTargetMatch() {
        return m_targetMatch;
    }
    @Override
    public List<SearchMatch> getNoteMatch() {
        return m_noteMatch;
    }

    /**
     * Any list may be null; for example, an OR search leaves the lists of fields that did not
     * match as null.
     */
    protected FullSearchResultEntry(List<SearchMatch> srcMatch, List<SearchMatch> tarMatch, List<SearchMatch> noteMatch) {
        m_srcMatch = srcMatch;
        m_targetMatch = tarMatch;
        m_noteMatch = noteMatch;
    }
}
