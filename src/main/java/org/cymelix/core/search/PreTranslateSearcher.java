/*
 * Fills project entries with proposed translations: the search thread walks the entries, keeps
 * each one that passes the translation-state filter and the author and date filters and whose
 * source gives a non-null match list, and asks a pluggable IMachineTranslation for its text. That
 * translator is a translation-memory lookup from buildTranslationMemoriesPreTranslator, a text
 * replacer from buildReplacerPreTranslator, or any translator given to the constructor or
 * setTranslator. The prefix is put before each proposal, except for the memory lookup, which
 * expands the prefix's placeholders itself. For the replacer, reset must run on an entry before
 * getTranslation so that variables expand for that entry; buildOngoingEntry keeps this order. The
 * entry iterator is kept between calls and can be preset by startAt.
 */
package org.cymelix.core.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cymelix.core.Core;
import org.cymelix.core.data.IProject;
import org.cymelix.core.data.ProjectProperties;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.data.TMXEntry;
import org.cymelix.core.events.IStopped;
import org.cymelix.core.machinetranslators.dummy.SourceTranslate;
import org.cymelix.core.matching.FindMatchesSingleton;
import org.cymelix.core.matching.NearString;
import org.cymelix.core.matching.external.IExternalMemory;
import org.cymelix.gui.exttrans.IMachineTranslation;
import org.cymelix.gui.search.PreTranslateDialog;
import org.cymelix.gui.search.SearchVarExpansion;
import org.cymelix.util.Language;
import org.cymelix.util.Preferences;
import org.cymelix.util.StringUtil;

public class PreTranslateSearcher extends ProjectSearcher implements IStopped {

    /**
     * Replace modes for the replacer: ENTIRE puts the replacement in place of the whole source
     * text, WHOLE widens each match to the full word before replacing, and FOUND replaces only the
     * matched spans.
     */
    public static final byte TRANSLATE_ENTIRE = 0;
    public static final byte TRANSLATE_WHOLE = 1;
    public static final byte TRANSLATE_FOUND = 2;

    public PreTranslateSearcher(final IProject project, PreTranslateDialog window, final int numberOfResults, boolean asAlternative,
                                final TextExpression searchSource, final TranslationStateFilter filter,
                                final IMachineTranslation translator, final String prefix,
                                final TextExpression author, final long dateAfter, final long dateBefore) {

        // Duplicate removal is on only when not translating as alternative. No translator filter
        // is passed, and trueMissing is false, so entries with no date pass the date check only
        // when no date bound is set.
        super(window, project, !asAlternative, false, numberOfResults, author, null, dateAfter, dateBefore);

        m_prefix= prefix;

        m_searchSource = searchSource;
        m_translationStateFilter= filter;
        m_replaceContent = translator;
        m_asAlternative = asAlternative;
    }

    /**
     * Lets the memory lookup, which receives this searcher as its IStopped, abort when the search
     * thread is interrupted. A lookup on another thread (the editor's Translate) is never stopped,
     * even once the window has stopped this searcher.
     */
    @Override
    public boolean isStopped() {
        return Thread.currentThread() == this && isInterrupted();
    }

