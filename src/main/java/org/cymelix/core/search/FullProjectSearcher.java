package org.cymelix.core.search;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.cymelix.core.Core;
import org.cymelix.core.data.IProject;
import org.cymelix.core.data.PrepareTMXEntry;
import org.cymelix.core.data.ProjectTMX;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.data.TMXEntry;
import org.cymelix.core.glossaries.GlossaryEntryStore;
import org.cymelix.core.matching.external.IExternalMemory;
import org.cymelix.gui.search.ProjectSearchWindow;
import org.cymelix.util.Language;
import org.cymelix.util.TMXProp;

/**
 * Class for search in project.
 */
public class FullProjectSearcher extends ProjectSearcher {
    
    /* Search In... */
    public static final int SEARCH_SCOPE_TM = 0x04;
    public static final int SEARCH_SCOPE_GLOSSARIES = 0x08;
        
    protected final int m_searchLocation;
    protected final boolean m_andSearch;
    protected final String m_lastSearchField;
    protected final TranslationStateFilter m_translationStateFilter;
    protected final TranslationStateFilter m_sourceTranslationStateFilter;
    protected final TextExpression m_searchSource;
    protected final TextExpression m_searchTarget;
    protected final TextExpression m_searchNotes;

    /* One File? */
    private final String m_searchFile;
    
    /**
     * Builds one result entry from the three match lists, always given in source, target, note
     * order, so checkMatches needs no knowledge of where the entry came from.
     */
    protected interface EntryBuilder {
        SearchResultEntry buildEntry(List<SearchMatch> src, List<SearchMatch> tra, List<SearchMatch> note);
    }

    /**
     * @param window
     *            The resulting search window where to output results
     * @param project
     *            Project data to search into
     * @param removeDupes
     *            Remove duplicates in results
     * @param trueMissing
     *            When true, glossary entries are not skipped because of author or date filters
     * @param maxResults
     *            The maximum number of results
     * @param translatedState
     *            The filter on translation state
     * @param searchLocation
     *            The locations where to search
     * @param searchFile
     *            A non-blank string restricts the search to files whose name contains it
     * @param searchSource
     *            The Text expression for the first field (source)
     * @param searchTarget
     *            The Text expression for the second field (target)
     * @param searchNotes
     *            The Text expression for the third field (notes)
     * @param lastSearchField
     *            The last search field; if it contains "PROP", entry properties are searched with the notes
     * @param searchAnd
     *            Whether all given expressions must match
     * @param searchAndThen
     *            Should the next field be searched within the result of the current?
     * @param filterAuthor
     *            The Text expression to search for in the author
     * @param filterRevisor
     *            The Text expression to search for in the translator
     * @param dateAfter
     *            Earliest date of creation
     * @param dateBefore
     *            Latest date of creation
     */
    public FullProjectSearcher(ProjectSearchWindow window, IProject project, boolean removeDupes, boolean trueMissing,
            int maxResults, TranslationStateFilter translatedState, int searchLocation,
            String searchFile, TextExpression searchSource, TextExpression searchTarget, TextExpression searchNotes,
            String lastSearchField, boolean searchAnd, boolean searchAndThen, TextExpression filterAuthor,
            TextExpression filterRevisor, long dateAfter, long dateBefore) {
        super(window, project, removeDupes, trueMissing, maxResults, filterAuthor,
                filterRevisor, dateAfter, dateBefore);
        this.m_translationStateFilter = translatedState;
        this.m_searchLocation = searchLocation;
        this.m_andSearch = searchAnd;
        this.m_searchFile = searchFile;
        this.m_lastSearchField = lastSearchField;

        // Search context will be correctly handled only if there are
        // no contexts defined for both the field where the context is
        // first defined and the next field
        // The next fields could contain back references
        if (searchAndThen) {
            if ((searchSource != null) && (!searchSource.hasVariables())) {
                this.m_searchSource = searchSource.asVariableKeeper();
                this.m_searchTarget = searchTarget;
                this.m_searchNotes = searchNotes;
            } else if ((searchTarget != null) && (!searchTarget.hasVariables())) {
                this.m_searchTarget = searchTarget.asVariableKeeper();
                this.m_searchSource = searchSource;
                this.m_searchNotes = searchNotes;
            } else if ((searchNotes != null) && (!searchNotes.hasVariables())) {
                this.m_searchNotes = searchNotes.asVariableKeeper();
                this.m_searchSource = searchSource;
                this.m_searchTarget = searchTarget;
            } else {
                this.m_searchSource = searchSource;
                this.m_searchTarget = searchTarget;
                this.m_searchNotes = searchNotes;
            }
        } else {
            this.m_searchSource = searchSource;
            this.m_searchTarget = searchTarget;
            this.m_searchNotes = searchNotes;
        }
        // The filter on translation state of the source documents; while ongoing entries are
        // searched too, only source documents holding a translation are kept
        if ((searchLocation & SEARCH_SCOPE_ONGOING) > 0) {
            this.m_sourceTranslationStateFilter = TranslationStateFilter.TRANSLATED_ONLY;
        } else {
            this.m_sourceTranslationStateFilter = getTranslationStateFilter();
        }

    }

