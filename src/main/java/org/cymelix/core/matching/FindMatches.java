package org.cymelix.core.matching;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cymelix.core.data.EntryKey;
import org.cymelix.core.data.ExternalTMX;
import org.cymelix.core.data.IProject;
import org.cymelix.core.data.PrepareTMXEntry;
import org.cymelix.core.events.IStopped;
import org.cymelix.core.matching.external.IExternalMemory;
import org.cymelix.tokenizer.ITokenizer;
import org.cymelix.util.Log;
import org.cymelix.util.Preferences;
import org.cymelix.util.TMXProp;
import org.cymelix.util.Token;

/**
 * Fuzzy match search: compares a text with the project's translations, its tm/ memories, the
 * given external memories and the TMX files under an optional memory path. Subclasses decide
 * which candidates they keep.
 */
public abstract class FindMatches {

    /** A candidate with nothing kept yet must score at least this. */
    public static final int FUZZY_MATCH_THRESHOLD = 30;

    /** Thrown out of a search when its IStopped says so. */
    public static class StoppedException extends RuntimeException {
    }

    protected NearString.SORT_KEY sortKey = NearString.SORT_KEY
            .valueOf(Preferences.getPreferenceDefault("ext_tmx_sort_key", NearString.SORT_KEY.SCORE.name()));

    private final ITokenizer tok;
    private final IExternalMemory[] externalMemories;
    private final String memoryPath;
    /** Loaded on the first search that needs them. */
    private List<ExternalTMX> pathMemories;
    /** When false, the project's own default translation of the searched text is skipped. */
    private final boolean searchExactlyTheSame;

    private final ISimilarityCalculator distance = new LevenshteinDistance();
    private Token[] strTokensStem;
    private Token[] strTokensNoStem;
    private Token[] strTokensChars;

    public FindMatches(ITokenizer sourceTokenizer, IExternalMemory[] externalMemories, String memoryPath,
            boolean allowSeparateSegmentMatch, boolean searchExactlyTheSame) {
        // allowSeparateSegmentMatch asks for matches of single sentences; texts are not split
        // into sentences here, so it changes nothing.
        this.tok = sourceTokenizer;
        this.externalMemories = externalMemories;
        this.memoryPath = memoryPath;
        this.searchExactlyTheSame = searchExactlyTheSame;
    }

    public FindMatches(ITokenizer sourceTokenizer, IExternalMemory[] externalMemories,
            boolean allowSeparateSegmentMatch, boolean searchExactlyTheSame) {
        this(sourceTokenizer, externalMemories, null, allowSeparateSegmentMatch, searchExactlyTheSame);
    }

    /** Maximum count of kept matches. */
    public abstract int maxCount();

    /** Offers one candidate; the scores are computed through the calcSimilarity methods. */
    protected abstract void evalEntry(EntryKey key, String source, String translation, String realSource,
            int totalPenalty, boolean fuzzy, NearString.MATCH_SOURCE comesFrom, String tmxName, String creator,
            long creationDate, String changer, long changedDate, String revisor, String note,
            List<TMXProp> props);

    protected void doSearch(IProject project, String searchText, boolean requiresTranslation,
            boolean fillSimilarityData, IStopped stop) throws StoppedException {
        strTokensStem = tok.tokenizeWords(searchText, ITokenizer.StemmingMode.MATCHING);
        strTokensNoStem = tok.tokenizeWords(searchText, ITokenizer.StemmingMode.NONE);
        strTokensChars = charTokens(searchText);

        project.iterateByDefaultTranslations((source, trans) -> {
            checkStopped(stop);
            if (!searchExactlyTheSame && source.equals(searchText)) {
                return;
            }
            if (requiresTranslation && trans.translation == null) {
                return;
            }
            evalEntry(null, source, trans.translation, source, 0, false, NearString.MATCH_SOURCE.MEMORY, "",
                    trans.creator, trans.creationDate, trans.changer, trans.changeDate, trans.revisor,
                    trans.note, trans.otherProperties);
        });
        project.iterateByMultipleTranslations((key, trans) -> {
            checkStopped(stop);
            if (requiresTranslation && trans.translation == null) {
                return;
            }
            evalEntry(key, trans.source, trans.translation, trans.source, 0, false,
                    NearString.MATCH_SOURCE.MEMORY, "", trans.creator, trans.creationDate, trans.changer,
                    trans.changeDate, trans.revisor, trans.note, trans.otherProperties);
        });

        List<IExternalMemory> memories = new ArrayList<>(project.getTransMemories().values());
        for (IExternalMemory mem : externalMemories) {
            memories.add(mem);
        }
        memories.addAll(loadPathMemories(project));
        for (IExternalMemory mem : memories) {
            for (PrepareTMXEntry en : mem.getEntries()) {
                checkStopped(stop);
                if (requiresTranslation && en.translation == null) {
                    continue;
                }
                evalEntry(null, en.source, en.translation, en.source, 0, false, NearString.MATCH_SOURCE.TM,
                        mem.getMemoryName(), en.creator, en.creationDate, en.changer, en.changeDate,
                        en.revisor, en.note, en.otherProperties);
            }
        }
    }

    /** The *.tmx files in the memory path (or the file it names), read once. */
    private List<ExternalTMX> loadPathMemories(IProject project) {
        if (pathMemories == null) {
            pathMemories = new ArrayList<>();
            if (memoryPath != null) {
                File dir = new File(memoryPath);
                File[] files = dir.isDirectory() ? dir.listFiles((d, name) -> name.endsWith(".tmx"))
                        : new File[] { dir };
                for (File f : files) {
                    try {
                        pathMemories.add(new ExternalTMX(project.getProjectProperties(), f, false, false));
                    } catch (Exception e) {
                        Log.logErrorRB(e, "TF_TM_LOAD_ERROR", f.getPath());
                    }
                }
            }
        }
        return pathMemories;
    }

    private static void checkStopped(IStopped stop) {
        if (stop.isStopped()) {
            throw new StoppedException();
        }
    }

    /** Similarity over stemmed words. */
    protected int calcSimilarityStem(String realSource) {
        return distance.calcSimilarity(strTokensStem,
                tok.tokenizeWords(realSource, ITokenizer.StemmingMode.MATCHING));
    }

    /** Similarity over words as written. */
    protected int calcSimilarityNoStem(String realSource) {
        return distance.calcSimilarity(strTokensNoStem, tok.tokenizeWords(realSource, ITokenizer.StemmingMode.NONE));
    }

    /** Similarity over characters. */
    protected int calcSimilarityAdjusted(String realSource) {
        return distance.calcSimilarity(strTokensChars, charTokens(realSource));
    }

    /** The characters of the text, each as a token: what the adjusted score compares. */
    public static Token[] charTokens(String text) {
        Token[] res = new Token[text.length()];
        for (int i = 0; i < res.length; i++) {
            res[i] = new Token(text.substring(i, i + 1), i);
        }
        return res;
    }

    /**
     * Would compute the per-token similarity data of a match; nothing displays it, so the match is
     * left as it is (near may be null).
     */
    protected void buildSimilarityData(NearString near) {
    }
}
