package org.cymelix.core.search;

import java.util.List;

import org.cymelix.core.data.PrepareTMXEntry;
import org.cymelix.core.data.TMXEntry;

/**
 * A result found in a translation that belongs to no project entry: an orphan, or an entry of a
 * memory in another target language. fileName names where it comes from.
 */
public class InternalSearchResultEntry extends ExternalSearchResultEntry {

    public InternalSearchResultEntry(String fileName, TMXEntry entry, List<SearchMatch> src,
            List<SearchMatch> tra, List<SearchMatch> note) {
        super(fileName, copy(entry), src, tra, note);
    }

    private static PrepareTMXEntry copy(TMXEntry entry) {
        PrepareTMXEntry e = new PrepareTMXEntry();
        e.source = entry.source;
        e.translation = entry.translation;
        e.note = entry.note;
        e.creator = entry.creator;
        e.revisor = entry.revisor;
        e.creationDate = entry.creationDate;
        e.otherProperties = entry.otherProperties;
        return e;
    }

    @Override
    public String getPreamble() {
        return getFileName() + getMoreString();
    }
}
