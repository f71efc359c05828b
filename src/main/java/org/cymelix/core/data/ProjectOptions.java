package org.cymelix.core.data;

/**
 * Options of a search result display; it holds none.
 */
public class ProjectOptions {
}
