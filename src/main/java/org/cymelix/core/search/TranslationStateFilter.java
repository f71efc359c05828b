package org.cymelix.core.search;

import org.cymelix.core.data.PrepareTMXEntry;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.data.TMXEntry;
import org.cymelix.core.glossaries.GlossaryEntryStore;

/**
 * Which entries a search keeps by their translation state. A null translation means
 * untranslated.
 */
public enum TranslationStateFilter {
    TRANSLATED_ONLY, UNTRANSLATED_ONLY, TRANSLATED_AND_UNTRANSLATED;

    public boolean isValidEntry(TMXEntry entry) {
        return accepts(entry.translation != null);
    }

    public boolean isValidEntry(PrepareTMXEntry entry) {
        return accepts(entry.translation != null);
    }

    /** A source document entry is translated when the file holds a translation. */
    public boolean isValidEntry(SourceTextEntry entry) {
        return accepts(entry.getSourceTranslation() != null);
    }

    public boolean isValidEntry(GlossaryEntryStore entry) {
        return accepts(entry.getLocText() != null && !entry.getLocText().isEmpty());
    }

    private boolean accepts(boolean translated) {
        switch (this) {
        case TRANSLATED_ONLY:
            return translated;
        case UNTRANSLATED_ONLY:
            return !translated;
        default:
            return true;
        }
    }
}
