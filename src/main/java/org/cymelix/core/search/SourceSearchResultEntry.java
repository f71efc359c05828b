/*
 * Represents one source document entry as a search result. Its text, comment, file and number come
 * from the SourceTextEntry, and its translation comes from the one the source file itself holds,
 * not the project memory. Author and date prefer the change data over the creation data.
 */
package org.cymelix.core.search;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.util.TMXProp;

/**
 * A result found in a source document: its text, comment and the translation the file holds.
 */
public class SourceSearchResultEntry extends FullSearchResultEntry {

    private final SourceTextEntry m_sourceEntry;

    public SourceSearchResultEntry(SourceTextEntry sourceEntry, List<SearchMatch> src, List<SearchMatch> tra,
            List<SearchMatch> note) {
        super(src, tra, note);
        m_sourceEntry = sourceEntry;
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
        // A missing file translation is shown as "".
        return m_sourceEntry.getSourceTranslation() == null ? "" : m_sourceEntry.getSourceTranslation();
    }

    @Override
    public String getNote() {
        // The comment is returned as is, so it may be null.
        return m_sourceEntry.getComment();
    }

    @Override
    public String getFileName() {
        return m_sourceEntry.getKey().file;
    }

    @Override
    public String getAuthor() {
        SourceTextEntry.SourceTranslationEntry info = m_sourceEntry.getSourceTranslationInfo();
        // The last changer wins over the creator. With both null the author is "".
        String author = info.changer != null ? info.changer : info.creator;
        return author == null ? "" : author;
    }

    @Override
    public String getRevisor() {
        // The changer is returned even when null, with no fallback to the creator.
        return m_sourceEntry.getSourceTranslationInfo().changer;
    }

    @Override
    public Date getDate() {
        SourceTextEntry.SourceTranslationEntry info = m_sourceEntry.getSourceTranslationInfo();
        // A changeDate of 0 means no change was recorded, so creationDate is used instead.
        // Example: changeDate 0, creationDate 5000 gives Date(5000).
        return new Date(info.changeDate != 0 ? info.changeDate : info.creationDate);
    }

    @Override
    public List<TMXProp> getProperties() {
        // Source entries carry no memory properties.
        return Collections.emptyList();
    }
}
