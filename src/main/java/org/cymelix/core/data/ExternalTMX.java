/*
 * Reads a TMX file with a streaming XML parser and keeps in memory the units that hold both the
 * project's source and target language. readUnits gathers each unit's attributes, notes, props and
 * language-keyed segments. read then picks the source and target segment with find, and search
 * filters the kept list without reading the file again. findTargetLanguage tells a caller which
 * target language a memory holds before it is loaded.
 */
package org.cymelix.core.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.cymelix.core.matching.external.IEntryCursor;
import org.cymelix.core.matching.external.IExternalMemory;
import org.cymelix.core.search.ISearchable;
import org.cymelix.core.search.TextExpression;
import org.cymelix.util.Language;
import org.cymelix.util.TMXProp;

/**
 * A read-only TMX memory: its units whose languages are the project's source and target.
 */
public class ExternalTMX implements IExternalMemory, ISearchable<PrepareTMXEntry> {
    private final String name;
    private final List<PrepareTMXEntry> entries;

    public ExternalTMX(ProjectProperties props, File file, boolean extTmxLevel2, boolean useSlash)
            throws Exception {
        this(file, props.getSourceLanguage(), props.getTargetLanguage());
    }

    ExternalTMX(File file, Language sourceLang, Language targetLang) throws Exception {
        name = file.getName();
        // The whole file is read here, so a malformed file fails construction and the entry list
        // is fixed for the object's life.
        entries = read(file, sourceLang, targetLang);
    }

    public String getMemoryName() {
        return name;
    }

    public List<PrepareTMXEntry> getEntries() {
        return entries;
    }

    public IEntryCursor.TMXEntriesCursor browseAllEntries() {
        return new IEntryCursor.TMXEntriesCursor(entries);
    }

    /**
     * The entries that may match: the author and dates are tested where the entry has them, then
     * the expressions (all given ones when searchAnd, else any); the caller tests them again.
     */
    public Iterable<PrepareTMXEntry> search(int maxResults, TextExpression searchStrSrc,
            TextExpression searchStrTra, TextExpression searchStrNote, boolean searchAnd,
            TextExpression filterAuthor, long dateAfter, long dateBefore) {
        List<PrepareTMXEntry> result = new ArrayList<PrepareTMXEntry>();
        for (PrepareTMXEntry en : entries) {
            if (result.size() >= maxResults) {
                break;
            }
            // The changer counts as the author when present, else the creator; an entry with
            // neither passes the author filter.
            String author = en.changer != null ? en.changer : en.creator;
            if (filterAuthor != null && author != null && filterAuthor.searchString(author) == null) {
                continue;
            }
            // The date is the change date, else the creation date, and a zero date skips both date
            // tests. Long.MIN_VALUE and Long.MAX_VALUE mean no bound. The bounds are exclusive: an
            // entry dated exactly at dateAfter is dropped.
            long date = en.changeDate != 0 ? en.changeDate : en.creationDate;
            if (date != 0 && (dateBefore > Long.MIN_VALUE && date >= dateBefore
                    || dateAfter < Long.MAX_VALUE && date <= dateAfter)) {
                continue;
            }
            // The searched note is the note followed by one "type: value" line per property, so a
            // note expression can also match property values.
            StringBuilder note = new StringBuilder(en.note == null ? "" : en.note);
            for (TMXProp p : en.otherProperties) {
                note.append('\n').append(p.getType()).append(": ").append(p.getValue());
            }
            TextExpression[] exprs = { searchStrSrc, searchStrTra, searchStrNote };
            String[] texts = { en.source, en.translation, note.toString() };
            // If any given expression is a variable keeper, only the keeper expressions are
            // counted below.
            boolean keeper = false;
            for (TextExpression e : exprs) {
                keeper |= e != null && e.isVariableKeeper();
            }
            int given = 0;
            int found = 0;
            for (int i = 0; i < exprs.length; i++) {
                if (exprs[i] == null || keeper && !exprs[i].isVariableKeeper()) {
                    continue;
                }
                given++;
                if (texts[i] != null && exprs[i].searchString(texts[i]) != null) {
                    found++;
                }
            }
            // With searchAnd every counted expression must match; otherwise one match is enough,
            // and with none counted every entry that passed the filters is kept. Example: source
            // and translation expressions are given and only the source matches, so given is 2 and
            // found is 1; the entry is kept only when searchAnd is false.
            if (searchAnd ? found == given : found > 0 || given == 0) {
                result.add(en);
            }
        }
        return result;
    }

