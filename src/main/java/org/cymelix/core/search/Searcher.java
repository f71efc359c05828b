package org.cymelix.core.search;

import java.util.ArrayList;
import java.util.List;

import org.cymelix.gui.search.ProjectSearchWindow;

/**
 * A search running in its own thread; the results go to the window when it ends.
 */
public abstract class Searcher extends Thread {

    /** Thrown by checkInterrupted to leave doSearch once the search is stopped. */
    public static class SearchInterruptedException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    protected ProjectSearchWindow m_window;
    protected int m_numFinds;
    protected int m_maxResults;
    public long startTime;

    private final boolean m_removeDup;
    private final List<SearchResultEntry> m_results = new ArrayList<>();
    private volatile boolean m_stopped;

    public Searcher(ProjectSearchWindow window, boolean removeDup, int maxResults) {
        m_window = window;
        m_removeDup = removeDup;
        m_maxResults = maxResults;
    }

    protected abstract void doSearch();

    /**
     * Adds a result. With duplicate removal, an entry equal to one already kept only raises that
     * one's "more" count. m_numFinds counts every find, duplicates included, so the window can
     * show "N results (M matches)".
     */
    protected void addEntry(SearchResultEntry entry) {
        m_numFinds++;
        synchronized (m_results) {
            if (m_removeDup) {
                for (SearchResultEntry kept : m_results) {
                    if (kept.equals(entry)) {
                        kept.addMore();
                        return;
                    }
                }
            }
            // One project entry may give two finds (source file and ongoing): past the limit a
            // find is only counted.
            if (m_results.size() < m_maxResults)
                m_results.add(entry);
        }
    }

    protected void checkInterrupted() {
        if (m_stopped || isInterrupted())
            throw new SearchInterruptedException();
    }

    /** Stops the search; whoever stops it displays what was found. */
    public void fin() {
        m_stopped = true;
        interrupt();
    }

    public List<SearchResultEntry> getSearchResults() {
        synchronized (m_results) {
            return new ArrayList<>(m_results);
        }
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        try {
            doSearch();
        } catch (SearchInterruptedException e) {
            // stopped by fin()
        }
        // A stopped search is displayed by the caller of fin() (or replaced by a new search).
        if (m_window != null && !m_stopped)
            m_window.searchEnded(getSearchResults(), m_numFinds);
    }
}
