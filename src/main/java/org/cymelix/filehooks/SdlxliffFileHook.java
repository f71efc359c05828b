/*
 * Turns the CymeLix sdlxliff output of an export into a native target file by running an external
 * Trados command-line program, with the XliffFileHook cross-compilation as a fallback. postCompile
 * picks the route and leaves any failure in lastCompileException instead of throwing.
 * callTradosCommandLine finds the sdlxliff inside a Trados project: next to the original file,
 * then in the configured project folders through findTradosProject, and failing both in a local
 * Studio project built by createLocalTradosProject. It then climbs to the folder holding a
 * .sdlproj, copies the output there, runs the program and copies the newer native file into
 * target-native. copyXliffChangePath rewrites the original attribute and can collect the embedded
 * Base64 content for the hand-written project.
 */
package org.cymelix.filehooks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

import org.cymelix.core.Core;
import org.cymelix.core.search.TextExpression;
import org.cymelix.util.Log;
import org.cymelix.util.Preferences;

/**
 * This plugin ensures that translations will be written to target binary files whenever the project is exported.
 * It uses an external program, configured in trados_command_line together with its parameters.
 * <br>
 * The parameters may contain %projPath (or %s), %fileName and %fileCymelixPath, which are replaced
 * by the Trados project file, the name of the generated file and its path relative to the target directory.
 *
 * If trados_command_line is not set,
 *   When the config flag trados_use_cross_compile is true, cross compilation is attempted
 *	 Otherwise, an exception is thrown and is shown when the project is exported
 *
 * Another configuration option is matching the created filenames with an existing Trados project
 * (trados_proj_path, trados_proj_model, trados_file_model).
 * If no existing project is found, a one-file project is created, leaving the file in a folder named 'Studio'
 */

public class SdlxliffFileHook extends XliffFileHook {
    /**
     * Clears lastCompileException on each call, so an error from an earlier export is not reported
     * again. A configured trados_command_line is tried first. If it fails, or if it is not set,
     * trados_use_cross_compile decides between the inherited compiler and a recorded error.
     */
    @Override
    public void postCompile(File destDir, String sourcePattern) {
        lastCompileException = null;
        try {
            if (Preferences.getPreferenceDefault("trados_command_line", "").length() > 0) {
                try {
                    Log.log("Using command-line compiler");
                    // The full output path is the canonical destDir joined with sourcePattern.
                    callTradosCommandLine(destDir.getCanonicalPath() + File.separator + sourcePattern);
                } catch (Exception e) {
                    Log.log("Error in calling Studio: " + e);
                    Log.log(e);
                    if (Preferences.isPreferenceDefault("trados_use_cross_compile", false))
                        super.postCompile(destDir, sourcePattern);
                    else
                        lastCompileException = e;
                }
            } else {
                if (Preferences.isPreferenceDefault("trados_use_cross_compile", false))
                    super.postCompile(destDir, sourcePattern);
                else
                    lastCompileException = new Exception("Trados command line path not configured and cross-compilation inactive: cannot generate target files");
            }
        } catch (Exception e) {
            // Catches anything else, including failures of getCanonicalPath or of the inherited
            // compiler, and records it the same way as the other errors.
            lastCompileException = e;
            e.printStackTrace();
            Log.log(e);
        }
    }

