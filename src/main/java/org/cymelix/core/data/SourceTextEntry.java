package org.cymelix.core.data;

/**
 * One segment of a source file.
 */
public class SourceTextEntry {
    /** Who made the translation a source file already holds, and when. */
    public static class SourceTranslationEntry {
        public String creator;
        public String changer;
        public long creationDate;
        public long changeDate;
    }

    private final EntryKey key;
    private final int entryNum;
    private final String src;
    private final String comment;
    private final String sourceTranslation;
    private final SourceTranslationEntry sourceTranslationInfo;

    public SourceTextEntry(EntryKey key, int entryNum, String src, String comment, String sourceTranslation,
            SourceTranslationEntry sourceTranslationInfo) {
        this.key = key;
        this.entryNum = entryNum;
        this.src = src;
        this.comment = comment == null ? "" : comment;
        this.sourceTranslation = sourceTranslation;
        this.sourceTranslationInfo = sourceTranslationInfo == null ? new SourceTranslationEntry()
                : sourceTranslationInfo;
    }

    /** The entry number, from 1. */
    public int entryNum() {
        return entryNum;
    }

    public EntryKey getKey() {
        return key;
    }

    public String getSrcText() {
        return src;
    }

    public String getComment() {
        return comment;
    }

    /** The translation the source file holds, or null. */
    public String getSourceTranslation() {
        return sourceTranslation;
    }

    public SourceTranslationEntry getSourceTranslationInfo() {
        return sourceTranslationInfo;
    }
}
