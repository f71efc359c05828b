package org.cymelix.core.glossaries;

import java.util.List;

import org.cymelix.util.Language;

/**
 * A source of glossary entries.
 */
public interface IGlossary {
    String getShortName();

    String getLongName();

    String getEngineName();

    boolean hasContents();

    boolean isExternal();

    List<GlossaryEntryStore> search(Language sLang, Language tLang, String srcText);
}
