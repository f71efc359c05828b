/*
 * Presents a project segment and its current translation as a search result;
 * FullProjectSearcher.testOngoing builds it once the texts match. The source text and file come
 * from the source entry. The translation, note, author, revisor and date come from the TMX entry,
 * and a null translation, note or creator is shown as an empty string.
 */
package org.cymelix.core.search;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.data.TMXEntry;
import org.cymelix.util.TMXProp;

public class OngoingSearchResultEntry extends FullSearchResultEntry {

    private SourceTextEntry m_sourceEntry;
    private TMXEntry m_tmxEntry;

    public OngoingSearchResultEntry(SourceTextEntry sourceEntry, TMXEntry traEntry, List<SearchMatch> src,
            List<SearchMatch> tra, List<SearchMatch> note) {
        super(src, tra, note);
        m_tmxEntry = traEntry;
        m_sourceEntry = sourceEntry;
    }

    @Override
    public int getEntryNum() {
        // The segment number also forms the start of the preamble.
        return m_sourceEntry.entryNum();
    }

    @Override
    public String getPreamble() {
        // Starting with an empty string makes the number join the result as text.
        return "" + getEntryNum() + getMoreString();
    }

    @Override
    public String getSrcText() {
        return m_sourceEntry.getSrcText();
    }

    @Override
    public String getTranslation() {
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
    public String getRevisor() {
        // Unlike getAuthor, this returns a null revisor as is.
        return m_tmxEntry.revisor;
    }

    @Override
    public Date getDate() {
        // creationDate is read as milliseconds since the epoch, which is what java.util.Date
        // expects.
        return new Date(m_tmxEntry.creationDate);
    }

    // Case not supported
    @Override
    public List<TMXProp> getProperties() {
        return Collections.emptyList();
    }
}
