/*
 * End-to-end tests of a real project opened from a temp folder: an XLIFF source with inline g
 * tags, a tab-separated glossary and two TMX memories, one in the target language and one in
 * another, are loaded, translated, saved, reopened and compiled, and a preferences dialog is
 * driven through Swing. Each test builds its own folder through makeProject or TestProjects. GUI
 * steps run on the event thread through invokeAndWait, and an empty invokeAndWait afterwards lets
 * queued work finish before the assertions.
 */
package org.cymelix.core.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.cymelix.TestProjects;
import org.cymelix.core.Core;
import org.cymelix.util.Language;
import org.cymelix.util.Preferences;
import org.cymelix.util.StaticUtils;
import org.junit.jupiter.api.Test;

public class RealProjectTest {

    /**
     * String.format fills two placeholders, the language code of the second tuv and its segment
     * text; the English source is always Hello.
     */
    private static final String TMX = "<tmx version=\"1.4\"><header srclang=\"en\"/><body>"
            + "<tu><tuv xml:lang=\"en\"><seg>Hello</seg></tuv><tuv xml:lang=\"%s\"><seg>%s</seg></tuv></tu>"
            + "</body></tmx>";

    private File makeProject() throws Exception {
        // The fr-FR target decides which memory is a project memory and which one is filed under
        // other target languages.
        File dir = TestProjects.newProject("en-US", "fr-FR");
        // Unit u1 has a resname, an inline g tag, a target and a note; u2 has only a source, so it
        // starts untranslated.
        TestProjects.write(dir, "source/sub/a.xlf", "<?xml version=\"1.0\"?>\n"
                + "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\"><file original=\"a.txt\">"
                + "<body><trans-unit id=\"u1\" resname=\"greeting\"><source>Hello <g id=\"1\">world</g></source>"
                + "<target>Bonjour <g id=\"1\">monde</g></target><note>first</note></trans-unit>"
                + "<trans-unit id=\"u2\"><source>The cat sleeps</source></trans-unit></body></file></xliff>");
        // One glossary line: source term, target term and comment, separated by tabs.
        TestProjects.write(dir, "glossary/terms.txt", "cat\tchat\tanimal\n");
        TestProjects.write(dir, "tm/fr.tmx", String.format(TMX, "fr-FR", "Salut"));
        TestProjects.write(dir, "tm/de.tmx", String.format(TMX, "de-DE", "Hallo"));
        return dir;
    }

