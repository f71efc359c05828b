package org.cymelix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.cymelix.core.Core;
import org.cymelix.core.data.RealProject;

/**
 * Builds project folders in a temp dir and opens them as the program does.
 */
public final class TestProjects {
    static {
        if (System.getProperty("cymelix.config.dir") == null) {
            try {
                System.setProperty("cymelix.config.dir",
                        Files.createTempDirectory("cymelix-config").toString() + File.separator);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private TestProjects() {
    }

    /** A new project folder with the languages, its source/, tm/, glossary/ folders empty. */
    public static File newProject(String sourceLang, String targetLang) throws Exception {
        File dir = Files.createTempDirectory("cymelix-project").toFile();
        write(dir, "cymelix.project", "source_lang=" + sourceLang + "\ntarget_lang=" + targetLang + "\n");
        for (String sub : new String[] { "source", "tm", "glossary" }) {
            new File(dir, sub).mkdirs();
        }
        return dir;
    }

    public static void write(File dir, String relativePath, String content) throws Exception {
        File file = new File(dir, relativePath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** An XLIFF 1.2 file with one trans-unit per source text, ids 1, 2, ... */
    public static String xliff(String... sources) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">\n"
                + "<file original=\"doc.txt\" source-language=\"en\" datatype=\"plaintext\"><body>\n");
        for (int i = 0; i < sources.length; i++) {
            b.append("<trans-unit id=\"").append(i + 1).append("\"><source>").append(sources[i])
                    .append("</source></trans-unit>\n");
        }
        return b.append("</body></file></xliff>\n").toString();
    }

    /** Makes the program's parts once, closes any open project and opens the folder. */
    public static RealProject open(File dir) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            if (Core.getMainWindow() == null) {
                Main.initCore();
            }
            if (Core.getProject() != null) {
                ((RealProject) Core.getProject()).close();
            }
        });
        RealProject project = RealProject.open(dir);
        SwingUtilities.invokeAndWait(() -> {
        });
        return project;
    }

    /** The components of the container, all levels down. */
    public static List<Component> components(Container container) {
        List<Component> all = new ArrayList<Component>();
        for (Component child : container.getComponents()) {
            all.add(child);
            if (child instanceof Container) {
                all.addAll(components((Container) child));
            }
        }
        return all;
    }

    /** The first button of the container with this text. */
    public static AbstractButton button(Container container, String text) {
        return components(container).stream()
                .filter(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                .map(c -> (AbstractButton) c).findFirst().get();
    }

    /** Waits until a dialog with this title is shown, and returns it. */
    public static JDialog waitForDialog(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }
}
