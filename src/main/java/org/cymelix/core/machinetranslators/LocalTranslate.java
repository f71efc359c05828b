package org.cymelix.core.machinetranslators;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.cymelix.core.Core;
import org.cymelix.core.CoreEvents;
import org.cymelix.core.data.ExternalTMX;
import org.cymelix.core.data.RealProject;
import org.cymelix.core.events.IProjectEventListener;
import org.cymelix.core.matching.ISimilarityCalculator;
import org.cymelix.core.matching.LevenshteinDistance;
import org.cymelix.core.matching.external.IEntryCursor;
import org.cymelix.tokenizer.ITokenizer;
import org.cymelix.util.DirectoryMonitor;
import org.cymelix.util.Language;
import org.cymelix.util.Log;
import org.cymelix.util.Preferences;
import org.cymelix.util.Token;

/**
 * Local translation engine based on TMX files in the project's "mt" directory.
 */
public class LocalTranslate extends BaseTranslate implements IProjectEventListener {
    /**
     * A candidate must score strictly above this, so a score of exactly 80 is rejected.
     */
    public static final int MIN_MATCHING = 80;

    // memories
    private DirectoryMonitor tmMonitor;

    /** Read only memories from the project's mt directory. */
    private Map<String, ExternalTMX> transMemories = new TreeMap<String, ExternalTMX>();

    /** Tokenizer used for comparison */
    private ITokenizer tok;

    public LocalTranslate() {
        // Always registered
        CoreEvents.registerProjectChangeListener(this);

        // A project already open at construction has sent its LOAD event already, so the load is
        // done here instead.
        if (Core.getProject() instanceof RealProject) {
            onProjectChanged(PROJECT_CHANGE_TYPE.LOAD);
        }
    }

    public String getName() {
        return "Local";
    }

    @Override
    protected String getPreferenceName() {
        return "allow_locale_translate";
    }

    /**
     * Receive event when project changed to reload TM files.
     * 
     * @param eventType
     *            project event
     */
    public void onProjectChanged(final PROJECT_CHANGE_TYPE eventType) {
        switch (eventType) {
        case LOAD:
            try {
                // The tokenizer is taken first, so a failed load still leaves one to translate with.
                tok = Core.getProject().getSourceTokenizer();
                loadTM();
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
    }

    /** Loads TMX files from the project's mt directory and watches it for changes. */
    private void loadTM() throws IOException {

        // The root string is joined to "mt" directly, so this relies on it ending with a
        // separator.
        File tmRoot = new File(Core.getProject().getProjectProperties().getProjectRoot() + "mt" + File.separator);
        // The previous project's monitor and memories are dropped. Without an mt directory no
        // monitor is started and the memory map stays empty.
        if (tmMonitor != null)
            tmMonitor.fin();
        transMemories = new TreeMap<String, ExternalTMX>();
        if (!tmRoot.exists()) {
            return;
        }

        // load TMX files
        tmMonitor = new DirectoryMonitor(tmRoot, new DirectoryMonitor.Callback() {
            public void fileChanged(File file) {
                // The suffix check is case-sensitive.
                if (!file.getName().endsWith(".tmx")) {
                    // it's not tmx file
                    return;
                }
                // Changes are made on a copy and then published by one reference swap, so a map
                // that translate() may be iterating is never modified in place.
                Map<String, ExternalTMX> newTransMemories = new TreeMap<String, ExternalTMX>(transMemories);
                if (file.exists()) {
                    try {
                        Log.log("LocalTranslate : Load " + file);
                        ExternalTMX newTMX = new ExternalTMX(Core.getProject().getProjectProperties(), file,
                                Preferences.isPreference("ext_tmx_show_level2"), Preferences
                                        .isPreference("ext_tmx_use_slash"));
                        // Keyed by path, so a reloaded file replaces its earlier memory. The
                        // TreeMap orders memories by path, which fixes the order translate()
                        // visits them.
                        newTransMemories.put(file.getPath(), newTMX);
                        Log.log("LocalTranslate : Load " + file + " ok.");
                    } catch (Exception e) {
                        // On failure the previous memory for this path, if any, stays in the map.
                        String filename = file.getPath();
                        Log.logErrorRB(e, "TF_TM_LOAD_ERROR", filename);
                        Core.getMainWindow().displayErrorRB(e, "TF_TM_LOAD_ERROR", filename);
                    }
                } else {
                    newTransMemories.remove(file.getPath());
                }

                transMemories = newTransMemories;
            }
        });
        tmMonitor.checkChanges();
        tmMonitor.start();
    }

    public String translate(final Language sLang, final Language tLang, final String text) {
        // tok is assigned only in the LOAD handler.
        Token[] strTokensStem = tok.tokenizeWords(text, ITokenizer.StemmingMode.MATCHING);
        ISimilarityCalculator distance = new LevenshteinDistance();
        String result = null;

        // With -1, the first candidate above MIN_MATCHING wins. Because the test is strict, the
        // earliest entry in path order wins among equal scores.
        int max = -1;

        for (ExternalTMX tmx : transMemories.values()) {
            IEntryCursor.TMXEntriesCursor entry = tmx.browseAllEntries();
            while (entry.next()) {
                Token[] candTokens = tok.tokenizeWords(entry.getEntrySource(), ITokenizer.StemmingMode.MATCHING);
                int similarityStem = distance.calcSimilarity(strTokensStem, candTokens);
                if (similarityStem > MIN_MATCHING && similarityStem > max) {
                    result = entry.getEntryTranslation();
                    max = similarityStem;
                }
            }
        }

        // Null when no memory is loaded or no entry scores above MIN_MATCHING.
        return result;
    }

    /**
     * Indicates if the machine translator was enabled.
     *
     * @return true if it was enabled or false otherwise
     */
    public boolean isEnabled() {
        return true;
    }

}
