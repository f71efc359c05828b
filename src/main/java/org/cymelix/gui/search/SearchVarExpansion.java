/*
 * Fills a results template for one search entry. apply scans the template for ${name} tokens, asks
 * value for each one, and copies the text between them unchanged. Values come from the entry's
 * fields, from its file name split several ways, and, for pre-translation and cross-source group
 * entries, from their extra fields. The project properties are optional and only add the source
 * root to ${filePath}.
 */
package org.cymelix.gui.search;

import java.text.DateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cymelix.core.data.ProjectProperties;
import org.cymelix.core.search.CrossSourceSearcher;
import org.cymelix.core.search.PreTranslateSearchResultEntry;
import org.cymelix.core.search.SearchResultEntry;

/**
 * Expands the ${name} variables of a results template for one search result.
 */
public class SearchVarExpansion {

    /** Default template of the cross-source ("match in source") results. */
    public static final String DEFAULT_TEMPLATE_PRETRA_SRC = "${preamble} (${groupCount})\n${allSources}\n\n"
            + "-----------------------\n";

    /**
     * Names are word characters only, so "${file-path}" is not a variable and stays literal.
     */
    public static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

    private final ProjectProperties m_props;
    private final String m_template;

    public SearchVarExpansion(ProjectProperties props, String template) {
        m_props = props;
        m_template = template;
    }

    /** The template with every known variable replaced by its value for entry. */
    public String apply(SearchResultEntry entry) {
        StringBuilder res = new StringBuilder();
        Matcher m = VARIABLE.matcher(m_template);
        int last = 0;
        while (m.find()) {
            res.append(m_template, last, m.start());
            String value = value(m.group(1), entry);
            // An unknown name keeps its whole token: "a ${x} b" stays "a ${x} b" while known names
            // are replaced.
            res.append(value == null ? m.group() : value);
            last = m.end();
        }
        // The text after the last variable, or the whole template when there is none, is appended
        // at the end.
        return res.append(m_template.substring(last)).toString();
    }

    /** The value of one variable, null for an unknown one. */
    public String value(String name, SearchResultEntry entry) {
        String file = nonNull(entry.getFileName());
        // Cuts after the later of the last slash or backslash, so "docs\sub/a.txt" gives "a.txt";
        // with neither, -1 + 1 = 0 keeps the whole name.
        String fileName = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1);
        switch (name) {
        case "preamble":
            return nonNull(entry.getPreamble());
        case "creationId":
            return nonNull(entry.getAuthor());
        case "creationDate":
            // An unset date or the epoch value 0 yields an empty string; other dates use the
            // default locale's date-time format.
            return entry.getDate() == null || entry.getDate().getTime() == 0 ? ""
                    : DateFormat.getDateTimeInstance().format(entry.getDate());
        case "sourceText":
            return nonNull(entry.getSrcText());
        case "targetText":
            return nonNull(entry.getTranslation());
        case "note":
            return nonNull(entry.getNote());
        case "preTranslation":
            return entry instanceof PreTranslateSearchResultEntry
                    ? nonNull(((PreTranslateSearchResultEntry) entry).getTranslationResult())
                    : "";
        case "fileName":
            return fileName;
        case "fileNameOnly":
            // Drops everything from the last dot: "a.tar.gz" gives "a.tar", and ".hidden" gives an
            // empty string.
            return fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        case "filePath":
            // The source root is prepended by plain concatenation; without properties the relative
            // path is returned.
            return m_props == null ? file : m_props.getSourceRoot() + file;
        case "fileShortPath":
            return file;
        case "groupCount":
            return entry instanceof CrossSourceSearcher.GroupEntry
                    ? String.valueOf(((CrossSourceSearcher.GroupEntry) entry).getGroupCount())
                    : "";
        case "allSources":
            return entry instanceof CrossSourceSearcher.GroupEntry
                    ? ((CrossSourceSearcher.GroupEntry) entry).getAllSources()
                    : "";
        default:
            // Null rather than empty, so apply can tell an unknown name from an empty value.
            return null;
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
