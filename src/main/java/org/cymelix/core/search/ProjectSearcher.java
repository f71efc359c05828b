/*
 * Provides the search loop for searchers over project entries. doSearch walks the entries from
 * projectEntries, reports progress, stops at the result cap, and tests source documents and
 * ongoing entries according to searchOn, then visits orphaned default and alternative
 * translations. Subclasses supply testOngoing, searchOn and the state filter, while the author,
 * translator and date filters held here are applied by checkFilters and testSourceDocument.
 * Long.MIN_VALUE for dateBefore and Long.MAX_VALUE for dateAfter mean no bound, and m_trueMissing
 * decides whether entries lacking an author or date pass.
 */
package org.cymelix.core.search;

import java.util.Iterator;

import org.cymelix.core.data.IProject;
import org.cymelix.core.data.ITMXEntry;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.data.TMXEntry;
import org.cymelix.gui.search.ProjectSearchWindow;
import org.cymelix.util.OStrings;

/**
 * Base class for searchers over the project entries (ongoing entries,
 * source documents and orphan translations), with author, translator and
 * date filters.
 */
public abstract class ProjectSearcher extends Searcher {

    /**
     * Bit flags that are combined into a mask; for example, ONGOING and SOURCE_FILES together give
     * 17.
     */
    public static final int SEARCH_SCOPE_ONGOING = 1;
    public static final int SEARCH_SCOPE_ORPHANS = 2;
    public static final int SEARCH_SCOPE_SOURCE_FILES = 16;

    protected final IProject m_project;

    protected TextExpression m_author;
    protected TextExpression m_translator;
    protected long m_dateBefore;
    protected long m_dateAfter;
    protected boolean m_trueMissing;

    protected ProjectSearcher(final ProjectSearchWindow window,
                              final IProject project, boolean removeDup, boolean trueMissing, final int numberOfResults,
                              TextExpression author, TextExpression translator, long dateAfter, long dateBefore) {

        super(window, removeDup, numberOfResults);

        m_project = project;
        m_author = author;
        m_translator = translator;
        m_dateBefore = dateBefore;
        m_dateAfter = dateAfter;
        m_trueMissing = trueMissing;
    }

    @Override
    protected void doSearch() {
        int progress = 0;
        m_numFinds = 0;

        // The combined mask lets the subclass's searchOn accept the loop if it handles either of
        // the two scopes.
        if (searchOn(SEARCH_SCOPE_ONGOING | SEARCH_SCOPE_SOURCE_FILES)) {
            int count = m_project.getAllEntries().size();
            Iterator<SourceTextEntry> iter = projectEntries();
            while (iter.hasNext()) {
                 SourceTextEntry entry = iter.next();
                m_window.displayProgress("ONGOING:" + entry.getKey().file, progress++, count, m_numFinds);
                // The cap is checked before each entry is tested, so no entry is tested once
                // m_maxResults finds are reached.
                if (m_numFinds >= m_maxResults)
                    break;
                if (searchOn(SEARCH_SCOPE_SOURCE_FILES))
                    testSourceDocument(entry);
                if (searchOn(SEARCH_SCOPE_ONGOING))
                    testOngoing(entry);
                checkInterrupted();
            }
        }

        if (searchOn( SEARCH_SCOPE_ORPHANS)) {

            final String file = OStrings.getString("CT_ORPHAN_STRINGS");
            m_window.displayProgress( "ORPHAN", 1, 2, m_numFinds);
            // Orphans are scanned first among default and then among alternative translations,
            // with progress shown as step 1 and then step 2 of 2; the return inside each lambda
            // skips only the current item.
            m_project.iterateByDefaultTranslations((source, en) -> {
                if (m_numFinds >= m_maxResults)
                    return;
                checkInterrupted();
                if (m_project.isOrphaned(source))
                    testInternalEntry(file, en);
            });

            m_window.displayProgress("ORPHAN", 2, 2, m_numFinds);
            m_project.iterateByMultipleTranslations((source, en) -> {
                if (m_numFinds >= m_maxResults)
                    return;
                checkInterrupted();
                if (m_project.isOrphaned(source))
                    testInternalEntry(file, en);
            });
        }
    }