    /**
     * The returned translator looks up the best fuzzy match for the text and returns null, so that
     * no result is made, when the score chosen by criteria is below minValue. For example, with
     * SCORE and minValue 75, a best match scoring 70 is dropped.
     */
    public IMachineTranslation buildTranslationMemoriesPreTranslator(final NearString.SORT_KEY criteria, final int minValue, String memoryPath) {
        return new IMachineTranslation() {

            // The matcher is built once for each translator, with no external memories, and is
            // reused for every lookup.
            FindMatchesSingleton matches = new FindMatchesSingleton(
                    m_project.getSourceTokenizer(),
                    new IExternalMemory[0],
                    memoryPath, false, false);

            
            @Override
            public String getName() {
                // buildOngoingEntry and replaceOccurence check for this name so that they do not
                // add the prefix a second time.
                return "***TranslationMemory***";
            }

            @Override
            public String getTranslation(Language sLang, Language tLang, String text) {
                // Passing this searcher as the IStopped lets an interrupt of the search thread
                // abort the lookup; a null result means no candidate.
                NearString best= matches.search(m_project, text, true ,false, PreTranslateSearcher.this);
                if(best == null)
                    return null;

                switch (criteria) {
                case SCORE:
                    if(best.score < minValue)
                        return null;
                    break;
                case SCORE_NO_STEM:
                    if(best.scoreNoStem < minValue)
                        return null;
                    break;
                case ADJUSTED_SCORE:
                    if(best.adjustedScore < minValue)
                        return null;
                    break;
                // Any other sort key applies no threshold, so the best match is always accepted.
                default:
                    break;
                }

                String tra = best.translation;
                // When the preference is on, numbers in the memory translation are changed to
                // match those in the text being translated.
                if(Preferences.isPreference("wf_convertNumbers"))
                    tra= Core.getMatcher().substituteNumbers(text, best.source, tra);

                // Placeholders are expanded for each match. For example, the prefix "[${score}%] "
                // with a score of 87 becomes "[87%] ".
                String prefix= PreTranslateSearcher.this.m_prefix;
                prefix= prefix.replace("${score}", Integer.toString(best.score));
                prefix= prefix.replace("${noStemScore}", Integer.toString(best.scoreNoStem));
                prefix= prefix.replace("${adjustedScore}", Integer.toString(best.adjustedScore));
                prefix= prefix.replace("${file}", best.proj);
                prefix= prefix.replace("${author}", best.creator);
                return prefix + tra;
            }
        };
    }

    /**
     * Replacer used as a translator; besides the proposed text it holds findSubpart, a regex that
     * finds the inserted replacement in the result so it can be highlighted.
     */
    private class ReplaceTextMachineTranslation implements IMachineTranslation {
        /**
         * Starts as the raw replacement; reset overwrites it with the text expanded for the
         * current entry.
         */
        private String replacement;
        private boolean m_replaceVars;
        private byte m_replaceMode;
        public final TextExpression.RegexTextExpression findSubpart;

        private SearchVarExpansion varExpansion;

        public ReplaceTextMachineTranslation(String replacement,
                                             byte replaceMode, boolean replaceVars) {
            this.m_replaceMode = replaceMode;
            this.m_replaceVars = replaceVars;
            // A variable expander is made only when variables are enabled and the text holds a
            // "${" placeholder; otherwise reset leaves the replacement as it is.
            if (this.m_replaceVars && replacement.contains("${"))
                varExpansion = new SearchVarExpansion(Core.getProject().getProjectProperties(), replacement);
            else
                varExpansion = null;
            // The raw text is stored before the rewrite below, so that rewrite affects only the
            // highlight pattern.
            this.replacement = replacement;

            if(this.m_replaceVars)
                replacement = replacement.replaceAll("(?<!\\\\)\\$\\{(\\w+)\\}", "!<$1>");

            // The branches choose the highlight pattern. With no variables, the text is literal
            // and $ is escaped; with variables but no $, it is literal; with an exact-token
            // search, each $n matches a run of letters; with a regex search, each $n is replaced
            // by the matching group of the search pattern; otherwise the text itself is the regex.
            if (!replaceVars) {
                findSubpart = new TextExpression.RegexTextExpression(
                        escapeRegexChars(replacement).replace("$", "\\$"),
                        true);
            } else if (!replacement.contains("$")) {
                findSubpart = new TextExpression.RegexTextExpression(
                        escapeRegexChars(replacement),
                        true);
            } else if (m_searchSource instanceof TextExpression.ExactTokenExpression) {
                // the pattern is transformed into a regex
                findSubpart = new TextExpression.RegexTextExpression(
                        escapeRegexChars(replacement)
                                .replaceAll("(?<!\\\\)\\$\\d+", "(\\\\p{L}+)"),
                        true);
            } else if (m_searchSource instanceof TextExpression.RegexTextExpression) {
                String pattern = ((TextExpression.RegexTextExpression) m_searchSource).getPattern().pattern();

                 // Gathers the text inside each parenthesized group, matched non-greedily. For
                 // example, the pattern "(a+)-(b)" gives ["a+", "b"].
                 Matcher m = Pattern.compile("\\((.+?)\\)").matcher(pattern);
                List<String> groups = new ArrayList<>();
                while(m.find()) {
                    groups.add(m.group(1));
                }

                StringBuffer buf = new StringBuffer();
                // $0 = the whole pattern.
                // $1, $2, ... : the corresponding group among () ; if there's
                // none, \S+ is inserted
                String copy = escapeRegexChars(replacement);
                // Copies the text up to each $, then expands a following number. For example,
                // "$2x" with groups ["a+", "b"] gives "(b)x"; $0 wraps the whole search pattern; a
                // number with no matching group gives "(\S+)"; a $ with no number becomes "\$".
                while (copy.contains("$")) {
                    buf.append(copy.substring(0, copy.indexOf("$")));
                    copy = copy.substring(copy.indexOf("$"));
                    m = Pattern.compile("(?<!\\\\)\\$(\\d+)").matcher(copy);

                    if (m.lookingAt()) {
                        int id = Integer.parseInt(m.group(1));
                        if (id == 0) {
                            buf.append("(" + pattern+")");
                        } else if (groups.size() >= id) {
                            buf.append("(").append(groups.get(id - 1)).append(")");
                        } else {
                            buf.append("(\\S+)");
                        }
                        copy = copy.substring(m.group(0).length());
                    } else {
                        buf.append("\\$");
                        copy = copy.substring(1);
                    }
                }
                buf.append(copy);

                findSubpart = new TextExpression.RegexTextExpression(buf.toString(), true);
           } else {
                findSubpart = new TextExpression.RegexTextExpression(replacement, true);
            }
        }

