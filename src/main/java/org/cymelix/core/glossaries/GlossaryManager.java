package org.cymelix.core.glossaries;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cymelix.core.Core;
import org.cymelix.core.CoreEvents;
import org.cymelix.core.data.ProjectProperties;
import org.cymelix.core.events.IProjectEventListener;
import org.cymelix.util.Log;

/**
 * Loads the project's glossary/ files (source TAB target [TAB comment]) and searches them.
 */
public class GlossaryManager implements IProjectEventListener {
    private volatile List<FileGlossary> glossaries = new ArrayList<FileGlossary>();

    public GlossaryManager() {
        CoreEvents.registerProjectChangeListener(this);
    }

    public void onProjectChanged(PROJECT_CHANGE_TYPE eventType) {
        if (eventType == PROJECT_CHANGE_TYPE.LOAD) {
            load(Core.getProject().getProjectProperties());
        } else if (eventType == PROJECT_CHANGE_TYPE.CLOSE) {
            glossaries = new ArrayList<FileGlossary>();
        }
    }

    private void load(ProjectProperties props) {
        List<FileGlossary> result = new ArrayList<FileGlossary>();
        File[] files = new File(props.getGlossaryRoot()).listFiles(File::isFile);
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) {
                try {
                    FileGlossary glossary = new FileGlossary(f, new ArrayList<GlossaryEntryStore>());
                    for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                        String[] cols = line.split("\t");
                        if (cols.length >= 2 && !cols[0].trim().isEmpty()) {
                            glossary.entries.add(new GlossaryEntryStore(cols[0].trim(), cols[1].trim(),
                                    cols.length > 2 ? cols[2].trim() : "", glossary));
                        }
                    }
                    result.add(glossary);
                } catch (Exception e) {
                    Log.log(e);
                }
            }
        }
        glossaries = result;
    }

    /** The entries whose source or target holds the text, ignoring case; "" gives all. */
    public List<GlossaryEntryStore> search(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        List<GlossaryEntryStore> result = new ArrayList<GlossaryEntryStore>();
        for (GlossaryEntryStore e : allEntries()) {
            if (e.getSrcText().toLowerCase(Locale.ROOT).contains(lower)
                    || e.getLocText().toLowerCase(Locale.ROOT).contains(lower)) {
                result.add(e);
            }
        }
        return result;
    }

    /** The entries whose source or target term occurs in the text, ignoring case. */
    public List<GlossaryEntryStore> getGlossaryEntries(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        List<GlossaryEntryStore> result = new ArrayList<GlossaryEntryStore>();
        for (GlossaryEntryStore e : allEntries()) {
            if (lower.contains(e.getSrcText().toLowerCase(Locale.ROOT))
                    || !e.getLocText().isEmpty() && lower.contains(e.getLocText().toLowerCase(Locale.ROOT))) {
                result.add(e);
            }
        }
        return result;
    }

    private List<GlossaryEntryStore> allEntries() {
        List<GlossaryEntryStore> all = new ArrayList<GlossaryEntryStore>();
        for (FileGlossary g : glossaries) {
            if (g.hasContents()) {
                all.addAll(g.search(null, null, null));
            }
        }
        return all;
    }
}
