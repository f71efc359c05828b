/*
 * Describes one segment in a pre-translation search. It holds the source matches, the highlight
 * ranges and the pretranslated result text, which is kept apart from the translation stored in the
 * TMX entry. The highlights and result can be set after construction, replaced together with
 * setAllHighlights, or carried into a copy that gets new match lists. Unlike the full results, it
 * reports no target or note matches.
 */
package org.cymelix.core.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.data.TMXEntry;
import org.cymelix.util.TMXProp;

public class PreTranslateSearchResultEntry extends SearchResultEntry {

    private SourceTextEntry m_sourceEntry;
    private TMXEntry m_tmxEntry;
    private List<SearchMatch> m_highlights;
    private List<SearchMatch> m_srcMatch;
    private String m_result;

    public PreTranslateSearchResultEntry(SourceTextEntry sourceEntry, TMXEntry traEntry, List<SearchMatch> src) {
        m_srcMatch = src;
        m_tmxEntry = traEntry;
        m_sourceEntry = sourceEntry;
    }

    public PreTranslateSearchResultEntry(SourceTextEntry sourceEntry, TMXEntry traEntry, List<SearchMatch> src,
                                         List<SearchMatch> highlights, String pretranslatedText) {
        // Passes the shared fields to the three-argument constructor, which leaves the highlights
        // and result null until they are set here.
        this(sourceEntry, traEntry, src);
        m_highlights = highlights;
        m_result = pretranslatedText;
    }

    /** Creates a copy of the object except for new source matches and highlights. */
    public PreTranslateSearchResultEntry(PreTranslateSearchResultEntry copy, List<SearchMatch> newSourceHighlights, List<SearchMatch> newHighlights) {
        // The copy shares the source entry, the TMX entry and the result string with the original;
        // only the two match lists are new.
        this(copy.m_sourceEntry, copy.m_tmxEntry, newSourceHighlights, newHighlights, copy.m_result);
    }

    public List<SearchMatch> getHighlights() {
        return m_highlights;
    }

    public String getTranslationResult() {
        return m_result;
    }

    void setHighlights(List<SearchMatch> highlights) {
        m_highlights = highlights;
    }

    /**
     * Creates the list on first use, because the three-argument constructor leaves it null. Each
     * call then appends the range from start to end as a new SearchMatch.
     */
    void addHighlight(int start, int end, boolean error) {
        if (m_highlights == null) {
            m_highlights = new ArrayList<SearchMatch>();
        }
        m_highlights.add(new SearchMatch(start, end));
    }

    void setTranslationResult(String tra) {
        m_result = tra;
    }

    /**
     * Mind the order: the first argument becomes the source matches and the second becomes the
     * highlights.
     */
    public void setAllHighlights(List<SearchMatch> src, List<SearchMatch> tra) {
        m_highlights = tra;
        m_srcMatch = src;
    }

    @Override
    public int getEntryNum() {
        return m_sourceEntry.entryNum();
    }
    @Override
    public String getPreamble() {
        return "" + getEntryNum() + getMoreString();
    }
    @Override
    public String getSrcText() {
        return m_sourceEntry.getSrcText();
    }
    @Override
    public String getTranslation() {
        // Returns the stored translation; the pretranslated text is available only from
        // getTranslationResult.
        return m_tmxEntry.translation == null ? "" : m_tmxEntry.translation;
    }
    @Override
    public String getNote() {
        return m_tmxEntry.note == null ? "" : m_tmxEntry.note;
    }
    @Override
    public String getFileName() {
        return m_sourceEntry.getKey().file;
    }
    @Override
    public String getAuthor() {
        return m_tmxEntry.creator == null ? "" : m_tmxEntry.creator;
    }
    @Override
    public Date getDate() {
        return new Date(m_tmxEntry.creationDate);
    }

    // Case not supported
    @Override
    public List<TMXProp> getProperties() {
        return Collections.emptyList();
    }
    @Override
    public String getRevisor() {
        return m_tmxEntry.revisor;
    }

    @Override
    public List<SearchMatch> getSrcMatch() {
        return m_srcMatch;
    }
    @Override
    public List<SearchMatch> getTargetMatch() {
        // Always null here; the target-side ranges are kept in m_highlights instead.
        return null;
    }
    @Override
    public List<SearchMatch> getNoteMatch() {
        return null;
    }
}
