/*
 * Lets a memory run the project search itself, using the searcher's expressions, result limit, and
 * author and date filters.
 */
package org.cymelix.core.search;

public interface ISearchable<T> {
    Iterable<T> search(int maxResults, TextExpression searchStrSrc, TextExpression searchStrTra,
            TextExpression searchStrNote, boolean searchAnd, TextExpression filterAuthor, long dateAfter,
            long dateBefore) throws Exception;
}
