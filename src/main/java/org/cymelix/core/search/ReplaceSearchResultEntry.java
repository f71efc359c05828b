/*
 * Search result for a replace search, built from a source entry and its translation record. The
 * text, note, author, revisor and date are read from those two objects, empty strings stand in for
 * a null translation, note or author, and only target matches are stored, so the source and note
 * match getters return null.
 */
package org.cymelix.core.search;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.data.TMXEntry;
import org.cymelix.util.TMXProp;

public class ReplaceSearchResultEntry extends SearchResultEntry {

    private List<SearchMatch> m_targetMatch;
	private SourceTextEntry m_sourceEntry;
	private TMXEntry m_tmxEntry;

	public ReplaceSearchResultEntry(SourceTextEntry sourceEntry,
			TMXEntry traEntry, List<SearchMatch> targetMatch) {

		m_targetMatch = targetMatch;
		this.m_tmxEntry = traEntry;
		this.m_sourceEntry = sourceEntry;
	}

    @Override
	public int getEntryNum() {
		return m_sourceEntry.entryNum();
	}

    @Override
	public String getPreamble() {
		// The preamble is the entry number followed by getMoreString.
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
        // The author is the creator of the record, not its last changer.
        return m_tmxEntry.creator == null ? "" : m_tmxEntry.creator;
    }

    @Override
    public Date getDate() {
        // The date is the record's creation date, not its change date.
        return new Date(m_tmxEntry.creationDate);
    }

    /**
     *
     * Not available yet
     *
     */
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
		return null;
	}

    @Override
	public List<SearchMatch> getTargetMatch() {
		return m_targetMatch;
	}

    @Override
    public List<SearchMatch> getNoteMatch() {
        return null;
    }

	@Override
	public boolean equals(SearchResultEntry entry) {
		// Entries are equal only if the base check passes and both records are default
		// translations; an alternative translation or another result type never counts as equal.
		if (!super.equals(entry))
			return false;
		try {
			ReplaceSearchResultEntry rEntry = (ReplaceSearchResultEntry) entry;
			if (!m_tmxEntry.defaultTranslation)
				return false;
			return rEntry.m_tmxEntry.defaultTranslation;
		} catch (ClassCastException cce) {
			return false;
		}
	}

}