    /**
     * Gets translation state filter from constructor
     * 
     * @return filter
     */
    @Override
    public TranslationStateFilter getTranslationStateFilter() {
        return this.m_translationStateFilter;
    }

    /**
     * Returns true if it's necessary to search on defined location
     * 
     * @param location
     *            Location of a window that should be tested
     * @return true or false
     */
    @Override
    public boolean searchOn(final int location) {
        // Both values are bit masks and any shared bit counts. For example, location 0x04 with
        // m_searchLocation 0x0C gives 4 > 0, so true.
        return (location & m_searchLocation) > 0;
    }

    /**
     * Searches the target expression in a translation text
     * 
     * @param traText
     *            String to be tested
     * @return list of matches, or null if there is no target expression or no match
     */
    public List<SearchMatch> searchInTranslation(final String traText) {
        return m_searchTarget == null ? null : m_searchTarget.searchString(traText);
    }

    // Search providers
    public <T> Iterable<T> searchInProvider(final ISearchable<T> provider) throws Exception {
        // The provider receives all three expressions, the and-flag, the author filter and the
        // date range.
        return provider.search(m_maxResults, m_searchSource, m_searchTarget, m_searchNotes, m_andSearch, m_author, m_dateAfter, m_dateBefore);
    }

    /** Do search in specified project : files, hotspots, etc */
    @Override
    protected void doSearch() {
        // Project entries are searched first, so their finds already count toward m_maxResults
        // before memories and glossaries.
        super.doSearch();

        /* *** Search this current Project In... */
        
        // External memories
        if ((m_searchLocation & SEARCH_SCOPE_TM) != 0) {
            // count and iPrg only feed the progress display.
            int count = m_project.getTransMemories().entrySet().size();
            int iPrg = 0;
            for (Map.Entry<String, IExternalMemory> tmEn : m_project.getTransMemories().entrySet()) {
                String fileTM = tmEn.getKey();
                m_window.displayProgress("TM:" + fileTM, iPrg++, count, m_numFinds);
                try{
                    // A memory that is not an ISearchable is skipped without output. Other
                    // failures are printed, and the loop goes on with the next memory.
                    ISearchable<PrepareTMXEntry>mem = (ISearchable) tmEn.getValue();
                    // False means the result limit was reached. The whole search ends here, and
                    // glossaries are not searched either.
                    if (!searchEntries(searchInProvider(mem), fileTM)) {
                        // stop searching
                        return;
                    }
                }catch(ClassCastException exc){
                }catch(Exception otherException){
                    otherException.printStackTrace();
                }
                checkInterrupted();
            }
            
            // Other target languages TMs
            count = m_project.getOtherTargetLanguageTMs().entrySet().size();
            iPrg = 0;
            for (Map.Entry<Language, ProjectTMX> tmEn : m_project.getOtherTargetLanguageTMs().entrySet()) {
                Language langTM = tmEn.getKey();
                m_window.displayProgress("OTHER_LANG", iPrg++, count, m_numFinds);
                // Default translations are searched before alternatives, and both are labelled
                // with the memory's language code.
                if (!searchEntriesAlternative(tmEn.getValue().getDefaults(), langTM.getLanguage())) {
                    // stop searching
                    return;
                }
                if (!searchEntriesAlternative(tmEn.getValue().getAlternatives(), langTM.getLanguage())) {
                    // stop searching
                    return;
                }
                checkInterrupted();
            }
            
            checkInterrupted();
        }
        
        // Glossaries
        if ((m_searchLocation & SEARCH_SCOPE_GLOSSARIES) != 0) {
            // Glossaries don't have author or date fields of their own. If
            // either of those filters is enabled we should treat glossaries
            // as not matching, unless missing values match.
            if (!m_trueMissing && (m_author != null || m_dateAfter < Long.MAX_VALUE || m_dateBefore > Long.MIN_VALUE)) {
                return;
            }

            List<GlossaryEntryStore> entries = Core.getGlossaryManager().search("");
            for(GlossaryEntryStore en : entries) {
                testGlossary(en);
                // Checked after each entry because testGlossary may just have added one.
                if( m_numFinds >= m_maxResults) {
                    return;
                }
                checkInterrupted();
            }
        } 
    }