        /**
         * Only these six characters are escaped; any other regex syntax in the text is kept as it
         * is.
         */
        private final char[] ESCAPE_REGEX = new char[] { '*', '+', '[', ']', '(',
                ')' };

        /**
         * Puts a backslash before each occurrence of the escaped characters, one character at a
         * time.
         */
        private String escapeRegexChars(String ori) {
            for (char ch : ESCAPE_REGEX) {
                ori = ori.replace("" + ch, "\\" + ch);
            }
            return ori;
        }

        public String getName() {
            // The empty name is not the memory marker, so buildOngoingEntry puts the prefix before
            // this translator's output.
            return "";
        }

        public String getTranslation(Language sLang, Language tLang, String oriText) {
            // In ENTIRE mode without variables, the same replacement is returned whatever the
            // source is.
            if (m_replaceMode == TRANSLATE_ENTIRE) {
                if (!m_replaceVars)
                    return replacement;

                List<SearchMatch> matches = m_searchSource.searchString(oriText);
                String repl = replacement; // because replacement is a member variable!
                boolean found = false;
                // Each $^n reference is replaced by the source text of the n-th search match; for
                // example "$^1 done", where the first match is "cat", becomes "cat done". A number
                // past the count of matches throws, and buildOngoingEntry turns that into an
                // [ERROR] result.
                Matcher replaceMatcher = Pattern.compile("(?<!\\\\)\\$\\^(\\d+)").matcher(repl);
                while(replaceMatcher.find()) {
                    int varId = Integer.parseInt(replaceMatcher.group(1));
                    repl= replaceMatcher.replaceFirst(Matcher.quoteReplacement(
                            oriText.substring(
                                                matches.get(varId-1).getStart(),
                                                matches.get(varId-1).getEnd()
                                              )));
                    // The matcher must be reset on the new string because replaceFirst works on
                    // its previous input; each pass then finds the next reference that is left.
                    replaceMatcher.reset(repl);
                    found= true;
                }
                // Once a reference has been substituted, the case of the result is adjusted for
                // the target-language locale.
                if(found)
                    return StringUtil.replaceCase(repl, Core.getProject().getProjectProperties().getTargetLanguage().getLocale());

                // Otherwise the first match's own replacement is used; an empty list or a match
                // that is not a ReplaceMatch falls back to the stored replacement.
                try {
                    return ((ReplaceMatch) matches.get(0)).getReplacement();
                } catch (Exception e) {
                    return replacement;
                }
            }

            List<SearchMatch> matches = m_searchSource.searchString(oriText);

            // In WHOLE mode each match is widened to the letters around it before the replacement
            // is applied.
            if (m_replaceMode == TRANSLATE_WHOLE) {
                List<SearchMatch> englobedList = new ArrayList<>(
                        matches.size());
                for (SearchMatch m : matches)
                    englobedList.add(m.englobeWord(oriText));
                matches = englobedList;
            }

            // Matches are replaced in list order. For example, "a cat" with the match 2 to 5 and
            // the replacement "dog" gives "a dog".
            return ReplaceMatch.buildReplacedString(oriText, matches, replacement);
        }

