/*
 * Tests drive the search and replace windows against small projects built from XLIFF sources,
 * running every Swing call on the event thread through onEdt. search starts a window's search,
 * waits for its worker thread, then drains the event queue so the results are visible. The tests
 * cover four behaviours: highlighted results, the error shown for a bad regular expression,
 * Replace All checked after a save and reopen, and a memorized expression reloaded with its word
 * mode. Modal dialogs are opened with invokeLater and answered from the test thread, so the event
 * thread is never blocked waiting on the test.
 */
package org.cymelix.gui.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.cymelix.TestProjects;
import org.cymelix.core.Core;
import org.cymelix.core.data.PrepareTMXEntry;
import org.cymelix.core.data.RealProject;
import org.cymelix.gui.editor.filter.ReplaceFilter;
import org.cymelix.util.Preferences;
import org.junit.jupiter.api.Test;

class SearchWindowsTest {

    /**
     * Runs the callable inside invokeAndWait and hands its result back to the calling thread. The
     * one-element arrays carry the result and any exception out of the lambda, and a caught
     * exception is thrown again on the caller.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        Object[] res = new Object[1];
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                res[0] = c.call();
            } catch (Exception e) {
                err[0] = e;
            }
        });
        if (err[0] != null) {
            throw err[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) res[0];
        return t;
    }

    /** Runs the window's search as its button does and waits until the results are shown. */
    static void search(SearchWindow w) throws Exception {
        onEdt(() -> {
            w.doSearch(false);
            return null;
        });
        // Each empty onEdt returns only after every event already queued on the event thread has
        // run. The results posted by the finished worker are therefore shown before the caller
        // reads the viewer, and the second call also covers events queued while the first batch
        // ran.
        w.m_thread.join();
        onEdt(() -> null);
        onEdt(() -> null);
    }

    /**
     * Makes an en-US to fr-FR project whose one XLIFF file holds the given sources in order, then
     * opens it.
     */
    static RealProject project(String... sources) throws Exception {
        File dir = TestProjects.newProject("en-US", "fr-FR");
        TestProjects.write(dir, "source/a.xlf", TestProjects.xliff(sources));
        return TestProjects.open(dir);
    }

    /**
     * entryNum counts from 1 while getAllEntries counts from 0, so entry 3 is list index 2.
     */
    static void translate(RealProject p, int entryNum, String text) {
        PrepareTMXEntry e = new PrepareTMXEntry();
        e.translation = text;
        p.setTranslation(p.getAllEntries().get(entryNum - 1), e, true);
    }

    @Test
    void projectSearchShowsAndHighlightsFoundEntries() throws Exception {
        project("The cat sleeps", "A dog runs", "Another cat");
        FullProjectSearchWindow w = onEdt(() -> new FullProjectSearchWindow(Core.getMainWindow(), "cat"));
        search(w);
        // Entries 1 and 3 are the ones containing "cat", and each found entry has one offset.
        assertEquals(Arrays.asList(1, 3), w.m_viewer.getEntryList());
        assertEquals(2, w.m_viewer.getOffsetList().size());
        String text = w.m_viewer.getText();
        assertTrue(text.contains("The cat sleeps") && !text.contains("A dog runs"), text);
        StyledDocument doc = w.m_viewer.getStyledDocument();
        // In "The cat", "cat" starts 4 characters after "T", so cat - 2 lands on the "e" of "The".
        // That character must stay plain, which shows that only the match is bold.
        int cat = doc.getText(0, doc.getLength()).indexOf("cat");
        assertTrue(StyleConstants.isBold(doc.getCharacterElement(cat).getAttributes()));
        assertTrue(!StyleConstants.isBold(doc.getCharacterElement(cat - 2).getAttributes()));

        // a search that cannot be built after one that ran shows its error, and Search is back
        onEdt(() -> {
            TestProjects.button(w.m_modePanel, "Regular expression").doClick();
            // "ca(t" has an unclosed group, so no searcher can be built from it.
            w.getMainSearchTextField().setSelectedItem("ca(t");
            w.doSearch(false);
            return null;
        });
        onEdt(() -> null);
        assertTrue(w.m_viewer.getText().contains("Invalid regular expression"), w.m_viewer.getText());
        assertTrue(TestProjects.button(w.getContentPane(), "Search").isEnabled());
        onEdt(() -> {
            w.dispose();
            return null;
        });
    }