    @Test
    public void projectOpensFromTheMainWindowWithEntriesMemoriesAndGlossary() throws Exception {
        File dir = makeProject();
        // Opening another project first creates the main window, so openProject below replaces a
        // project that is already open.
        TestProjects.open(TestProjects.newProject("en", "fr"));
        SwingUtilities.invokeAndWait(() -> Core.getMainWindow().openProject(dir));
        // The empty task runs after everything openProject queued on the event thread, so the
        // assertions see the loaded project.
        SwingUtilities.invokeAndWait(() -> {
        });

        IProject project = Core.getProject();
        List<SourceTextEntry> entries = project.getAllEntries();
        assertEquals(2, entries.size());
        SourceTextEntry first = entries.get(0);
        // Inline tags are expected in a short form, g followed by the id, in both the source text
        // and the translation from the file.
        assertEquals("Hello <g1>world</g1>", first.getSrcText());
        assertEquals("Bonjour <g1>monde</g1>", first.getSourceTranslation());
        assertEquals("first", first.getComment());
        // The key holds the path below source/, the unit id and the resname.
        assertEquals(new EntryKey("sub/a.xlf", "u1", "greeting"), first.getKey());
        assertNull(project.getTranslationInfo(entries.get(1)).translation);
        assertEquals(first, Core.getEditor().getCurrentEntry());

        // Only the fr-FR memory is a project memory; the de-DE one is expected among other target
        // languages, keyed by its Language.
        assertEquals(1, project.getTransMemories().size());
        assertEquals("Salut", ((ExternalTMX) project.getTransMemories().values().iterator().next()).getEntries()
                .get(0).translation);
        assertEquals("Hallo", project.getOtherTargetLanguageTMs().get(new Language("de-DE")).getDefaults()
                .iterator().next().translation);

        // An empty query is expected to return the single glossary entry.
        assertEquals(1, Core.getGlossaryManager().search("").size());
        // Lookup is expected to ignore case, since "Cat" finds the entry for "cat".
        assertEquals("chat", Core.getGlossaryManager().getGlossaryEntries("The Cat sleeps").get(0).getLocText());
        assertTrue(Core.getGlossaryManager().getGlossaryEntries("The dog sleeps").isEmpty());

        // an .sdlxliff tells who made the translation it holds, and when
        File sdl = TestProjects.newProject("en-US", "de-DE");
        TestProjects.write(sdl, "source/d.sdlxliff", "<xliff version=\"1.2\""
                + " xmlns=\"urn:oasis:names:tc:xliff:document:1.2\" xmlns:sdl=\"http://sdl.com/FileTypes/SdlXliff/1.0\">"
                + "<file original=\"d.txt\"><body>"
                + "<trans-unit id=\"1\"><source>Hi</source><target>Hallo</target><sdl:seg-defs><sdl:seg id=\"1\">"
                + "<sdl:value key=\"created_by\">anna</sdl:value><sdl:value key=\"modified_on\">2/1/2024 10:00:00 AM"
                + "</sdl:value></sdl:seg></sdl:seg-defs></trans-unit></body></file></xliff>");
        // The values in the sdlxliff file are expected to become the creator and change date of
        // the translation that came with the file.
        SourceTextEntry.SourceTranslationEntry info = TestProjects.open(sdl).getAllEntries().get(0)
                .getSourceTranslationInfo();
        assertEquals("anna", info.creator);
        // The expected time is parsed in the default time zone, so the file's date is expected to
        // be read as local time.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-02-01 10:00").getTime(),
                info.changeDate);
    }

    @Test
    public void translationsSurviveSaveAndReopen() throws Exception {
        File dir = makeProject();
        RealProject project = TestProjects.open(dir);
        SourceTextEntry first = project.getAllEntries().get(0);
        SourceTextEntry second = project.getAllEntries().get(1);
        SwingUtilities.invokeAndWait(() -> {
            // Entry numbers start at 1, so this is the second entry; commitAndLeave stores the
            // typed text, which is checked after reopening as a default translation.
            Core.getEditor().gotoEntry(2);
            Core.getEditor().replaceEditText("Le chat dort");
            Core.getEditor().commitAndLeave();
        });
        PrepareTMXEntry def = new PrepareTMXEntry();
        def.translation = "Bonjour";
        // The third argument chooses a default (true) or an alternative (false) translation; here
        // the first entry gets both.
        project.setTranslation(first, def, true);
        PrepareTMXEntry alt = new PrepareTMXEntry();
        alt.translation = "Salut <g1>monde</g1>";
        project.setTranslation(first, alt, false);
        PrepareTMXEntry orphan = new PrepareTMXEntry();
        orphan.translation = "Ancien";
        // The key names a file that is not in the project, so this translation is expected back as
        // orphaned after saving and reopening.
        project.setTranslation(new SourceTextEntry(new EntryKey("gone.xlf", "9", null), -1, "Old text", null, null,
                null), orphan, true);
        // save writes the project memory to disk, and the reopen below reads it back from there.
        project.save();

        project = TestProjects.open(dir);
        TMXEntry second2 = project.getTranslationInfo(project.getAllEntries().get(1));
        assertEquals("Le chat dort", second2.translation);
        assertTrue(second2.defaultTranslation);
        TMXEntry first2 = project.getTranslationInfo(project.getAllEntries().get(0));
        assertEquals("Salut <g1>monde</g1>", first2.translation);
        assertFalse(first2.defaultTranslation);
        // isOrphaned is checked by source text and by key; only the orphan's text counts.
        assertTrue(project.isOrphaned("Old text"));
        assertFalse(project.isOrphaned(second.getSrcText()));
        assertFalse(project.isOrphaned(first.getKey()));

        // The alternative won over the default of the same source; removing it shows the default.
        project.setTranslation(project.getAllEntries().get(0), new PrepareTMXEntry(), false);
        assertEquals("Bonjour", project.getTranslationInfo(project.getAllEntries().get(0)).translation);
    }

    @Test
    public void compileWritesTheTranslationsToTarget() throws Exception {
        File dir = makeProject();
        RealProject project = TestProjects.open(dir);
        PrepareTMXEntry e = new PrepareTMXEntry();
        // An inline tag and an ampersand: compile is expected to restore the g tag with its id and
        // to escape & as &amp;.
        e.translation = "Le <g1>chat</g1> dort & rêve";
        project.setTranslation(project.getAllEntries().get(1), e, true);
        project.compile();

        // compile writes to target/ under the same relative path the file had in source/.
        String out = new String(Files.readAllBytes(new File(dir, "target/sub/a.xlf").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(out.contains("Le <g id=\"1\">chat</g> dort &amp; rêve</target>"), out);
        // The first unit, given no translation in the project, is expected to keep the target it
        // had in the source file.
        assertTrue(out.contains("Bonjour <g id=\"1\">monde</g></target>"), out);
    }

    @Test
    public void externalToolsDialogOkSavesAndCancelDoesNot() throws Exception {
        TestProjects.open(makeProject());
        // OK stores the preference and writes preferences.xml in the config dir, which
        // TestProjects sets to a temp folder.
        setInExternalTools("/opt/trados/cmd %s", "OK");
        assertEquals("/opt/trados/cmd %s", Preferences.getPreference("trados_command_line"));
        String saved = new String(Files.readAllBytes(new File(StaticUtils.getConfigDir(), "preferences.xml")
                .toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("/opt/trados/cmd %s"));

        // Cancel must leave the stored value as it was.
        setInExternalTools("changed", "Cancel");
        assertEquals("/opt/trados/cmd %s", Preferences.getPreference("trados_command_line"));
    }

    /** Opens Options > External tools, types the command line and presses the button. */
    private void setInExternalTools(String commandLine, String button) throws Exception {
        // The click is queued rather than waited on, and the test thread then polls for the dialog
        // by its title.
        SwingUtilities.invokeLater(() -> findItem(Core.getMainWindow().getJMenuBar(), "External tools...").doClick());
        JDialog dialog = TestProjects.waitForDialog("External tools");
        SwingUtilities.invokeAndWait(() -> {
            // the third text field is the command line (perl path, Trados path, command line...)
            ((JTextField) TestProjects.components(dialog.getContentPane()).stream()
                    .filter(c -> c instanceof JTextField).skip(2).findFirst().get()).setText(commandLine);
            TestProjects.button(dialog.getContentPane(), button).doClick();
        });
        // Lets the events from the button click finish before the caller checks the preference.
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    /**
     * Depth-first search of menu elements by text; it returns the first item found, or null when
     * there is none.
     */
    private static JMenuItem findItem(MenuElement menu, String text) {
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) {
                return (JMenuItem) e;
            }
            // A JMenu is itself a JMenuItem, so a menu with matching text is returned before its
            // children are searched.
            JMenuItem found = findItem(e, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