        /**
         * Replace the variables in the expression.
         *
         * @param ste the entry to process
         */
        public void reset(SourceTextEntry ste) {
            // The expanded text is also given to a regex search expression, so its matches carry
            // the replacement for this entry.
            if (varExpansion != null) {
                replacement = varExpansion
                        .apply(new SourceSearchResultEntry(ste, null, null, null));
                // The exact and regex matches carry their own replacement, whose $n they expand.
                if (m_searchSource instanceof TextExpression.RegexTextExpression)
                    ((TextExpression.RegexTextExpression) m_searchSource).m_replacement = replacement;
            }
        }
    }

    /**
     * Build the internal IMachineTranslation to perform the replacement.
     * This internal replacer has a few tricks up his sleeve like expansion of
     * variables.
     *
     * @param replacement
     *            the replacement String
     * @param replaceMode
     *            the replace Mode
     * @param replaceVars
     *            whether variables in the replacement are expanded
     * @return the internal IMachineTranslation
     */
    public IMachineTranslation buildReplacerPreTranslator(String replacement,
                                                          byte replaceMode, boolean replaceVars) {
        return new ReplaceTextMachineTranslation(replacement, replaceMode, replaceVars);
    }

    public void setTranslator(IMachineTranslation tra) {
        // Replaces the translator used by later calls to buildOngoingEntry and replaceOccurence.
        m_replaceContent= tra;
    }

