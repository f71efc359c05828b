/*
 * Represents one entry of a translation memory file as a search result. The file name and the
 * memory entry are held unchanged; the getters read the entry's fields, turning a null
 * translation, note or creator into "". The entry number is -1, because the entry is tied to no
 * project entry.
 */
package org.cymelix.core.search;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.cymelix.core.data.PrepareTMXEntry;
import org.cymelix.util.OStrings;
import org.cymelix.util.TMXProp;

/**
 * A result found in a memory of the project's tm/ folder.
 */
public class ExternalSearchResultEntry extends FullSearchResultEntry {

    private final String m_fileName;
    private final PrepareTMXEntry m_entry;

    public ExternalSearchResultEntry(String fileName, PrepareTMXEntry entry, List<SearchMatch> src,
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
        // Only the last part of the path is shown, after the localized memory-result label and the
        // duplicate count.
        return OStrings.getString("SW_TM_RESULT") + ": " + new File(m_fileName).getName() + getMoreString();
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
        // Unlike author, a null revisor is passed on as null.
        return m_entry.revisor;
    }

    @Override
    public Date getDate() {
        // creationDate is read as milliseconds since the epoch, so 0 gives the epoch itself.
        return new Date(m_entry.creationDate);
    }

    @Override
    public List<TMXProp> getProperties() {
        // A null property list becomes an empty list, so callers can iterate without checking.
        return m_entry.otherProperties == null ? Collections.emptyList() : m_entry.otherProperties;
    }
}