    @Test
    void replaceAllChangesSavedTranslations() throws Exception {
        RealProject p = project("red car", "blue car", "green bike");
        translate(p, 1, "la car rouge");
        translate(p, 2, "la car bleue");
        translate(p, 3, "le velo vert");
        // Exact mode makes "car" match literally, and the viewer previews the replacement text.
        Preferences.setPreference("search_window_replace_mode", ReplaceDialog.REPL_EXACT);
        ReplaceDialog d = onEdt(() -> new ReplaceDialog(Core.getMainWindow(), "car", "voiture"));
        search(d);
        List<Integer> found = d.m_viewer.getEntryList();
        assertEquals(Arrays.asList(1, 2), found);
        assertTrue(d.m_viewer.getText().contains("la voiture rouge"), d.m_viewer.getText());
        JLabel label = new JLabel();
        onEdt(() -> {
            // Replaces in exactly the entries the search listed, using the dialog's own searcher,
            // and writes its summary into the label.
            new ReplaceFilter(found, d.buildSearcher(null), d).replaceAll(label);
            return null;
        });
        assertEquals("Replaced in 2 of 2 entries", label.getText());
        // Saving and reopening from disk proves the new translations were stored, while entry 3
        // keeps its text.
        p.save();
        File dir = new File(p.getProjectProperties().getProjectRoot());
        RealProject reopened = TestProjects.open(dir);
        List<String> tra = Arrays.asList(reopened.getTranslationInfo(reopened.getAllEntries().get(0)).translation,
                reopened.getTranslationInfo(reopened.getAllEntries().get(1)).translation,
                reopened.getTranslationInfo(reopened.getAllEntries().get(2)).translation);
        assertEquals(Arrays.asList("la voiture rouge", "la voiture bleue", "le velo vert"), tra);
        onEdt(() -> {
            d.dispose();
            return null;
        });

        // Replace All over the two orphans counts them
        TestProjects.write(dir, "source/a.xlf", TestProjects.xliff("green bike"));
        TestProjects.open(dir);
        ReplaceDialog o = onEdt(() -> new ReplaceDialog(Core.getMainWindow(), "voiture", "auto"));
        onEdt(() -> {
            TestProjects.button(o.getContentPane(), "Orphans").doClick();
            return null;
        });
        search(o);
        // Replace All opens a modal confirmation, which would keep onEdt from returning, so the
        // click is posted and answer responds to it from this thread.
        SwingUtilities.invokeLater(() -> TestProjects.button(o.getContentPane(), "Replace All").doClick());
        assertEquals("Change 2 entries?", answer("Confirm", "Yes"));
        assertEquals("2 entries were replaced.", answer("Message", "OK"));
        onEdt(() -> {
            o.dispose();
            return null;
        });
    }

    /** The message of the option dialog with this title, closed with the button. */
    static String answer(String title, String button) throws Exception {
        JDialog dialog = TestProjects.waitForDialog(title);
        return onEdt(() -> {
            String text = TestProjects.components(dialog.getContentPane()).stream().filter(c -> c instanceof JLabel)
                    .map(c -> ((JLabel) c).getText()).filter(t -> t != null && !t.isEmpty()).findFirst().get();
            TestProjects.button(dialog.getContentPane(), button).doClick();
            return text;
        });
    }

    @Test
    void memorizedSearchIsReloadedWithItsWordMode() throws Exception {
        File root = new File(project("one").getProjectProperties().getProjectRoot());
        ReplaceDialog d = onEdt(() -> new ReplaceDialog(Core.getMainWindow(), "car", null));
        onEdt(() -> {
            TestProjects.button(d.m_modePanel, "Whole words").doClick();
            return null;
        });
        // Memorize opens the modal "Select scope" dialog, so the click is posted rather than
        // awaited.
        SwingUtilities.invokeLater(() -> TestProjects.button(d.getContentPane(), "Memorize").doClick());
        JDialog scope = TestProjects.waitForDialog("Select scope");
        onEdt(() -> {
            TestProjects.button(scope.getContentPane(), "For the project").doClick();
            d.dispose();
            return null;
        });
        // Each stored line holds the dialog class, a tab, the field and search mode, a tab, and
        // then the text prefixed by its word mode in braces.
        assertEquals("ReplaceDialog\tSW_SEARCH_TEXT:EXACT\t{WHOLE}car\n",
                new String(Files.readAllBytes(new File(root, "search.tsv").toPath()), StandardCharsets.UTF_8));

        // Reopening the project loads the memorized list into the new dialog's combo box.
        TestProjects.open(root);
        ReplaceDialog d2 = onEdt(() -> new ReplaceDialog(Core.getMainWindow(), null, null));
        String mode = onEdt(() -> {
            // The mode is switched to Strings first, so a WHOLE result can only come from
            // selecting the memorized item.
            TestProjects.button(d2.m_modePanel, "Strings").doClick();
            for (int i = 0; i < d2.getMainSearchTextField().getItemCount(); i++) {
                Object item = d2.getMainSearchTextField().getItemAt(i);
                // Only a memorized entry reading "car" is selected, and if none exists the next
                // assertion fails.
                if (item instanceof SearchModeBox.MemorizedExpression && "car".equals(item.toString())) {
                    d2.getMainSearchTextField().setSelectedItem(item);
                }
            }
            return d2.m_modePanel.wordModeString();
        });
        assertEquals("car", d2.getMainSearchTextField().getSelectedItem().toString());
        assertEquals("WHOLE", mode);
        onEdt(() -> {
            d2.dispose();
            return null;
        });
    }
}