    /**
     * Returns null when the translator has no proposal. Any exception produces an entry whose
     * result is "[ERROR] " followed by the message.
     */
    protected PreTranslateSearchResultEntry buildOngoingEntry(SourceTextEntry ste,
                                                              TMXEntry tmxEntry, List<SearchMatch> srcMatches) {

        PreTranslateSearchResultEntry entry = new PreTranslateSearchResultEntry(ste, tmxEntry, srcMatches);

        // The cast fails for translators that are not the replacer, and that exception is
        // swallowed, so only the replacer gets its per-entry reset.
        try {
            ((ReplaceTextMachineTranslation)m_replaceContent).reset(ste);
        } catch (Exception e) {
        }
        
        try {
            String translation = m_replaceContent.getTranslation(
                    Core.getProject().getProjectProperties().getSourceLanguage(),
                    Core.getProject().getProjectProperties().getTargetLanguage(),
                    ste.getSrcText());
            
            if (translation == null)
                return null;
            
            // A translator with this name is cast to SourceTranslate so that it can rebuild the
            // entry's highlights from the translated text and prefix.
            if (m_replaceContent.getName().equals("Source with glossaries")) {
                ((SourceTranslate) m_replaceContent).rebuildEntryHighlights(entry, translation, m_prefix);
            }
            // The memory translator has already put in its expanded prefix, so the prefix is added
            // here only for the other translators.
            if (!m_replaceContent.getName().equals("***TranslationMemory***"))
                translation = m_prefix + translation;
            
            entry.setTranslationResult(translation);

            // For the replacer, the highlights are where findSubpart matches in the final text,
            // prefix included.
            if (m_replaceContent instanceof ReplaceTextMachineTranslation)
                entry.setHighlights(((ReplaceTextMachineTranslation) m_replaceContent).findSubpart
                                    .searchString(translation));
            else {
                if(entry.getHighlights() == null)
                    entry.setHighlights(new ArrayList<SearchMatch>());
                // A prefix with placeholders can expand to another length, so the leading
                // bracketed block is highlighted instead; for example in "[87%] text" the span
                // "[87%]" is marked. A plain prefix is highlighted over its own length.
                if (m_prefix.contains("$")) {
                    for(SearchMatch m: new TextExpression.RegexTextExpression("^\\[(.+?)\\]", true).searchString(translation))
                         entry.addHighlight(m.getStart(), m.getEnd(), false);
                }
                else if(m_prefix.length() > 0)
                    entry.addHighlight(0, m_prefix.length(), false);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            entry.setTranslationResult("[ERROR] " + e.getMessage());
            // The span 0 to 7 covers "[ERROR]"; the true flag marks this highlight apart from
            // normal ones.
            entry.addHighlight(0,7,true);
        }

        return entry;
    }

    /**
     * Test an ongoing entry: it must fulfill the translation state filter
     * and the author/date filters, and its source must match the search
     * expression; then the pre-translated entry is added to the results.
     */
    @Override
    protected void testOngoing(SourceTextEntry ste) {

        TMXEntry tmxEntry = m_project.getTranslationInfo(ste);

        if (!getTranslationStateFilter().isValidEntry(tmxEntry))
            return;

        if(!checkFilters(tmxEntry))
            return;

        // A null list means the source does not match; any non-null list, even an empty one,
        // counts as a match.
        List<SearchMatch> srcMatches = m_searchSource.searchString(ste.getSrcText());

        if (srcMatches != null) {
            SearchResultEntry entry = buildOngoingEntry(ste, tmxEntry, srcMatches);
            if(entry != null)
                addEntry(entry);
        }

    }

    /**
     * Test a single entry and build its pre-translated result, or null if it
     * does not fulfill the filters.
     */
    public PreTranslateSearchResultEntry testSingleEntry(SourceTextEntry ste) {

        // Runs the same checks as testOngoing but returns the entry instead of adding it to the
        // results.
        TMXEntry tmxEntry = m_project.getTranslationInfo(ste);

        if (!getTranslationStateFilter().isValidEntry(tmxEntry))
            return null;

        if(!checkFilters(tmxEntry))
            return null;

        List<SearchMatch> srcMatches = m_searchSource.searchString(ste.getSrcText());

        if (srcMatches != null)
            return buildOngoingEntry(ste, tmxEntry, srcMatches);
        return null;
    }

    public String replaceOccurence(String oriText, int pos, SourceTextEntry ste) {        
        try{
            ProjectProperties prop = m_project.getProjectProperties();
            // Translates the given text with the current translator, outside the search loop; any
            // failure or null proposal leaves the text unchanged.
            String translation = m_replaceContent.getTranslation(prop.getSourceLanguage(), prop.getTargetLanguage(),
                                                              oriText);
            // No proposal leaves the text unchanged; the memory translator has already applied the
            // expanded prefix.
            if (translation == null)
                return oriText;
            return m_replaceContent.getName().equals("***TranslationMemory***") ? translation : m_prefix + translation;
        } catch (Exception e) {
            return oriText;
        }
    }

    @Override
    public TranslationStateFilter getTranslationStateFilter() {
        return m_translationStateFilter;
    }

    @Override
    public boolean searchOn(int location) {
        // Only the ongoing scope is accepted, so doSearch never tests source documents or orphans
        // for this searcher.
        return (location & SEARCH_SCOPE_ONGOING) > 0;
    }

    public List<SearchMatch> searchInSource(String text) {
        // With no search expression the result is null, which callers treat as no match.
        return m_searchSource == null ? null : m_searchSource.searchString(text);
    }

    @Override
    public Iterator<SourceTextEntry> projectEntries() {
        // The iterator is made once and kept, so a later search goes on from where the previous
        // one stopped unless startAt has replaced it.
        if (iter == null)
            iter = m_project.getAllEntries().iterator();
        return iter;
    }

    public void startAt(Iterator<SourceTextEntry> iter) {
        this.iter = iter;
    }

    public boolean translateAsAlternative() {
        return m_asAlternative;
    }

    /**
     * Shared between projectEntries and startAt; null until the first search or startAt.
     */
    private Iterator<SourceTextEntry> iter = null;
    private String m_prefix;
    private IMachineTranslation m_replaceContent;

    protected final TextExpression m_searchSource;
    protected final TranslationStateFilter m_translationStateFilter;
    private boolean m_asAlternative;

}