    /**
     * tsSdlxliff starts as the path that readOriginalFileName gives for the output. Once a project
     * is found, it is rebuilt as the native file's place inside that project.
     */
    private void callTradosCommandLine(String otSdlxliff) throws Exception {
        String tsSdlxliff = readOriginalFileName(otSdlxliff).getCanonicalPath();

        // Set only when a local project had to be created; it matters only for the
        // trados_rename_method suffix.
        boolean dummy = false;
        File f = new File(tsSdlxliff);
        // The lookup order is the original path as is, then that path plus ".sdlxliff", then the
        // configured Trados project folders, and last a newly created local project.
        if (!f.exists()) {
            f = new File(tsSdlxliff + ".sdlxliff");
            if (!f.exists()) {
                Log.log("SDLXLIFF is not in " + f + ", searching in Trados configured path");
                f = findTradosProject(otSdlxliff);
                if (f == null) {
                    f = new File(createLocalTradosProject(new File(otSdlxliff)));
                    dummy = true;
                }
            }
        }

        // Collects the folder names between the sdlxliff and the project folder, innermost last,
        // because each level is inserted at the front.
        StringBuffer parents = new StringBuffer();

        // Climbs one folder per pass. Reaching the filesystem root without meeting a .sdlproj
        // records an error and runs nothing.
        for (;;) {
            f = f.getParentFile();
            if (f == null) {
                lastCompileException = new Exception(
                        new File(tsSdlxliff).getName()
                                + " is not in an Trados project.\n A correct Trados project in your computer is needed to convert sdlxliff to docx");
                return;
            }
            parents.insert(0, f.getName() + File.separator);
            for (File child : f.listFiles()) {
                if (child.getName().endsWith(".sdlproj")) {
                    // Trace for P/de-DE/sub/x.sdlxliff with P.sdlproj in P. parents is
                    // "P/de-DE/sub/". The first delete drops "P/", and the second drops "de-DE",
                    // leaving "/sub/". The result is P/<target language>/sub/x.docx, so the
                    // language folder name is replaced by the project's target language.
                    parents.delete(0, parents.indexOf(File.separator) + File.separator.length());
                    parents.delete(0, parents.indexOf(File.separator));
                    tsSdlxliff = f.getCanonicalPath() + File.separator
                            + Core.getProject().getProjectProperties().getTargetLanguage() + parents.toString()
                            + tsSdlxliff
                                    .substring(tsSdlxliff.lastIndexOf(File.separator) + File.separator.length());

                    // The CymeLix output is stored under the native file name with ".sdlxliff"
                    // appended. The timestamp check below then looks for the native file at
                    // tsSdlxliff itself.
                    Files.copy(Paths.get(otSdlxliff), Paths.get(tsSdlxliff + ".sdlxliff"),
                            StandardCopyOption.REPLACE_EXISTING);

                    Core.getMainWindow().showProgressMessage("Calling Trados Studio to build binary file");

                    // The command is split on single spaces, so a program path or an argument that
                    // contains a space becomes several parts.
                    String execParams[] = Preferences.getPreference("trados_command_line").split(" ");

                    // A bare program name without any slash is looked up in the trados_path
                    // folder, joined with a backslash.
                    if (!execParams[0].contains("\\") && !execParams[0].contains("/")) {
                        execParams[0] = Preferences.getPreference("trados_path") + "\\" + execParams[0];
                    }
                    // Only the arguments are substituted. %s and %projPath both become the project
                    // folder plus a .sdlproj named after that folder, e.g. C:\P gives
                    // C:\P\P.sdlproj, whatever the name of the .sdlproj actually found.
                    for (int i = 1; i < execParams.length; i++) {
                        execParams[i] = execParams[i]
                                .replace("%s", f.getCanonicalPath() + File.separator + f.getName() + ".sdlproj")
                                .replace("%projPath", f.getCanonicalPath() + File.separator + f.getName() + ".sdlproj");
                        // %fileCymelixPath cuts the target root's length off the output's
                        // canonical path. With target root C:\proj\target\ and output
                        // C:\proj\target\sub\x.docx.sdlxliff, it gives sub\x.docx.sdlxliff.
                        if (execParams[i].contains("%file")) {
                            File otFile = new File(otSdlxliff);
                            execParams[i] = execParams[i].replace("%fileName", otFile.getName()).replace("%fileCymelixPath",
                                otFile.getCanonicalPath()
                                    .substring(Core.getProject().getProjectProperties().getTargetRoot().length()));
                        }
                    }

                    Log.log("Running '" + String.join("' '", execParams) + "'");

                    // Only the program is checked for existence. When it is missing, the error is
                    // recorded and nothing runs.
                    if (!new File(execParams[0]).exists()) {
                        lastCompileException = new Exception(
                                "Trados converter not found.\n Please check your configuration and try again.");
                        Log.log("Trados caller program not found : " + execParams[0]);
                        Log.log("Exe not found: '" + execParams[0] + "'");
                        return;
                    }

                    Core.getMainWindow().showProgressMessage("Running Trados");
                    Log.log("Starting process");

                    // The error output is merged into the output, so that neither can fill up and
                    // block the converter while the other is read.
                    Process proc = new ProcessBuilder(execParams).redirectErrorStream(true).start();
                    // Stays null unless the converter prints an "[Error]" line. It is used only
                    // for the message when no newer native file appears.
                    String tradosError = null;

                    Log.log("Reading getInputStream");
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            Log.log("[TRADOS OUT]: " + line);
                            // Only the last "[Error]" line is kept.
                            if (line.startsWith("[Error]"))
                                tradosError = line;
                        }
                    }

                    // The merged output has been read to the end before this wait.
                    proc.waitFor();

                    Log.log("Searching for " + tsSdlxliff);
                    // The process exit code is not checked. The native file counts as produced
                    // only when it is newer than the CymeLix output. A missing file has
                    // lastModified 0, so it fails this test.
                    if (new File(tsSdlxliff).lastModified() > new File(otSdlxliff).lastModified()) {
                        // The native file lands flat in target-native under the project root, with
                        // subfolders dropped. Files with the same name from different subfolders
                        // therefore end on the same path, and the later copy replaces the earlier
                        // one.
                        File nativeDest = new File(Core.getProject().getProjectProperties().getProjectRoot(),
                                "target-native");
                        nativeDest.mkdirs();
                        nativeDest = new File(nativeDest, tsSdlxliff.substring(tsSdlxliff.lastIndexOf(File.separator) + File.separator.length()));
                        // The suffix goes before the last dot, e.g. report.docx becomes
                        // report-dummyProject.docx or report-existingProject.docx.
                        if (Preferences.isPreferenceDefault("trados_rename_method", false)) {
                            String name = nativeDest.getName();
                            if (dummy)
                                name = name.substring(0, name.lastIndexOf('.')) + "-dummyProject" + name.substring(name.lastIndexOf('.'));
                            else
                                name = name.substring(0, name.lastIndexOf('.')) + "-existingProject" + name.substring(name.lastIndexOf('.'));
                            nativeDest = new File(nativeDest.getParentFile(), name);
                        }
                        Files.copy(Paths.get(tsSdlxliff), nativeDest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        // Keeps the canonical path of the copied native file in nativeTarget.
                        nativeTarget = nativeDest.getCanonicalPath();
                    } else
                        if (tradosError != null)
                            lastCompileException = new Exception("Could not open file generated by Trados.\nTrados says:\n" + tradosError);
                        else
                            lastCompileException = new Exception("Could not open file generated by Trados.\nPlease see log for details.");
                    // Only the first folder holding a .sdlproj is used, whether the build
                    // succeeded or not.
                    return;
                }
            }
        }
    }

    /**
     * Searches the configured Trados project directories for the sdlxliff file corresponding
     * to the given CymeLix file. In each candidate project, the file is looked up as
     * %targetLang%\%originalName%.sdlxliff
     *
     * The function takes the configuration values of:
     *      trados_proj_path: the directories (separated by ;) in which Trados projects are stored;
     *                        if not set, it is derived from trados_path, i.e. a path ending with Studio3
     *                        is translated to "Studio 2014\Projects" in the default user directory
     *      trados_proj_model: a glob pattern (with * meaning any chunk of characters and ? meaning any single character)
     *                         for finding the actual Trados project directory; it may refer to values
     *                         extracted by trados_file_model
     *      trados_file_model: a glob pattern (with * meaning any chunk of characters and ? meaning any single character)
     *                         for extracting values from the sdlxliff file name
     *
     * @param otSdlxliff the sdlxliff file generated by CymeLix
     * @return the file found in a Trados project, or null
     */
    public static File findTradosProject(String otSdlxliff) throws IOException {
        // An explicit trados_proj_path wins. Otherwise the last backslash-separated part of
        // trados_path is mapped to a Studio folder name, e.g. "...\Studio5" gives "Studio 2017",
        // and "Projects" under the user's default directory is searched. A part that matches no
        // listed suffix is used unchanged as the folder name.
        String tradosPath = Preferences.getPreference("trados_proj_path");

        if (tradosPath == null || tradosPath.length() == 0) {
            File path;
            tradosPath = Preferences.getPreference("trados_path");
            if (tradosPath != null && tradosPath.length() > 0) {
                if (tradosPath.contains("\\"))
                    tradosPath = tradosPath.substring(tradosPath.lastIndexOf("\\") + 1);
                if (tradosPath.endsWith("Studio2"))
                    tradosPath = "Studio 2011";
                else if (tradosPath.endsWith("Studio3"))
                    tradosPath = "Studio 2014";
                else if (tradosPath.endsWith("Studio4"))
                    tradosPath = "Studio 2015";
                else if (tradosPath.endsWith("Studio5"))
                    tradosPath = "Studio 2017";
                else if (tradosPath.endsWith("Studio6"))
                    tradosPath = "Studio 2019";
                else if (tradosPath.endsWith("Studio7") || tradosPath.endsWith("Studio16"))
                    tradosPath = "Studio 2021";
                path = new File(FileSystemView.getFileSystemView().getDefaultDirectory(), tradosPath + "\\Projects");
                tradosPath = path.toString();
            }
        }

        // With neither preference set, nothing is searched and null is returned.
        if (tradosPath != null && tradosPath.length() > 0) {
            Log.log("Exploring " + tradosPath);
            // Languages come from the sdlxliff itself. A missing target language falls back to the
            // CymeLix project's target language code.
            FileInfo info = readOriginalFileInfo(new File(otSdlxliff));
            if (info.traLang == null)
                info.traLang = Core.getProject().getProjectProperties().getTargetLanguage().getLanguage();
            final String sxFileName = info.original.getCanonicalPath();
            // The name searched for is the original file's name plus ".sdlxliff", e.g.
            // report.docx.sdlxliff.
            String sdlxliffFileName = sxFileName.substring(sxFileName.lastIndexOf(File.separator) + 1) + ".sdlxliff";
            String tradosProjModel = Preferences.getPreference("trados_proj_model");
            Predicate<File> validProject = null;

            if (tradosProjModel != null && tradosProjModel.length() != 0) {
                String fileModel = Preferences.getPreference("trados_file_model");
                if (fileModel != null && fileModel.length() > 0) {
                    // Each ? becomes (.) and each * becomes (.+?), so every wildcard is a capture
                    // group numbered from the left. Other characters keep their regex meaning.
                    // With "*_*.docx.sdlxliff" against alpha_beta.docx.sdlxliff, group 1 is
                    // "alpha" and group 2 is "beta".
                    fileModel = fileModel.replace("?", "(.)").replace("*", "(.+?)");
                    Matcher fileMatcher = Pattern.compile(fileModel).matcher(sdlxliffFileName);
                    if (fileMatcher.find()) {
                        // Each variable reference in the project model is replaced by its prefix
                        // group plus the captured text of the numbered group. Backslash and $ are
                        // escaped so they match literally when the model is compiled below. The
                        // matcher is reset after each change because the string and its offsets
                        // moved. If the file model does not match, the references stay as written.
                        for (Matcher replaceMatcher = TextExpression.RegexReplaceExpression.REGEX_REPLACE_VARIABLE
                                .matcher(tradosProjModel); replaceMatcher.find();) {
                            int varId = Integer.parseInt(replaceMatcher.group(2));
                            tradosProjModel = tradosProjModel.substring(0, replaceMatcher.start()) + replaceMatcher.group(1)
                                    + fileMatcher.group(varId).replace("\\", "\\\\").replace("$", "\\$")
                                    + tradosProjModel.substring(replaceMatcher.end());
                            replaceMatcher.reset(tradosProjModel);
                        }
                    }
                }
                // The project model is turned from glob to regex the same way as the file model.
                final Pattern projectPattern = Pattern.compile(tradosProjModel.replace("?", "(.)").replace("*", "(.+?)"));
                Log.log("Trados project model for " + fileModel + " = " + tradosProjModel);

                // A candidate is a directory whose name contains a match somewhere, since find is
                // used and not a full match.
                validProject = candidate -> {
                    if (!candidate.isDirectory())
                        return false;
                    final String projName = candidate.getName();
                    return projectPattern.matcher(projName).find();
                };
            }
            else
                validProject = File::isDirectory;
            // Folders are tried in the order given. Within a folder the order is whatever
            // listFiles returns, and the first existing file wins.
            for (String tp : tradosPath.split(";")) {
                // A folder missing on this computer holds no project.
                if (!new File(tp).isDirectory())
                    continue;
                for (File child : new File(tp).listFiles()) {
                    if (validProject.test(child)) {
                        Log.log("Exploring " + child + " for " + info.traLang + "\\" + sdlxliffFileName);
                        // The candidate path is <project>/<traLang>/<name>.sdlxliff. The empty
                        // string forces traLang into text even when it is null.
                        final File f = new File(child, "" + info.traLang + File.separator + sdlxliffFileName);
                        if (f.exists()) {
                            Log.log("In-project file found at " + f);
                            return f;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Missing source or target languages are filled from the CymeLix project first. Any exception
     * from the command route, such as a missing program, falls back to the hand-written project.
     * Both routes return a path under <project root>/Studio, which the caller then climbs to find
     * the .sdlproj.
     */
    private String createLocalTradosProject(File otTarget) throws IOException {
        FileInfo info = readOriginalFileInfo(otTarget);
        if (info.srcLang == null)
            info.srcLang = Core.getProject().getProjectProperties().getSourceLanguage().getLanguage();
        if (info.traLang == null)
            info.traLang = Core.getProject().getProjectProperties().getTargetLanguage().getLanguage();
        try {
            return createCommandTradosProject(otTarget, info);
        } catch (Exception e) { /* Fall back to a dummy project */ }
        return createDummyTradosProject(otTarget, info);
    }

    /**
     * Runs the configured program with a fixed argument list (--create-full, the Studio folder,
     * both languages and the output file) instead of the configured arguments.
     */
    private String createCommandTradosProject(File otTarget, FileInfo info) throws Exception {
        String execParams[] = Preferences.getPreference("trados_command_line").split(" ");

        if (!execParams[0].contains("\\") && !execParams[0].contains("/")) {
            execParams[0] = Preferences.getPreference("trados_path") + "\\" + execParams[0];
        }
        if (!new File(execParams[0]).exists()) {
            throw new FileNotFoundException(execParams[0]);
        }

        execParams = new String[] { execParams[0], "--create-full",
                Core.getProject().getProjectProperties().getProjectRoot() + File.separator + "Studio", info.srcLang,
                info.traLang, otTarget.toString() };

        Core.getMainWindow().showProgressMessage("Running Trados");
        Log.log("Starting process");

        // Error output merged, as when building the native file.
        Process proc = new ProcessBuilder(execParams).redirectErrorStream(true).start();
        String tradosError = null;

        Log.log("Reading getInputStream");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Log.log("[TRADOS OUT]: " + line);
                if (line.startsWith("[Error]"))
                    tradosError = line;
            }
        }

        proc.waitFor();

        // Success is judged only by Studio/<traLang>/<output name> existing afterwards. The exit
        // code and any "[Error]" line are not consulted.
        File res = new File(Core.getProject().getProjectProperties().getProjectRoot() + File.separator + "Studio");
        if (!res.exists())
            throw new Exception("Could not create project");
        res = new File(res, info.traLang + File.separator + otTarget.getName());
        if (!res.exists())
            throw new Exception("Could not create project");
        return res.toString();
    }

    /**
     * Writes a minimal one-file project under <project root>\Studio, copies the sdlxliff into the
     * target language folder, and points its original attribute at a source file it finds or
     * extracts. Paths here are joined with backslashes.
     */
    private String createDummyTradosProject(File otInTarget, FileInfo info) throws IOException {
        String root = Core.getProject().getProjectProperties().getProjectRoot();

        try {
            Files.createDirectory(Paths.get(root + "\\Studio"));
        } catch (FileAlreadyExistsException x) { /* It's ok */ }
        String fileStr = otInTarget.getName();
        // strip the ".sdlxliff" extension
        fileStr = fileStr.substring(0, fileStr.length() - 9);

        // The project file is named after its folder, Studio, so the caller's
        // folder\folder.sdlproj substitution finds it.
        try (PrintWriter out = new PrintWriter(new File(root + "\\Studio\\Studio.sdlproj"), "UTF-8")) {
            out.println("<?xml version=\"1.0\"?>");
            out.println("<Project xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" Version=\"4.0.0.0\">");
            out.println("  <LanguageDirections>");
            out.println("    <LanguageDirection TargetLanguageCode=\"" + info.traLang + "\" SourceLanguageCode=\"" + info.srcLang + "\" />");
            out.println("  </LanguageDirections>");
            out.println("  <GeneralProjectInfo />");
            out.println("  <SourceLanguageCode>" + info.srcLang + "</SourceLanguageCode>");
            out.println("  <ProjectFiles>");
            out.println("    <ProjectFile Path=\"\" Role=\"Translatable\" Name=\"" + fileStr + "\">");
            out.println("      <LanguageFiles>");
            out.println("         <LanguageFile LanguageCode=\"" + info.traLang + "\">");
            out.println("             <FileVersions>");
            out.println("                 <FileVersion PhysicalPath=\"" + info.traLang + "\\" + otInTarget.getName() + "\" />");
            out.println("             </FileVersions>");
            out.println("         </LanguageFile>");
            out.println("      </LanguageFiles>");
            out.println("    </ProjectFile>");
            out.println("  </ProjectFiles>");
            out.println("</Project>");
        }

        try {
            Files.createDirectory(Paths.get(root + "\\Studio\\" + info.traLang));
        } catch (FileAlreadyExistsException x) { /* It's ok */ }

        // Same name as the CymeLix output, inside Studio\<traLang>.
        File destFile = new File(root + "\\Studio\\" + info.traLang + "\\" + fileStr + ".sdlxliff");

        // Source lookup order: the file declared in the sdlxliff, then original\ under the project
        // root, then source-native\, and last the Base64 content embedded in the sdlxliff.
        if (info.original.exists()) {
            Log.log("convertDummyProject: original file exists as declared in <original>");
            Files.copy(otInTarget.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        else
            if (new File(root + "\\original\\" + fileStr).exists()) {
                Log.log("convertDummyProject: original file exists in project/original directory");
                copyXliffChangePath(otInTarget, destFile, root + "\\original\\" + fileStr, null);
            } else
                if (new File(root + "\\" + "source-native" + "\\" + fileStr).exists()) {
                    Log.log("convertDummyProject: original file exists in project/original directory");
                    copyXliffChangePath(otInTarget, destFile, root + "\\" + "source-native" + "\\" + fileStr, null);
                } else {
                    Log.log("convertDummyProject: extract original file from <internal>");
                    Core.getMainWindow().showProgressMessage("Extracting Base64 from " + otInTarget);
                    StringBuffer buf = new StringBuffer();
                    String sourceNativeFileName = root + "\\Studio\\" + info.srcLang + "\\" + fileStr;
                    // The copy has to run first, because it fills buf with the Base64 text that
                    // base64ToFile then writes under Studio\<srcLang>.
                    copyXliffChangePath(otInTarget, destFile, sourceNativeFileName, buf);
                    try {
                        Files.createDirectory(Paths.get(root + "\\Studio\\" + info.srcLang));
                    } catch (FileAlreadyExistsException x) { /* It's ok */ }
                    base64ToFile(buf, sourceNativeFileName);
                }
        // Drops only the last extension, e.g. ...\Studio\de\report.docx.sdlxliff becomes
        // ...\Studio\de\report.docx.
        String destFileName = destFile.getCanonicalPath();
        destFileName = destFileName.substring(0, destFileName.lastIndexOf("."));
        return destFileName;
    }

    /**
     * Copies an sdlxliff as UTF-8 line by line. The original attribute is rewritten only on lines
     * up to and including the first one containing "<internal-file". When base64 is given, it
     * collects the text inside that element.
     */
    private static void copyXliffChangePath(File from, File to, String origPath, StringBuffer base64) throws IOException {
        Log.log("copyXliffChangePath (" + from.getCanonicalPath() + " -> " + to + ") (original => "
                + origPath + ")");
        try (InputStream is = new FileInputStream(from); BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            String line = "";
            try (PrintWriter xliffOut = new PrintWriter(to, "UTF-8")) {
                while (true) {
                    line = reader.readLine();
                    // A file with no embedded original is copied whole.
                    if (line == null)
                        break;
                    // Backslashes in the path are doubled because replaceAll reads them as
                    // escapes; C:\p\original\x.docx is written out unchanged.
                    xliffOut.println(XliffFileHook.ORI_FIND_PATTERN.matcher(line).replaceAll("original = \"" + origPath.replace("\\", "\\\\") + "\""));
                    if (line.contains("<internal-file"))
                        break;
                }

                // Collects only when asked and when an internal-file line was met. That first line
                // has already been written above, and later lines are both collected and written.
                if (base64 != null && line != null) {
                    line = line.substring(line.indexOf("<internal-file"));
                    line = line.substring(line.indexOf('>') + 1);
                    base64.append(line);
                    // The encoded content may end on this same line.
                    while (!line.contains("</internal-file>")) {
                        line = reader.readLine();
                        base64.append(line);
                        xliffOut.println(line);
                    }
                    // Cuts the collected text at its first "<", dropping the closing tag. For
                    // example, <internal-file form="base64">XYZ</internal-file> leaves XYZ.
                    base64.setLength(base64.indexOf("<"));

                }
                // Everything after the internal file is copied unchanged.
                while ((line = reader.readLine()) != null) {
                    xliffOut.println(line);
                }

            }
        }
    }

}