    /**
     * Stops and returns false once m_numFinds reaches m_maxResults. The check runs before each
     * entry, and each test adds at most one result.
     */
    private boolean searchEntries(Iterable<PrepareTMXEntry> tmEn, final String tmxID) {
        for(PrepareTMXEntry tm : tmEn) {
            if( m_numFinds >= m_maxResults) {
                // search limit already reached
                return false;
            }
            testTM(tmxID, tm);
            checkInterrupted();
        }
        return true;  // Search can continue
    }  

    private boolean searchEntriesAlternative(Iterable<TMXEntry> tmEn, final String tmxID) {
        for(TMXEntry tm : tmEn) {
            if( m_numFinds >= m_maxResults) {
                // search limit already reached
                return false;
            }
            testInternalEntry(tmxID, tm);
            checkInterrupted();
        }
        return true;  // Search can continue
    }

    /**
     * expr1 is the variable keeper. Each of its matches survives only if expr2 and expr3, rebuilt
     * with that match's groups, also match their texts. flag names the field expr1 came from (1
     * source, 2 target, 3 notes), so the lists are handed back in source, target, note order. For
     * example, flag 2 builds (B, A, C).
     */
    private void checkMatchesOrdered(TextExpression expr1, String text1, TextExpression expr2, String text2, TextExpression expr3, String text3, int flag, EntryBuilder eBuilder) {
        // The cast to VarMatch below relies on expr1 being a variable keeper.
        expr1 = expr1.asVariableKeeper(); //just in case

        List <SearchMatch> matchesA = expr1.searchString(text1);
        if (matchesA == null) return;
        List <SearchMatch> matchesB = new LinkedList<SearchMatch>();
        List <SearchMatch> matchesC = new LinkedList<SearchMatch>();

        if (expr2 != null) {
            // A given expression with no text to search means the entry cannot match.
            if (text2 == null) return;

            // matchesA might contain multiple matches.
            // The existence of matchesA has already been established.
            List <SearchMatch> toRemove = new LinkedList<SearchMatch>();
            for (SearchMatch m : matchesA) {
                List <SearchMatch> matches2 = expr2.rebuildForVariables(((VarMatch) m).groups).searchString(text2);
                if (matches2 == null) {
                    toRemove.add(m);
                } else {
                     matchesB.addAll(matches2);
                }
            }
            // Removal happens after the loop, because removing inside the for-each would throw
            // ConcurrentModificationException.
            matchesA.removeAll(toRemove);
            toRemove.clear();
        }

        if (expr3 != null) {
            if (text3 == null) return;

            // matchesA might contain multiple matches.
            // The existence of matchesA has already been established.
            List <SearchMatch> toRemove = new LinkedList<SearchMatch>();
            for (SearchMatch m : matchesA) {
                List <SearchMatch> matches3 = expr3.rebuildForVariables(((VarMatch) m).groups).searchString(text3);
                if (matches3 == null) {
                    toRemove.add(m);
                } else {
                     matchesC.addAll(matches3);
                }
            }
            matchesA.removeAll(toRemove);
            toRemove.clear();
        }
        // Nothing is added if every keeper match was removed, or if flag is outside 1 to 3.
        if (matchesA.size() > 0) {
            switch (flag) {
            case 1:
                addEntry(eBuilder.buildEntry(matchesA, matchesB, matchesC));
                break;
            case 2:
                addEntry(eBuilder.buildEntry(matchesB, matchesA, matchesC));
                break;
            case 3:
                addEntry(eBuilder.buildEntry(matchesB, matchesC, matchesA));
                break;
            }
        }
    }

