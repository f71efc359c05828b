/*
 * Loads a project folder into memory and writes it back. open parses every XLIFF file under
 * source/ into numbered entries and reads project_save.tmx into default translations (by source
 * text) and alternatives (by entry key). It also sorts the tm/ memories by target language, then
 * sets Core's project and fires LOAD. getTranslationInfo and setTranslation use the two maps under
 * the object's lock. save writes them back with file, id and path properties marking alternatives,
 * and compile merges the translations into copies of the sources under target/.
 */
package org.cymelix.core.data;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.cymelix.core.Core;
import org.cymelix.core.CoreEvents;
import org.cymelix.core.events.IProjectEventListener.PROJECT_CHANGE_TYPE;
import org.cymelix.core.matching.external.IExternalMemory;
import org.cymelix.filehooks.SdlxliffFileHook;
import org.cymelix.tokenizer.ITokenizer;
import org.cymelix.tokenizer.Tokenizer;
import org.cymelix.util.Language;
import org.cymelix.util.Log;
import org.cymelix.util.TMXProp;
import org.cymelix.util.TMXWriter2;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A project folder: XLIFF sources, project_save.tmx, tm/ memories.
 */
public class RealProject implements IProject {
    public static final String SAVE_FILE = "project_save.tmx";

    /** Inline tags as the editor shows them, e.g. &lt;g1&gt;, &lt;/g1&gt;, &lt;x2/&gt;. */
    private static final Pattern TAG = Pattern.compile("<(/?)([a-z]+)(\\d+)(/?)>");

    private final ProjectProperties props;
    private final ITokenizer sourceTokenizer;
    private final List<SourceTextEntry> entries = new ArrayList<SourceTextEntry>();
    /**
     * Filled once by load; these back isOrphaned and the entry lookup in compile.
     */
    private final Map<EntryKey, SourceTextEntry> entriesByKey = new HashMap<EntryKey, SourceTextEntry>();
    private final Set<String> sourceTexts = new HashSet<String>();
    private final ProjectTMX projectTMX = new ProjectTMX();
    /**
     * Keyed by file path, so memories are listed in path order.
     */
    private final Map<String, IExternalMemory> transMemories = new TreeMap<String, IExternalMemory>();
    private final Map<Language, ProjectTMX> otherTargetLanguageTMs = new HashMap<Language, ProjectTMX>();

    public RealProject(ProjectProperties props) {
        this.props = props;
        sourceTokenizer = new Tokenizer(props.getSourceLanguage());
    }

    /** Opens the project folder, makes it Core's project and tells the listeners. */
    public static RealProject open(File dir) throws Exception {
        // load finishes before Core and the listeners see the project, so listeners find every
        // entry and translation in place.
        RealProject project = new RealProject(new ProjectProperties(dir));
        project.load();
        Core.setProject(project);
        CoreEvents.fireProjectChange(PROJECT_CHANGE_TYPE.LOAD);
        return project;
    }

    /** Forgets the project and tells the listeners it is closed. */
    public void close() {
        Core.setProject(null);
        CoreEvents.fireProjectChange(PROJECT_CHANGE_TYPE.CLOSE);
    }

