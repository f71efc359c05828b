package org.cymelix.core.matching.external;

import java.util.Iterator;
import java.util.List;

import org.cymelix.core.data.PrepareTMXEntry;

/**
 * Walks the entries of a memory.
 */
public interface IEntryCursor {
    /** Moves to the next entry; false when there is none. */
    boolean next();

    String getEntrySource();

    String getEntryTranslation();

    /** Cursor over the entries of a TMX memory. */
    class TMXEntriesCursor implements IEntryCursor {
        private final Iterator<PrepareTMXEntry> it;
        private PrepareTMXEntry current;

        public TMXEntriesCursor(List<PrepareTMXEntry> entries) {
            it = entries.iterator();
        }

        public boolean next() {
            current = it.hasNext() ? it.next() : null;
            return current != null;
        }

        public String getEntrySource() {
            return current.source;
        }

        public String getEntryTranslation() {
            return current.translation;
        }
    }
}