    // Tests source, target and note texts against the expressions and adds a result entry on match
    protected void checkMatches(final String srcText, final String traText, final String noteText, EntryBuilder eBuilder) {
        List <SearchMatch> srcMatches = null;
        List <SearchMatch> targetMatches = null;
        List <SearchMatch> noteMatches = null;

        // Are there context expressions to handle like (qw|sd) and (as|er), for example \1QWer\2 ?)
        if ((m_searchSource != null) && (m_searchSource.isVariableKeeper())) {
            checkMatchesOrdered(m_searchSource, srcText, m_searchTarget, traText, m_searchNotes, noteText, 1, eBuilder);
        } else if ((m_searchTarget != null) && (m_searchTarget.isVariableKeeper())) {
            checkMatchesOrdered(m_searchTarget, traText, m_searchSource, srcText, m_searchNotes, noteText, 2, eBuilder);
        } else if ((m_searchNotes != null) && (m_searchNotes.isVariableKeeper())) {
            checkMatchesOrdered(m_searchNotes, noteText, m_searchSource, srcText, m_searchTarget, traText, 3, eBuilder);
        } else if (!m_andSearch) {
            // Any field may match
            if (m_searchSource != null) {
                srcMatches = m_searchSource.searchString(srcText);
            }
            if (m_searchTarget != null
                    && traText != null) {
                targetMatches = m_searchTarget.searchString(traText);
            }
            if (m_searchNotes != null
                    && noteText != null) {
                noteMatches = m_searchNotes.searchString(noteText);
            }
            // Lists for fields that did not match, or were not searched, stay null in the entry.
            if (srcMatches != null || targetMatches != null || noteMatches != null) {
                addEntry(eBuilder.buildEntry(srcMatches, targetMatches, noteMatches));
            }
        } else {
            // All given fields must match
            if (m_searchSource != null) {
                srcMatches = m_searchSource.searchString(srcText);
                if (srcMatches == null) return;
            }
            // A missing text cannot match: searchString(null) gives null, as in AND THEN.
            if (m_searchTarget != null) {
                targetMatches = m_searchTarget.searchString(traText);
                if (targetMatches == null) return;
            }
            if (m_searchNotes != null) {
                noteMatches = m_searchNotes.searchString(noteText);
                if (noteMatches == null) return;
            }

            addEntry(eBuilder.buildEntry(srcMatches, targetMatches, noteMatches));
        }
    }

    @Override
    protected void testOngoing(final SourceTextEntry ste) {
        // Filters run in this order: translation state, author and date, file name, then text
        // matching.
        final TMXEntry tmxEntry = m_project.getTranslationInfo(ste);
        if (!getTranslationStateFilter().isValidEntry(tmxEntry)) {
            // not valid by 'translated' state
            return;
        }

        // test that the entry passes the creator and creation date constraints
        if( !checkFilters(tmxEntry) ) return;

        // A null or blank searchFile means no restriction. Otherwise the file name must contain it
        // as a plain substring.
        if( m_searchFile!=null && m_searchFile.trim().length()>0 ) {
            // Only if this file matches the wanted filename pattern
            if( !ste.getKey().file.contains(m_searchFile) )
                return;
        }

        // When the last search field contains "PROP", lines "id: …" and "path: …" are appended so
        // the notes expression can match them too.
        String lastFieldValue = tmxEntry.note;
            if( m_lastSearchField.contains("PROP") ){
                lastFieldValue = (lastFieldValue == null ? "" : lastFieldValue) + "\n";
                lastFieldValue += "id: "+ste.getKey().id+"\n";
                lastFieldValue += "path: "+ste.getKey().path+"\n";
            }

        checkMatches(ste.getSrcText(), tmxEntry.translation, lastFieldValue,
                (src, tra, note) -> new OngoingSearchResultEntry(ste, tmxEntry, src, tra, note));
    }
    