    private void load() throws Exception {
        for (String file : sourceFiles()) {
            Document doc = parse(new File(props.getSourceRoot() + file));
            for (Element tu : transUnits(doc)) {
                Element source = child(tu, "source");
                if (source == null) {
                    continue;
                }
                Element target = child(tu, "target");
                Element note = child(tu, "note");
                String translation = target == null ? null : inlineText(target);
                // The key holds the path relative to source/ and the resname, or null without one;
                // compile rebuilds the same key to find the entry again.
                EntryKey key = new EntryKey(file, tu.getAttribute("id"),
                        tu.hasAttribute("resname") ? tu.getAttribute("resname") : null);
                // Entries are numbered from 1 in file order, then document order. An empty target
                // counts as no translation.
                SourceTextEntry ste = new SourceTextEntry(key, entries.size() + 1, inlineText(source),
                        note == null ? null : note.getTextContent(),
                        translation == null || translation.isEmpty() ? null : translation, sdlInfo(tu));
                entries.add(ste);
                entriesByKey.put(key, ste);
                sourceTexts.add(ste.getSrcText());
            }
        }
        File save = new File(props.getProjectRoot(), SAVE_FILE);
        if (save.exists()) {
            for (PrepareTMXEntry e : ExternalTMX.read(save, props.getSourceLanguage(), props.getTargetLanguage())) {
                // Units without a file property are defaults keyed by source text. Units with one
                // are alternatives: their file, id and path properties become the key and are
                // removed, so save does not write them twice. A later unit with the same key or
                // source replaces an earlier one.
                String file = e.getPropValue("file");
                if (file == null) {
                    projectTMX.defaults.put(e.source, new TMXEntry(e, true));
                    continue;
                }
                EntryKey key = new EntryKey(file, e.getPropValue("id"), e.getPropValue("path"));
                e.otherProperties.removeIf(p -> p.getType().equals("file") || p.getType().equals("id")
                        || p.getType().equals("path"));
                projectTMX.alternatives.put(key, new TMXEntry(e, false));
            }
        }
        File tmDir = new File(props.getTMRoot());
        if (tmDir.isDirectory()) {
            for (File tmx : listFiles(tmDir.toPath(), ".tmx")) {
                try {
                    Language lang = ExternalTMX.findTargetLanguage(tmx, props.getSourceLanguage());
                    // A memory with no language besides the source, or whose target shares the
                    // project target's language part, is used for matching. Any other goes, by
                    // language, into otherTargetLanguageTMs as defaults.
                    if (lang == null || lang.getLanguage().equals(props.getTargetLanguage().getLanguage())) {
                        transMemories.put(tmx.getPath(), new ExternalTMX(props, tmx, false, false));
                    } else {
                        ProjectTMX other = otherTargetLanguageTMs.computeIfAbsent(lang, l -> new ProjectTMX());
                        for (PrepareTMXEntry e : ExternalTMX.read(tmx, props.getSourceLanguage(), lang)) {
                            other.defaults.put(e.source, new TMXEntry(e, true));
                        }
                    }
                } catch (Exception e) {
                    // A memory that fails to load is logged and skipped, so the project still
                    // opens.
                    Log.logErrorRB(e, "TF_TM_LOAD_ERROR", tmx.getPath());
                }
            }
        }
    }

    /** Source files relative to source/, with / as separator, sorted. */
    private List<String> sourceFiles() throws Exception {
        Path root = new File(props.getSourceRoot()).toPath();
        if (!root.toFile().isDirectory()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<String>();
        for (String ext : new String[] { ".xlf", ".xliff", ".sdlxliff" }) {
            for (File f : listFiles(root, ext)) {
                // Paths use / on every platform, so keys saved in project_save.tmx still match
                // when the project is opened elsewhere.
                result.add(root.relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
            }
        }
        // All extensions are sorted together, so entry numbering follows path order rather than
        // extension order.
        Collections.sort(result);
        return result;
    }

    private static List<File> listFiles(Path root, String ext) throws Exception {
        try (Stream<Path> files = Files.walk(root)) {
            // Files.walk descends into subfolders, and the extension test ignores letter case.
            return files.filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(ext) && Files.isRegularFile(p))
                    .sorted().map(Path::toFile).collect(Collectors.toList());
        }
    }

    private static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName, which returns null without it. The
        // resolver answers every external entity or DTD with empty input, so nothing outside the
        // file is read.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return builder.parse(file);
    }

