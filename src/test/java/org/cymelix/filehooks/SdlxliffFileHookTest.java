/*
 * Tests compiling projects whose source files are SDLXLIFF documents. The output goes either
 * through a configured command line or through a built-in cross-compile. Each test first sets
 * every Trados preference through prefs, opens a project with every entry translated from the DE
 * table, and then calls compile. The files are generated with the original document embedded in
 * them. The last test calls the lookup that maps an SDLXLIFF file to a folder of Trados projects
 * by project and file name models, and the reader of the file's original name and languages.
 */
package org.cymelix.filehooks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.cymelix.TestProjects;
import org.cymelix.core.data.PrepareTMXEntry;
import org.cymelix.core.data.RealProject;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.util.Preferences;
import org.junit.jupiter.api.Test;

class SdlxliffFileHookTest {
    /**
     * Absolute path of a stub converter script, followed by a "%s" placeholder where the arguments
     * go.
     */
    static final String STUB = new File("stubs/trados/TradosCommandLine").getAbsolutePath() + " %s";
    /**
     * Translation table used by project for every entry. A source missing from it gets a null
     * translation.
     */
    static final Map<String, String> DE = Map.of("Hello world.", "Hallo Welt.", "Good bye.", "Auf Wiedersehen.",
            "Profit & loss", "Gewinn & Verlust");
    static final String TEXT = "Hello world.\nGood bye.\n";
    static final String TEXT_DE = "Hallo Welt.\nAuf Wiedersehen.\n";