    protected Iterator<SourceTextEntry> projectEntries() {
        return m_project.getAllEntries().iterator();
    }

    /**
     * test if the just switched file should be treated
     */
    protected abstract void testOngoing(SourceTextEntry ste);

    /**
     * With an author filter, only the author is tested, taken from the changer or else the
     * creator; without one, only the dates are tested, taken from the change date or else the
     * creation date. An exception falls through to the fallback after the catch.
     */
    protected boolean testSourceDocument(SourceTextEntry ste) {

        try{
            SourceTextEntry.SourceTranslationEntry info = ste.getSourceTranslationInfo();

            if (m_author != null) { // only test author, not dates
                String author= info.changer;

                if(author == null)
                    author= info.creator;

                if(author == null)
                    return m_trueMissing;
                else
                    return  m_author.matchesString(author);
            }
            else {
                long date= info.changeDate;
                if (date == 0)
                    date = info.creationDate;
                // A date of 0 means the date is missing; the entry passes if m_trueMissing is set
                // or no bound is set.
                if(date == 0)
                    if(m_trueMissing)
                        return true;
                    else
                        return m_dateBefore == Long.MIN_VALUE
                                && m_dateAfter == Long.MAX_VALUE;
                else {
                    // Both bounds are exclusive. For example, with dateAfter set to 100, an entry
                    // dated 100 is rejected.
                    if (m_dateBefore > Long.MIN_VALUE && date >= m_dateBefore)
                        return false;

                    if (m_dateAfter < Long.MAX_VALUE && date <= m_dateAfter)
                        return false;
                    else
                        return true;
                }
            }
        }
        catch(Exception e){}

        // After an exception, the entry passes when no date bound was asked for; otherwise
        // m_trueMissing decides.
        if (m_author == null) {
            if(m_dateAfter < Long.MAX_VALUE
               || m_dateBefore > Long.MIN_VALUE)
                return m_trueMissing;
            else
                // no test on dates asked for
                return true;
        } else

        return m_trueMissing;
    }

 

    protected boolean testInternalEntry(String fileName, TMXEntry entry) {
        return checkFilters(entry);
    }

    /**
     * Apply the filters to the tmxEntry object.
     *
     * @return true if the tmxEntry object can be kept, false otherwise
     */
    public boolean checkFilters(ITMXEntry tmxEntry) {
        // Entries are filtered by author, then by translator, then by date, and the first check
        // that fails rejects the entry.
        if (m_author != null) {
            if (!searchAuthor(tmxEntry))
                return false;
        }

        if (m_translator != null) {
            if (!searchTranslator(tmxEntry))
                return false;
        }

        long date = tmxEntry.getChangeDate();
        if (date == 0)
            date = tmxEntry.getCreationDate();
        if(date == 0)
            if(m_trueMissing)
                return true;
            else
                return m_dateBefore == Long.MIN_VALUE && m_dateAfter == Long.MAX_VALUE;
        else {
            if (m_dateBefore > Long.MIN_VALUE && date >= m_dateBefore)
                return false;

            if (m_dateAfter < Long.MAX_VALUE && date <= m_dateAfter)
                return false;
        }
        return true;
    }

    /**
     * Tries the changer, then the creator, then the "Txt::Stored by" property. An entry with no
     * changer or creator passes only when m_trueMissing is set.
     */
    protected boolean searchAuthor(ITMXEntry te) {
        if (m_author == null)
            return true;

        if (te == null)
            return false;

        String author = te.getChanger();
        if (author == null)
            author = te.getCreator();

        if (author != null && m_author.searchString(author) != null)
            return true;

        author = te.getPropValue("Txt::Stored by");
        if (author != null)
            return m_author.searchString(author) != null;

        return m_trueMissing && te.getChanger() == null && te.getCreator() == null;
    }

    private boolean searchTranslator(ITMXEntry te) {
        if (te == null)
            return false;

        if (m_translator == null)
            return true;

        // The translator comes only from the "Txt::Translator" property; without it, m_trueMissing
        // decides.
        String author = te.getPropValue("Txt::Translator");
        if (author != null)
            return m_translator.searchString(author) != null;

        return m_trueMissing;
    }

    public abstract TranslationStateFilter getTranslationStateFilter();

    protected abstract boolean searchOn(int location);
}