    @Override
    protected boolean testSourceDocument(final SourceTextEntry ste) {
        // Uses m_sourceTranslationStateFilter, which is TRANSLATED_ONLY when the ongoing scope is
        // searched too.
        if (!m_sourceTranslationStateFilter.isValidEntry(ste)) {
            // not valid by 'translated' state
            return false;
        }
        if( m_searchFile!=null && m_searchFile.trim().length()>0 ) {
            // Only if this file matches the wanted filename pattern
            if( !ste.getKey().file.contains(m_searchFile) )
                return false;
        }

        String lastFieldValue = ste.getComment();
            if( m_lastSearchField.contains("PROP") ){
                lastFieldValue = (lastFieldValue == null ? "" : lastFieldValue) + "\n";

                lastFieldValue += "id: "+ste.getKey().id+"\n";
                lastFieldValue += "path: "+ste.getKey().path+"\n";
            }

        // Returns false only when a filter rejects the entry. Past this point it returns true
        // whether or not checkMatches added a result.
        if (!super.testSourceDocument(ste)) {
            // Match filters for dates and author
            return false;
        }
        
        
        checkMatches(ste.getSrcText(), ste.getSourceTranslation(), lastFieldValue,
                (src, tra, note) -> new SourceSearchResultEntry(ste, src, tra, note));
        
        return true;
    }

    /**
     * The file filter is applied to the memory's name. With "PROP", each TMX property is appended
     * to the note as a "type: value" line.
     */
    private void testTM(final String fileName, final PrepareTMXEntry entry) {
        if (!m_translationStateFilter.isValidEntry(entry)) {
            // not valid by 'translated' state
            return;
        }

        if( m_searchFile!=null && m_searchFile.trim().length()>0 ) {
            // Only if this file matches the wanted filename pattern
            if( !fileName.contains(m_searchFile) )
                return;
        }

        // Match filters for dates and author
        if (!checkFilters(entry)) return;

        String lastFieldValue = entry.note;
            if( m_lastSearchField.contains("PROP") ){
                lastFieldValue = (lastFieldValue == null ? "" : lastFieldValue) + "\n";

                for( TMXProp prop : entry.otherProperties ){
                    lastFieldValue += prop.getType()+": "+prop.getValue()+"\n";
                }
            }

        checkMatches(entry.source, entry.translation, lastFieldValue,
                (src, tra, note) -> new ExternalSearchResultEntry(fileName, entry, src, tra, note));
    }

    @Override
    protected boolean testInternalEntry(final String fileName, final TMXEntry entry) {
        if (!m_translationStateFilter.isValidEntry(entry)) {
            // not valid by 'translated' state
            return false;
        }

        // test that the entry passes the creator and creation date constraints
        if( !checkFilters(entry) ) return false;

        checkMatches(entry.source, entry.translation, entry.note,
                (src, tra, note) -> new InternalSearchResultEntry(fileName, entry, src, tra, note));
        
        return true;
    }

    private void testGlossary(final GlossaryEntryStore entry) {
        // As in the other tests, a blank searchFile means no restriction; otherwise it must be a
        // substring of the origin's long name.
        if( m_searchFile != null && m_searchFile.trim().length()>0 && !entry.getOrigin().getLongName().contains(m_searchFile) ) {
            return;
        }

        // For the glossaries, we can't just compare date and/or author !
        // There is no such info in glossaries so if the comparizon is, 
        // we should return for sure
        
        // Just return if author is active (should be null since author's default value is null). 
        if( !m_trueMissing ) {
            if( m_author != null ) return;
            if( m_dateAfter < Long.MAX_VALUE ) return;
            if( m_dateBefore > Long.MIN_VALUE ) return;
        }

        if (!m_translationStateFilter.isValidEntry(entry)) {
            // not valid by 'translated' state
            return;
        }

        checkMatches(entry.getSrcText(), entry.getLocText(), entry.getCommentText(),
                (src, tra, note) -> new GlossarySearchResultEntry(entry, src, tra, note));
    }
}
