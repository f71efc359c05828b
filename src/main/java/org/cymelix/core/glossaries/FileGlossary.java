package org.cymelix.core.glossaries;

import java.io.File;
import java.util.List;

import org.cymelix.util.Language;

/**
 * Glossary loaded from a local file and kept in memory.
 */
public class FileGlossary implements IGlossary {
    /** glossary file */
    private File origin;

    /**
     * Null when built with the origin-only constructor; hasContents() treats null and empty alike.
     */
    protected List<GlossaryEntryStore> entries;

    public String getShortName() {
        return origin.getName();
    }

    public String getLongName() {
        return origin.getPath();
    }

    public String getEngineName() {
        return "local file";
    }

    protected FileGlossary(File origin) {
        this.origin = origin;
    }

    protected FileGlossary(File origin, List<GlossaryEntryStore> entries) {
        this.origin = origin;
        this.entries = entries;
    }

    protected File getOriginFile() {
        return origin;
    }

    public boolean hasContents() {
        return entries != null && entries.size() > 0;
    }

    public boolean isExternal() {
        return false;
    }

    /**
     * Returns the stored list itself, ignoring languages and text; it may be null.
     */
    public List<GlossaryEntryStore> search(Language sLang, Language tLang, String srcText) {
        // file based glossary data are in memory and needs no extra
        // searching
        return entries;
    }
}
