package org.cymelix.core.data;

import java.util.List;
import java.util.Map;

import org.cymelix.core.matching.external.IExternalMemory;
import org.cymelix.tokenizer.ITokenizer;
import org.cymelix.util.Language;

/**
 * An open project: its entries, translations and memories.
 */
public interface IProject {
    /** Hears each default translation with its source text. */
    interface DefaultTranslationsIterator {
        void iterate(String source, TMXEntry trans);
    }

    /** Hears each alternative translation with its entry. */
    interface MultipleTranslationsIterator {
        void iterate(EntryKey key, TMXEntry trans);
    }

    List<SourceTextEntry> getAllEntries();

    /** The translation of the entry, never null: its translation field is null when untranslated. */
    TMXEntry getTranslationInfo(SourceTextEntry ste);

    /** Sets (or, with a null translation, removes) the default or alternative translation. */
    void setTranslation(SourceTextEntry ste, PrepareTMXEntry trans, boolean defaultTranslation);

    void iterateByDefaultTranslations(DefaultTranslationsIterator it);

    void iterateByMultipleTranslations(MultipleTranslationsIterator it);

    boolean isOrphaned(String source);

    boolean isOrphaned(EntryKey entry);

    Map<String, IExternalMemory> getTransMemories();

    Map<Language, ProjectTMX> getOtherTargetLanguageTMs();

    ProjectProperties getProjectProperties();

    ITokenizer getSourceTokenizer();

    void save() throws Exception;

    void compile() throws Exception;
}
