package org.cymelix.core.search;

import java.util.Iterator;
import java.util.List;

import org.cymelix.core.data.EntryKey;
import org.cymelix.core.data.IProject;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.core.data.TMXEntry;
import org.cymelix.gui.search.ProjectSearchWindow;

/**
 * Searches the translations of the project (and the orphans when asked) for the text to replace.
 * Only translated entries count; equal results are kept once.
 */
public class ReplaceSearcher extends ProjectSearcher {

    private final boolean m_searchOrphans;
    private final TextExpression m_searchExpr;
    private Iterator<SourceTextEntry> iter = null;

    public ReplaceSearcher(ProjectSearchWindow window, IProject project, int maxResults, boolean searchOrphans,
            TextExpression searchExpr, TextExpression author, TextExpression translator, long dateAfter,
            long dateBefore) {
        super(window, project, true, false, maxResults, author, translator, dateAfter, dateBefore);
        m_searchOrphans = searchOrphans;
        m_searchExpr = searchExpr;
    }

    public List<SearchMatch> searchInTranslation(String tra) {
        return tra == null ? null : m_searchExpr.searchString(tra);
    }

    @Override
    protected void testOngoing(SourceTextEntry ste) {
        TMXEntry tmxEntry = m_project.getTranslationInfo(ste);
        if (!getTranslationStateFilter().isValidEntry(tmxEntry) || !checkFilters(tmxEntry))
            return;
        List<SearchMatch> matches = searchInTranslation(tmxEntry.translation);
        if (matches != null)
            addEntry(new ReplaceSearchResultEntry(ste, tmxEntry, matches));
    }

    /** An orphan translation: shown with entry number -1 and the orphans label as file. */
    @Override
    protected boolean testInternalEntry(String fileName, TMXEntry entry) {
        if (!getTranslationStateFilter().isValidEntry(entry) || !checkFilters(entry))
            return false;
        List<SearchMatch> matches = searchInTranslation(entry.translation);
        if (matches != null) {
            SourceTextEntry ste = new SourceTextEntry(new EntryKey(fileName, null, null), -1, entry.source, null,
                    null, null);
            addEntry(new ReplaceSearchResultEntry(ste, entry, matches));
        }
        return true;
    }

    @Override
    public TranslationStateFilter getTranslationStateFilter() {
        return TranslationStateFilter.TRANSLATED_ONLY;
    }

    @Override
    public boolean searchOn(int location) {
        int where = SEARCH_SCOPE_ONGOING | (m_searchOrphans ? SEARCH_SCOPE_ORPHANS : 0);
        return (location & where) > 0;
    }

    /**
     * Kept across calls, so that a next search resumes where this one stopped; one that went
     * through every entry is followed by a search from the first entry again.
     */
    @Override
    public Iterator<SourceTextEntry> projectEntries() {
        if (iter == null || !iter.hasNext())
            iter = m_project.getAllEntries().iterator();
        return iter;
    }

    public void startAt(Iterator<SourceTextEntry> iter) {
        this.iter = iter;
    }
}