    /**
     * Builds a minimal SDLXLIFF document. It has the given original path, a target language
     * attribute only when traLang is not null, and the original document base64-encoded in the
     * header. Two units always follow, "Hello world." and "Good bye."; callers edit the result
     * with replace to change the second one.
     */
    static String sdlxliff(String original, String traLang, byte[] content) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xliff version=\"1.2\""
                + " xmlns=\"urn:oasis:names:tc:xliff:document:1.2\" xmlns:sdl=\"http://sdl.com/FileTypes/SdlXliff/1.0\">\n"
                + "<file original=\"" + original + "\" source-language=\"en-US\""
                + (traLang == null ? "" : " target-language=\"" + traLang + "\"") + " datatype=\"x-sdlfilterframework2\">\n"
                + "<header><reference><internal-file form=\"base64\">" + Base64.getEncoder().encodeToString(content)
                + "</internal-file></reference></header><body>\n");
        int id = 0;
        for (String src : new String[] { "Hello world.", "Good bye." }) {
            b.append("<trans-unit id=\"").append(++id).append("\"><source>").append(src).append("</source>")
                    .append("<sdl:seg-defs><sdl:seg id=\"1\" conf=\"Draft\"/></sdl:seg-defs></trans-unit>\n");
        }
        return b.append("</body></file></xliff>\n").toString();
    }

    /** Opens a project with the given source/ files (name, content pairs), all entries translated. */
    static RealProject project(String... files) throws Exception {
        File dir = TestProjects.newProject("en-US", "de-DE");
        for (int i = 0; i < files.length; i += 2) {
            TestProjects.write(dir, "source/" + files[i], files[i + 1]);
        }
        RealProject p = TestProjects.open(dir);
        for (SourceTextEntry ste : p.getAllEntries()) {
            PrepareTMXEntry t = new PrepareTMXEntry();
            t.source = ste.getSrcText();
            t.translation = DE.get(ste.getSrcText());
            p.setTranslation(ste, t, true);
        }
        return p;
    }

    /**
     * Sets every Trados preference each time, so no value left by an earlier test changes the
     * outcome. The rename method is always on and the Trados path is always empty.
     */
    static void prefs(String commandLine, boolean crossCompile, String projPath, String projModel, String fileModel) {
        Preferences.setPreference("trados_command_line", commandLine);
        Preferences.setPreference("trados_use_cross_compile", crossCompile);
        Preferences.setPreference("trados_rename_method", true);
        Preferences.setPreference("trados_path", "");
        Preferences.setPreference("trados_proj_path", projPath);
        Preferences.setPreference("trados_proj_model", projModel);
        Preferences.setPreference("trados_file_model", fileModel);
    }

    /** Two Trados projects, each holding de-DE/ACME_doc.txt.sdlxliff. */
    static File tradosProjects() throws Exception {
        File trados = TestProjects.newProject("en-US", "de-DE");
        for (String proj : new String[] { "Proj-ACME", "Proj-OTHER" }) {
            TestProjects.write(trados, proj + "/" + proj + ".sdlproj", "<Project/>");
            TestProjects.write(trados, proj + "/de-DE/ACME_doc.txt.sdlxliff", "old");
        }
        return trados;
    }

    static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    @Test
    void compileWithoutCommandLineNorCrossCompileFails() throws Exception {
        prefs("", false, "", "", "");
        RealProject p = project("doc.txt.sdlxliff", sdlxliff("C:\\work\\doc.txt", "de-DE", TEXT.getBytes()));
        // With neither a command line nor cross-compile set, compile must throw, and the assert
        // prints the message if it has the wrong start.
        Exception e = assertThrows(Exception.class, p::compile);
        assertTrue(e.getMessage().startsWith("Trados command line path not configured"), e.getMessage());
    }

    @Test
    void crossCompileWritesTranslatedTextAndZipOriginals() throws Exception {
        // A small zip that stands in for a .docx file, holding one word/document.xml entry with
        // both source sentences.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("word/document.xml"));
            out.write("<w:t>Hello world.</w:t><w:t>Good bye.</w:t>".getBytes(StandardCharsets.UTF_8));
        }
        prefs("", true, "", "", "");
        // Three cases in one project. The first has a Windows original path. The second is a zip
        // under sub/ with a Unix path. The third is HTML whose second unit is replaced by "Profit
        // &amp; loss", so an escaped ampersand in the source must come back escaped in the
        // translation.
        RealProject p = project("doc.txt.sdlxliff", sdlxliff("C:\\work\\doc.txt", "de-DE", TEXT.getBytes()),
                "sub/doc.docx.sdlxliff", sdlxliff("/home/me/doc.docx", "de-DE", zip.toByteArray()),
                "page.html.sdlxliff", sdlxliff("page.html", "de-DE", "<p>Hello world.</p><p>Profit &amp; loss</p>"
                        .getBytes()).replace("Good bye.", "Profit &amp; loss"));
        p.compile();
        // The outputs are named after the last part of the original path and land directly in
        // target-native. For example, "C:\work\doc.txt" gives doc.txt, and sub/doc.docx.sdlxliff
        // gives doc.docx with no sub folder.
        File nativeDir = new File(p.getProjectProperties().getProjectRoot(), "target-native");
        assertEquals(TEXT_DE, read(new File(nativeDir, "doc.txt")));
        assertEquals("<p>Hallo Welt.</p><p>Gewinn &amp; Verlust</p>", read(new File(nativeDir, "page.html")));
        try (ZipFile docx = new ZipFile(new File(nativeDir, "doc.docx"))) {
            assertEquals("<w:t>Hallo Welt.</w:t><w:t>Auf Wiedersehen.</w:t>",
                    new String(docx.getInputStream(docx.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void commandLineBuildsInTradosProjectElseInLocalStudio() throws Exception {
        File trados = tradosProjects();
        // a converter with much error output does not block the export
        File noisy = new File(trados, "noisy.sh");
        // The script writes 20000 lines to standard error and then execs the stub, turning the
        // "%s" placeholder into "$@" so that all arguments are passed on. If that output were left
        // unread the child could stall, and the preemptive timeout turns such a hang into a
        // failure after 60 seconds.
        Files.writeString(noisy.toPath(), "#!/bin/sh\nyes '[Warning] noise' | head -n 20000 >&2\nexec " + STUB.replace(" %s", " \"$@\"\n"));
        noisy.setExecutable(true);
        String command = noisy.getPath() + " %s";
        // The file model "*_" takes "ACME" from "ACME_doc.txt". It fills "$1" in the project model
        // "Proj-$1", so the build runs in Proj-ACME, and the "-existingProject" output name shows
        // that path was taken.
        prefs(command, false, trados.getPath(), "Proj-$1", "*_");
        RealProject p = project("ACME_doc.txt.sdlxliff", sdlxliff("/nowhere/ACME_doc.txt", "de-DE", TEXT.getBytes()));
        assertTimeoutPreemptively(Duration.ofSeconds(60), p::compile);
        String root = p.getProjectProperties().getProjectRoot();
        assertEquals(TEXT_DE, read(new File(root, "target-native/ACME_doc-existingProject.txt")));
        assertFalse(new File(trados, "Proj-OTHER/de-DE/ACME_doc.txt").exists());

        // a projects folder missing here: a local Studio project is created
        prefs(command, false, new File(trados, "missing").getPath(), "", "");
        assertTimeoutPreemptively(Duration.ofSeconds(60), p::compile);
        assertEquals(TEXT_DE, read(new File(root, "target-native/ACME_doc-dummyProject.txt")));
        // The fallback build leaves a Studio project file under the project root and an output
        // named "-dummyProject".
        assertTrue(new File(root, "Studio/Studio.sdlproj").exists());
    }

    @Test
    void projectAndFileModelsSelectTheTradosProject() throws Exception {
        File trados = tradosProjects();
        File xliff = new File(trados, "x.sdlxliff");
        Files.writeString(xliff.toPath(), sdlxliff("/nowhere/ACME_doc.txt", "de-DE", TEXT.getBytes()));
        prefs(STUB, false, trados.getPath(), "Proj-$1", "*_");
        // The result is the SDLXLIFF file inside the chosen project, under its de-DE folder, not
        // the project folder.
        assertEquals(new File(trados, "Proj-ACME/de-DE/ACME_doc.txt.sdlxliff"), SdlxliffFileHook.findTradosProject(xliff.getPath()));
        // the file model does not match: $1 stays in the project model, which then matches no folder
        prefs(STUB, false, trados.getPath(), "Proj-$1", "ZZZ*");
        assertNull(SdlxliffFileHook.findTradosProject(xliff.getPath()));
        // With an empty file model, the project model is matched by its wildcard alone, and
        // "*-OTHER" selects Proj-OTHER.
        prefs(STUB, false, trados.getPath(), "*-OTHER", "");
        assertEquals(new File(trados, "Proj-OTHER/de-DE/ACME_doc.txt.sdlxliff"), SdlxliffFileHook.findTradosProject(xliff.getPath()));

        // Rewritten without a target language, the file reports a null traLang. The original path
        // is kept exactly as written, backslashes included.
        Files.writeString(xliff.toPath(), sdlxliff("C:\\work\\doc.txt", null, TEXT.getBytes()));
        XliffFileHook.FileInfo info = XliffFileHook.readOriginalFileInfo(xliff);
        assertEquals("C:\\work\\doc.txt", info.original.getPath());
        assertEquals("en-US", info.srcLang);
        assertNull(info.traLang);
    }
}