    /** Reads the units of a TMX file that hold both languages (compared by language part). */
    static List<PrepareTMXEntry> read(File file, Language sourceLang, Language targetLang) throws Exception {
        List<PrepareTMXEntry> result = new ArrayList<PrepareTMXEntry>();
        // A unit is kept only when find returns both segments; the entry made by readUnits is
        // reused, with its text filled in.
        for (Tu tu : readUnits(file)) {
            String src = find(tu.segs, sourceLang, null);
            // The source language is excluded so that, when source and target share a language
            // part, the fallback cannot return the source segment as the translation.
            String tra = find(tu.segs, targetLang, sourceLang);
            if (src != null && tra != null) {
                tu.entry.source = src;
                tu.entry.translation = tra;
                result.add(tu.entry);
            }
        }
        return result;
    }

    /** The target language of a memory: its first language other than the source one, or null. */
    static Language findTargetLanguage(File file, Language sourceLang) throws Exception {
        // Reads the whole file and returns the first segment language, in document order, whose
        // language part differs from the source's. A memory with only source-language segments
        // gives null.
        for (Tu tu : readUnits(file)) {
            for (String lang : tu.segs.keySet()) {
                if (!new Language(lang).getLanguage().equals(sourceLang.getLanguage())) {
                    return new Language(lang);
                }
            }
        }
        return null;
    }

    /**
     * Works in two passes: first an exact language match, then the first segment whose language
     * part matches and that is not equal to not. Example: looking for fr-FR among en-US and fr-CA
     * segments, the first pass finds nothing and the second returns the fr-CA text.
     */
    private static String find(Map<String, String> segs, Language lang, Language not) {
        for (Map.Entry<String, String> seg : segs.entrySet()) {
            Language l = new Language(seg.getKey());
            if (l.equals(lang)) {
                return seg.getValue();
            }
        }
        for (Map.Entry<String, String> seg : segs.entrySet()) {
            Language l = new Language(seg.getKey());
            if (l.getLanguage().equals(lang.getLanguage()) && (not == null || !l.equals(not))) {
                return seg.getValue();
            }
        }
        return null;
    }

    /** One translation unit: its data and its segments by language. */
    private static class Tu {
        final PrepareTMXEntry entry = new PrepareTMXEntry();
        /**
         * Keeps segments in document order, which the fallback pass and findTargetLanguage depend
         * on. A second segment with the same language tag replaces the first.
         */
        final Map<String, String> segs = new LinkedHashMap<String, String>();
    }

    private static List<Tu> readUnits(File file) throws Exception {
        List<Tu> units = new ArrayList<Tu>();
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // DTD support is off, so a document type declaration in the file is not processed.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        try (InputStream in = new FileInputStream(file)) {
            XMLStreamReader xml = factory.createXMLStreamReader(in);
            Tu tu = null;
            String lang = null;
            String propType = null;
            // Non-null only inside a prop, note or seg. It collects every character and CDATA
            // chunk, because the parser may split one element's text over several events.
            StringBuilder text = null;
            while (xml.hasNext()) {
                int ev = xml.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    switch (xml.getLocalName()) {
                    case "tu":
                        tu = new Tu();
                        tu.entry.otherProperties = new ArrayList<TMXProp>();
                        tu.entry.creator = xml.getAttributeValue(null, "creationid");
                        tu.entry.changer = xml.getAttributeValue(null, "changeid");
                        tu.entry.creationDate = parseDate(xml.getAttributeValue(null, "creationdate"));
                        tu.entry.changeDate = parseDate(xml.getAttributeValue(null, "changedate"));
                        break;
                    case "tuv":
                        // xml:lang is tried first, then a plain lang attribute; a tuv with neither
                        // leaves lang null, and its segment is then dropped.
                        lang = xml.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
                        if (lang == null) {
                            lang = xml.getAttributeValue(null, "lang");
                        }
                        break;
                    case "prop":
                        propType = xml.getAttributeValue(null, "type");
                        text = new StringBuilder();
                        break;
                    case "note":
                    case "seg":
                        text = new StringBuilder();
                        break;
                    default:
                        break;
                    }
                } else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA) {
                    if (text != null) {
                        text.append(xml.getText());
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT && tu != null) {
                    switch (xml.getLocalName()) {
                    case "tu":
                        units.add(tu);
                        tu = null;
                        break;
                    case "prop":
                        tu.entry.otherProperties.add(new TMXProp(propType, text.toString()));
                        text = null;
                        break;
                    case "note":
                        tu.entry.note = text.toString();
                        text = null;
                        break;
                    case "seg":
                        if (lang != null) {
                            tu.segs.put(lang, text.toString());
                        }
                        text = null;
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        return units;
    }

    private static long parseDate(String date) {
        if (date == null) {
            return 0;
        }
        // A new formatter is made per call, and the compact TMX form is read as UTC. Missing or
        // malformed dates give 0, which search treats as no date.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return fmt.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
