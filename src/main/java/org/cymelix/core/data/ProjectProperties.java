/*
 * Loads the project's settings from cymelix.project in the given folder and derives the folder
 * paths that other code appends file names to. A missing or unreadable settings file makes the
 * constructor throw.
 */
package org.cymelix.core.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.cymelix.util.Language;

/**
 * Settings and folders of a project, read from its cymelix.project file.
 */
public class ProjectProperties {
    public static final String PROJECT_FILE = "cymelix.project";

    private final String projectRoot;
    private final Language sourceLanguage;
    private final Language targetLanguage;
    private final boolean supportDefaultTranslations;

    public ProjectProperties(File projectDir) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(projectDir, PROJECT_FILE))) {
            props.load(in);
        }
        // The canonical path resolves relative parts and links, and a separator is added only when
        // absent, so each root getter can append a folder name directly. Example: /work/proj
        // becomes /work/proj/, and getSourceRoot then gives /work/proj/source/.
        String root = projectDir.getCanonicalPath();
        projectRoot = root.endsWith(File.separator) ? root : root + File.separator;
        sourceLanguage = new Language(props.getProperty("source_lang", "en-US"));
        targetLanguage = new Language(props.getProperty("target_lang", "fr-FR"));
        // Absent keys fall back to en-US, fr-FR and true. parseBoolean turns any value other than
        // "true", in any letter case, into false.
        supportDefaultTranslations = Boolean.parseBoolean(props.getProperty("support_default_translations", "true"));
    }

    /** The project folder, ending with a separator. */
    public String getProjectRoot() {
        return projectRoot;
    }

    public String getSourceRoot() {
        return projectRoot + "source" + File.separator;
    }

    public String getTargetRoot() {
        return projectRoot + "target" + File.separator;
    }

    public String getTMRoot() {
        return projectRoot + "tm" + File.separator;
    }

    public String getGlossaryRoot() {
        return projectRoot + "glossary" + File.separator;
    }

    public Language getSourceLanguage() {
        return sourceLanguage;
    }

    public Language getTargetLanguage() {
        return targetLanguage;
    }

    public boolean isSupportDefaultTranslations() {
        return supportDefaultTranslations;
    }
}
