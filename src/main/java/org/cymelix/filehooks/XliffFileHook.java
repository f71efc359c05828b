package org.cymelix.filehooks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cymelix.core.Core;
import org.cymelix.util.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the native target file of a compiled XLIFF without any external program (cross-compile):
 * the original embedded as base64 in {@code <internal-file>} is decoded, each source text is
 * replaced by its translation, and the result is written to target-native/ in the project.
 * Text files are changed as they are, or with {@code & < >} written as entities (HTML, XML); a zip
 * file (e.g. .docx) has its XML entries changed.
 */
public class XliffFileHook {

    /** The original attribute, written {@code original="..."} or {@code original = "..."}. */
    public static final Pattern ORI_FIND_PATTERN = Pattern.compile("\\boriginal\\s*=\\s*\"([^\"]*)\"");

    private static final Pattern FILE_TAG = Pattern.compile("<file\\s[^>]*>");
    private static final Pattern SRC_LANG = Pattern.compile("\\bsource-language\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern TRA_LANG = Pattern.compile("\\btarget-language\\s*=\\s*\"([^\"]*)\"");

    /** The error of the last postCompile, shown by the project's compile; null when it went well. */
    public Exception lastCompileException;

    /** Canonical path of the native file written by the last postCompile. */
    protected String nativeTarget;

    /** What the first {@code <file>} element of an XLIFF says. Languages are null when absent. */
    static class FileInfo {
        File original;
        String srcLang;
        String traLang;
    }

    /**
     * Cross-compiles destDir/sourcePattern (a compiled XLIFF) to target-native/&lt;original name&gt;.
     */
    public void postCompile(File destDir, String sourcePattern) {
        try {
            File xliff = new File(destDir, sourcePattern);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document doc = factory.newDocumentBuilder().parse(xliff);

            NodeList internal = doc.getElementsByTagName("internal-file");
            if (internal.getLength() == 0) {
                throw new IOException(xliff + ": no <internal-file> holding the original document");
            }
            byte[] data = Base64.getMimeDecoder().decode(internal.item(0).getTextContent().trim());

            Map<String, String> translations = new HashMap<>();
            NodeList units = doc.getElementsByTagName("trans-unit");
            for (int i = 0; i < units.getLength(); i++) {
                Element unit = (Element) units.item(i);
                NodeList src = unit.getElementsByTagName("source");
                NodeList tra = unit.getElementsByTagName("target");
                if (src.getLength() > 0 && tra.getLength() > 0 && !src.item(0).getTextContent().isEmpty()
                        && !tra.item(0).getTextContent().isEmpty()) {
                    translations.put(src.item(0).getTextContent(), tra.item(0).getTextContent());
                }
            }

            String original = readOriginalFileInfo(xliff).original.getPath();
            String name = original.substring(Math.max(original.lastIndexOf('/'), original.lastIndexOf('\\')) + 1);
            File dest = new File(Core.getProject().getProjectProperties().getProjectRoot(), "target-native");
            dest.mkdirs();
            dest = new File(dest, name);

            if (data.length > 1 && data[0] == 'P' && data[1] == 'K') {
                data = replaceInZip(data, translations);
            } else {
                data = replaceAll(new String(data, StandardCharsets.UTF_8), translations, false)
                        .getBytes(StandardCharsets.UTF_8);
            }
            Files.write(dest.toPath(), data);
            nativeTarget = dest.getCanonicalPath();
        } catch (Exception e) {
            lastCompileException = e;
            Log.log(e);
        }
    }

    /** Replaces the sources in every .xml entry of the zip; other entries are copied. */
    private static byte[] replaceInZip(byte[] zip, Map<String, String> translations) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
                ZipOutputStream zout = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                byte[] content = in.readAllBytes();
                if (e.getName().endsWith(".xml")) {
                    content = replaceAll(new String(content, StandardCharsets.UTF_8), translations, true)
                            .getBytes(StandardCharsets.UTF_8);
                }
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(content);
                zout.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * Replaces every source text by its translation in one pass, longest sources first, so a
     * source inside a longer one or inside a translation is not replaced twice.
     */
    private static String replaceAll(String text, Map<String, String> translations, boolean xml) {
        if (translations.isEmpty()) {
            return text;
        }
        Map<String, String> map = new HashMap<>();
        translations.forEach((s, t) -> {
            map.put(xml ? escape(s) : s, xml ? escape(t) : t);
            map.putIfAbsent(escape(s), escape(t));
        });
        Pattern p = Pattern.compile(map.keySet().stream().sorted((a, b) -> b.length() - a.length())
                .map(Pattern::quote).collect(Collectors.joining("|")));
        return p.matcher(text).replaceAll(m -> Matcher.quoteReplacement(map.get(m.group())));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The file named by the first original attribute of the XLIFF. */
    protected File readOriginalFileName(String xliffPath) throws IOException {
        return readOriginalFileInfo(new File(xliffPath)).original;
    }

    /** Reads original, source-language and target-language of the first {@code <file>} element. */
    static FileInfo readOriginalFileInfo(File xliff) throws IOException {
        String text = Files.readString(xliff.toPath(), StandardCharsets.UTF_8);
        Matcher tag = FILE_TAG.matcher(text);
        if (!tag.find()) {
            throw new IOException(xliff + ": no <file> element");
        }
        Matcher ori = ORI_FIND_PATTERN.matcher(tag.group());
        if (!ori.find()) {
            throw new IOException(xliff + ": no original attribute");
        }
        FileInfo info = new FileInfo();
        info.original = new File(ori.group(1));
        Matcher m = SRC_LANG.matcher(tag.group());
        info.srcLang = m.find() ? m.group(1) : null;
        m = TRA_LANG.matcher(tag.group());
        info.traLang = m.find() ? m.group(1) : null;
        return info;
    }

    /** Decodes the base64 text and writes it to the named file. */
    static void base64ToFile(StringBuffer base64, String fileName) throws IOException {
        Files.write(Paths.get(fileName), Base64.getMimeDecoder().decode(base64.toString().trim()));
    }
}