    private static List<Element> transUnits(Document doc) {
        List<Element> result = new ArrayList<Element>();
        // The "*" wildcard matches trans-units in any namespace, returned in document order.
        NodeList list = doc.getElementsByTagNameNS("*", "trans-unit");
        for (int i = 0; i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    private static Element child(Element parent, String name) {
        // Only direct children are checked, in any namespace; the first element with the name
        // wins.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The text of a source or target, inline elements shown as short tags such as &lt;x1/&gt;. */
    private static String inlineText(Node node) {
        StringBuilder out = new StringBuilder();
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                String id = e.getAttribute("id");
                // getAttribute gives "" when id is absent. mrk and id-less elements contribute
                // only their content, an element with children becomes a tag pair, and an empty
                // one becomes a single tag. Example: <g id="1">Hi</g> gives <g1>Hi</g1>, and an
                // empty x with id 2 gives <x2/>. Comments and processing instructions are skipped.
                if ("mrk".equals(e.getLocalName()) || id.isEmpty()) {
                    out.append(inlineText(e));
                } else if (e.hasChildNodes()) {
                    out.append('<').append(e.getLocalName()).append(id).append('>').append(inlineText(e))
                            .append("</").append(e.getLocalName()).append(id).append('>');
                } else {
                    out.append('<').append(e.getLocalName()).append(id).append("/>");
                }
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                out.append(n.getNodeValue());
            }
        }
        return out.toString();
    }

    /** The sdl:seg values of an .sdlxliff trans-unit: who made its translation and when. */
    private static SourceTextEntry.SourceTranslationEntry sdlInfo(Element tu) {
        SourceTextEntry.SourceTranslationEntry info = new SourceTextEntry.SourceTranslationEntry();
        // Searches every descendant value element, so a later value with the same key overwrites
        // an earlier one.
        NodeList values = tu.getElementsByTagNameNS("*", "value");
        for (int i = 0; i < values.getLength(); i++) {
            Element v = (Element) values.item(i);
            String text = v.getTextContent().trim();
            switch (v.getAttribute("key")) {
            case "created_by":
                info.creator = text;
                break;
            case "created_on":
                info.creationDate = parseSdlDate(text);
                break;
            case "last_modified_by":
                info.changer = text;
                break;
            case "modified_on":
                info.changeDate = parseSdlDate(text);
                break;
            default:
                break;
            }
        }
        return info;
    }

    private static long parseSdlDate(String text) {
        // Tries each form in turn, in the default time zone with US month and AM/PM names; the
        // first that parses wins, and none parsing gives 0.
        for (String format : new String[] { "M/d/yyyy h:mm:ss a", "yyyy-MM-dd'T'HH:mm:ss", "M/d/yyyy H:mm:ss" }) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text).getTime();
            } catch (Exception e) {
                // try the next form
            }
        }
        return 0;
    }

    public List<SourceTextEntry> getAllEntries() {
        return entries;
    }

    public synchronized TMXEntry getTranslationInfo(SourceTextEntry ste) {
        // An alternative for this entry wins over the default for its source text. With neither, a
        // new entry with a null translation is returned instead of null.
        TMXEntry alternative = projectTMX.alternatives.get(ste.getKey());
        if (alternative != null) {
            return alternative;
        }
        TMXEntry def = projectTMX.defaults.get(ste.getSrcText());
        if (def != null) {
            return def;
        }
        PrepareTMXEntry empty = new PrepareTMXEntry();
        empty.source = ste.getSrcText();
        return new TMXEntry(empty, true);
    }

    public synchronized void setTranslation(SourceTextEntry ste, PrepareTMXEntry trans, boolean defaultTranslation) {
        // The passed object is changed: its source is overwritten with the entry's text.
        trans.source = ste.getSrcText();
        if (defaultTranslation) {
            // Setting a default removes this entry's alternative, so the default shows from then
            // on. A null translation removes the default for every entry that shares the source
            // text.
            projectTMX.alternatives.remove(ste.getKey());
            if (trans.translation == null) {
                projectTMX.defaults.remove(ste.getSrcText());
            } else {
                projectTMX.defaults.put(ste.getSrcText(), new TMXEntry(trans, true));
            }
        } else if (trans.translation == null) {
            projectTMX.alternatives.remove(ste.getKey());
        } else {
            projectTMX.alternatives.put(ste.getKey(), new TMXEntry(trans, false));
        }
    }

    public void iterateByDefaultTranslations(DefaultTranslationsIterator it) {
        Map<String, TMXEntry> copy;
        // The map is copied under the lock and the callback runs outside it, so callbacks may call
        // back into this project, and changes made meanwhile are not seen. Defaults come sorted by
        // source text.
        synchronized (this) {
            copy = new TreeMap<String, TMXEntry>(projectTMX.defaults);
        }
        copy.forEach(it::iterate);
    }

    public void iterateByMultipleTranslations(MultipleTranslationsIterator it) {
        Map<EntryKey, TMXEntry> copy;
        synchronized (this) {
            // A HashMap copy, so alternatives reach the callback in no defined order.
            copy = new HashMap<EntryKey, TMXEntry>(projectTMX.alternatives);
        }
        copy.forEach(it::iterate);
    }

    public boolean isOrphaned(String source) {
        // Built by load; a saved translation whose source or key matches no loaded entry counts as
        // orphaned.
        return !sourceTexts.contains(source);
    }

    public boolean isOrphaned(EntryKey entry) {
        return !entriesByKey.containsKey(entry);
    }

    public Map<String, IExternalMemory> getTransMemories() {
        return transMemories;
    }

    public Map<Language, ProjectTMX> getOtherTargetLanguageTMs() {
        return otherTargetLanguageTMs;
    }

    public ProjectProperties getProjectProperties() {
        return props;
    }

    public ITokenizer getSourceTokenizer() {
        return sourceTokenizer;
    }

    /** Writes the translations to project_save.tmx. */
    public synchronized void save() throws Exception {
        File file = new File(props.getProjectRoot(), SAVE_FILE);
        TMXWriter2 writer = new TMXWriter2(file, props.getSourceLanguage(), props.getTargetLanguage(), true, true,
                true);
        // Defaults are written first, then alternatives, and SAVE fires only after the writer is
        // closed.
        for (TMXEntry e : projectTMX.defaults.values()) {
            writer.writeEntry(e.source, e.translation, e.note, e.creator, e.creationDate, e.changer, e.changeDate,
                    propList(e, null));
        }
        for (Map.Entry<EntryKey, TMXEntry> en : projectTMX.alternatives.entrySet()) {
            TMXEntry e = en.getValue();
            writer.writeEntry(e.source, e.translation, e.note, e.creator, e.creationDate, e.changer, e.changeDate,
                    propList(e, en.getKey()));
        }
        writer.close();
        CoreEvents.fireProjectChange(PROJECT_CHANGE_TYPE.SAVE);
    }

    /**
     * Builds a flat list of type and value pairs. Example: an alternative keyed a/b.xlf, id 7,
     * with no resname gets file, a/b.xlf, id, 7 after its own properties, which load turns back
     * into the key.
     */
    private static List<String> propList(TMXEntry e, EntryKey key) {
        List<String> list = new ArrayList<String>();
        if (e.otherProperties != null) {
            for (TMXProp p : e.otherProperties) {
                list.add(p.getType());
                list.add(p.getValue());
            }
        }
        if (key != null) {
            list.addAll(List.of("file", key.file, "id", key.id));
            if (key.path != null) {
                list.addAll(List.of("path", key.path));
            }
        }
        return list;
    }

    /**
     * Writes each source file to target/ with the translations as targets; runs the Trados hook on
     * .sdlxliff files and throws the first error it reports.
     */
    public void compile() throws Exception {
        Exception hookError = null;
        for (String file : sourceFiles()) {
            Document doc = parse(new File(props.getSourceRoot() + file));
            for (Element tu : transUnits(doc)) {
                Element source = child(tu, "source");
                // Uses the same key that load built. Units with no source, units not loaded, and
                // untranslated units keep their original target.
                SourceTextEntry ste = entriesByKey.get(new EntryKey(file, tu.getAttribute("id"),
                        tu.hasAttribute("resname") ? tu.getAttribute("resname") : null));
                if (source == null || ste == null) {
                    continue;
                }
                String translation = getTranslationInfo(ste).translation;
                if (translation == null) {
                    continue;
                }
                Element target = child(tu, "target");
                if (target == null) {
                    // A missing target is created with the source's namespace and prefix and
                    // placed right after the source; when the source is last, insertBefore with
                    // null appends it.
                    target = doc.createElementNS(source.getNamespaceURI(), source.getPrefix() == null ? "target"
                            : source.getPrefix() + ":target");
                    tu.insertBefore(target, source.getNextSibling());
                }
                while (target.getFirstChild() != null) {
                    target.removeChild(target.getFirstChild());
                }
                appendInline(target, translation);
            }
            File out = new File(props.getTargetRoot() + file);
            // Creates the target/ subfolders that mirror the relative path.
            out.getParentFile().mkdirs();
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(doc), new StreamResult(out));
            if (file.toLowerCase(Locale.ROOT).endsWith(".sdlxliff")) {
                SdlxliffFileHook hook = new SdlxliffFileHook();
                hook.postCompile(new File(props.getTargetRoot()), file);
                // Only the first hook error is kept: the remaining files are still written and
                // COMPILE fires before it is thrown.
                if (hook.lastCompileException != null && hookError == null) {
                    hookError = hook.lastCompileException;
                }
            }
        }
        CoreEvents.fireProjectChange(PROJECT_CHANGE_TYPE.COMPILE);
        if (hookError != null) {
            throw hookError;
        }
    }

    /** Appends the text to the element, short tags such as &lt;g1&gt; turned back into elements. */
    private static void appendInline(Element parent, String text) {
        Document doc = parent.getOwnerDocument();
        Element current = parent;
        // current tracks the open element. An opening tag appends a new element and descends into
        // it, and a self-closing one appends without descending. Any closing tag, whatever its
        // name, climbs one level but never above parent. Text not fitting the TAG pattern, such as
        // an id with letters, stays literal. Example: "A <g1>b</g1>" gives the text "A " and then
        // a g element with id 1 holding "b".
        Matcher m = TAG.matcher(text);
        int last = 0;
        while (m.find()) {
            current.appendChild(doc.createTextNode(text.substring(last, m.start())));
            last = m.end();
            if (!m.group(1).isEmpty()) {
                if (current != parent) {
                    current = (Element) current.getParentNode();
                }
                continue;
            }
            Element e = doc.createElementNS(parent.getNamespaceURI(), m.group(2));
            e.setAttribute("id", m.group(3));
            current.appendChild(e);
            if (m.group(4).isEmpty()) {
                current = e;
            }
        }
        current.appendChild(doc.createTextNode(text.substring(last)));
    }
}
