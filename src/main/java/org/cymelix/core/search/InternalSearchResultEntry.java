package org.cymelix.core.search;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.cymelix.core.data.TMXEntry;
import org.cymelix.util.TMXProp;

/**
 * A result found in a translation that belongs to no project entry: an orphan, or an entry of a
 * memory in another target language. fileName names where it comes from.
 */
public class InternalSearchResultEntry extends FullSearchResultEntry {

    private final String m_fileName;
    private final TMXEntry m_entry;

    public InternalSearchResultEntry(String fileName, TMXEntry entry, List<SearchMatch> src,
            List<SearchMatch> tra, List<SearchMatch> note) {
        super(src, tra, note);
        m_fileName = fileName;
        m_entry = entry;
    }

    @Override
    public int getEntryNum() {
        // not a project entry
        return -1;
    }

    @Override
    public String getPreamble() {
        return m_fileName + getMoreString();
    }

    @Override
    public String getSrcText() {
        return m_entry.source;
    }

    @Override
    public String getTranslation() {
        return m_entry.translation == null ? "" : m_entry.translation;
    }

    @Override
    public String getNote() {
        return m_entry.note == null ? "" : m_entry.note;
    }

    @Override
    public String getFileName() {
        return m_fileName;
    }

    @Override
    public String getAuthor() {
        return m_entry.creator == null ? "" : m_entry.creator;
    }

    @Override
    public String getRevisor() {
        return m_entry.revisor;
    }

    @Override
    public Date getDate() {
        return new Date(m_entry.creationDate);
    }

    @Override
    public List<TMXProp> getProperties() {
        return m_entry.otherProperties == null ? Collections.emptyList() : m_entry.otherProperties;
    }
}
