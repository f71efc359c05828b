/*
 * A modal dialog for editing the paths and options of external tools, stored under fixed
 * preference keys. While it is built, each text field and check box is filled from its preference.
 * Browse and Find buttons open file choosers that write the chosen path back into their field. OK
 * writes every field back to the preferences and closes with RET_OK. Cancel and the window close
 * button close with RET_CANCEL and store nothing; callers read getReturnStatus once the modal
 * dialog has closed.
 */
package org.cymelix.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.cymelix.util.OStrings;
import org.cymelix.util.Preferences;
import org.cymelix.util.gui.DockingUI;
import org.cymelix.util.gui.StaticUIUtils;
import org.openide.awt.Mnemonics;

/**
 * Allow setting of external tools setup dialog.
 *
 */
public class ExternToolsDialog extends JDialog {

    /**
     * Values returned by getReturnStatus. RET_CANCEL is also the starting value, so the dialog
     * reports cancel unless OK was pressed.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    /**
     * Creates new dialog to set external tools paths, CymeLix-like
     *
     * @param parent
     *            parent of this dialog, or null if no parent
     */
    public ExternToolsDialog(Frame parent) {
        // attach this dialog to parent component
        super(parent, true);
        // Called before the components exist; the remaining setup needs initComponents to run
        // first.
        StaticUIUtils.setEscapeClosable(this);
        // initComponents must run before the next line, because okButton is only created inside it
        // and would still be null here.
        initComponents();
        // nice components auto-layout
        getRootPane().setDefaultButton(okButton);
        invalidate();
        // Sizes the window from the preferred sizes of every row added in initComponents, so it
        // must come after that call.
        pack();
        // put this dialog in center
        DockingUI.displayCentered(this);
    }

    /**
     * @return the return value for this dialog
     *
     */
    public int getReturnStatus() {
        // Only meaningful after the dialog has closed; before doClose runs it is RET_CANCEL.
        return returnStatus;
    }

    /**
     * Fields are assigned in initComponents and read again in okButtonActionPerformed, which
     * copies each one back to its preference key.
     */
    private JButton cancelButton;
    private JButton okButton;
    private JTextField perlPath;
    private JTextField tradosPath;
    private JTextField commandLinePath;
    private JTextField projectsDirPath;
    private JTextField fileModel;
    private JTextField projectsModel;
    private JCheckBox bUseXcompile;
    private JCheckBox bKeepAfterUse;
    private JCheckBox bRenameMethod;

    /**
     * this method initialize all components
     */
    private void initComponents() {
        // The minimum size keeps the dialog usable even if pack would make it smaller.
        setTitle(OStrings.getString("EXTERN_TOOLS_DIALOG"));
        setMinimumSize(new Dimension(400, 150));
        // Closing from the title bar goes through the same path as Cancel, so no preference is
        // written.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                doClose(RET_CANCEL);
            }
        });

        okButton = new JButton();
        cancelButton = new JButton();
        JPanel linePerl = new JPanel();
        JPanel lineTradosPath = new JPanel();
        JPanel lineCommandLine = new JPanel();
        JPanel lineCheckBoxes = new JPanel();
        JPanel lineButtons = new JPanel();

        // The vertical BoxLayout stacks rows in the order they are added: perl, spacer, Trados
        // dir, command line, check boxes, projects dir, file model, projects model, spacer,
        // buttons.
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        // line 1: perl path edit box
        getContentPane().add(linePerl);

        // line between perl and others
        getContentPane().add(new JPanel());

        // Trados directory and command line
        getContentPane().add(lineTradosPath);
        getContentPane().add(lineCommandLine);

        // check boxes
        getContentPane().add(lineCheckBoxes);

        //  perl interpreter path
        linePerl.setLayout(new BorderLayout());
        linePerl.add(new JLabel(OStrings.getString("EXT_TOOLS_PERL_PATH")), BorderLayout.BEFORE_LINE_BEGINS);
        // Each field starts with the value stored under its key, so an unchanged dialog writes the
        // same values back on OK.
        linePerl.add((perlPath = new JTextField()), BorderLayout.CENTER);
        perlPath.setText(Preferences.getPreference("perl_path"));

        JButton btnBrowse = new JButton("Browse");
        linePerl.add(btnBrowse, BorderLayout.AFTER_LINE_ENDS);
        btnBrowse.addActionListener((evt) -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Search Perl Interpreter");

            // Only an approved choice replaces the field; cancelling the chooser leaves the text
            // as it was.
            int result = fileChooser.showOpenDialog(ExternToolsDialog.this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                perlPath.setText(file.getAbsolutePath());
            }
        });

        lineTradosPath.setLayout(new BorderLayout());
        lineTradosPath.add(new JLabel(OStrings.getString("EXT_TOOLS_TRADOS_PATH")), BorderLayout.BEFORE_LINE_BEGINS);
        lineTradosPath.add((tradosPath = new JTextField()), BorderLayout.CENTER);
        tradosPath.setText(Preferences.getPreference("trados_path"));

        btnBrowse = new JButton("Browse");
        lineTradosPath.add(btnBrowse, BorderLayout.AFTER_LINE_ENDS);
        btnBrowse.addActionListener((evt) -> {
            JFileChooser fileChooser = new JFileChooser();
            // The Trados setting is a directory, so files cannot be picked here.
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fileChooser.setDialogTitle("Search Trados Directory");

            int result = fileChooser.showOpenDialog(ExternToolsDialog.this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                tradosPath.setText(file.getAbsolutePath());
            }
        });

        lineCommandLine.setLayout(new BorderLayout());
        lineCommandLine.add(new JLabel(OStrings.getString("EXT_TOOLS_TRADOS_COMMAND")), BorderLayout.BEFORE_LINE_BEGINS);
        lineCommandLine.add((commandLinePath = new JTextField()), BorderLayout.CENTER);
        commandLinePath.setText(Preferences.getPreference("trados_command_line"));

        btnBrowse = new JButton("Find");
        lineCommandLine.add(btnBrowse, BorderLayout.AFTER_LINE_ENDS);
        btnBrowse.addActionListener((evt) -> {
            // The chooser opens in whatever directory is currently typed in the Trados field, so
            // browsing for the directory first makes this step shorter.
            JFileChooser fileChooser = new JFileChooser(new File(tradosPath.getText()));
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setDialogTitle("Search for command line exe");
            fileChooser.setFileFilter(new FileNameExtensionFilter("Executable file", "exe"));

            int result = fileChooser.showOpenDialog(ExternToolsDialog.this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                // Only the file name is stored, not the full path, followed by " %s". Choosing
                // C:\T\cmd.exe gives "cmd.exe %s".
                commandLinePath.setText(file.getName() + " %s");
            }
        });

        lineCheckBoxes.setLayout(new BoxLayout(lineCheckBoxes, BoxLayout.X_AXIS));
        lineCheckBoxes.add((bUseXcompile = new JCheckBox(OStrings.getString("EXT_TOOLS_USE_XCOMPILE"))));
        // The second argument is the value used when the key has never been set, so every box
        // starts unchecked on a fresh setup.
        bUseXcompile.setSelected(Preferences.isPreferenceDefault("trados_use_cross_compile", false));

        lineCheckBoxes.add((bKeepAfterUse = new JCheckBox(OStrings.getString("EXT_TOOLS_KEEP_PROJECT"))));
        bKeepAfterUse.setSelected(Preferences.isPreferenceDefault("trados_keep_intermediate", false));

        lineCheckBoxes.add((bRenameMethod = new JCheckBox(OStrings.getString("EXT_TOOLS_RENAME_METHOD"))));
        bRenameMethod.setSelected(Preferences.isPreferenceDefault("trados_rename_method", false));

        /* projects dir with modelling */
        JPanel lineProjectsDir = new JPanel();

        getContentPane().add(lineProjectsDir);
        lineProjectsDir.setLayout(new BorderLayout());
        lineProjectsDir.add(new JLabel(OStrings.getString("EXT_TOOLS_PROJECTS_DIR")), BorderLayout.BEFORE_LINE_BEGINS);
        // This anonymous subclass draws a greyed hint over the field while it holds no text. The
        // hint disappears once any text is typed.
        lineProjectsDir.add((projectsDirPath = new JTextField() {

            @Override
            public void paint(Graphics g) {
                super.paint(g);
                // The hint is drawn after super.paint, so it lies on top of the normal empty
                // field.
                if (this.getText().length() == 0) {
                    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    // integer calculation of mix of foreground and background
                    // colors
                    int background = this.getBackground().getRGB();
                    int foreground = this.getForeground().getRGB();
                    // Clearing the lowest bit of every byte before halving keeps a bit from one
                    // channel from shifting into the channel below. The sum of the halves then
                    // averages alpha, red, green and blue separately. White 0xFFFFFFFF and black
                    // 0xFF000000 give 0x7F7F7F7F + 0x7F000000 = 0xFE7F7F7F, a mid grey.
                    int mask = 0xFEFEFEFE;
                    int blended = ((background & mask) >>> 1) + ((foreground & mask) >>> 1);
                    // The true flag makes Color use the averaged top byte as alpha instead of
                    // forcing it opaque.
                    g.setColor(new Color(blended, true));
                    // The baseline sits at half the height plus half the font ascent, less two
                    // pixels, which centres the text vertically.
                    g.drawString(OStrings.getString("EXT_TOOLS_PROJECTS_TIP"), getInsets().left, getHeight() / 2 + g.getFontMetrics().getAscent() / 2 - 2);
                }
            }

        }), BorderLayout.CENTER);
        // The stored value is copied in only when it is non-empty, so an unset key leaves the
        // field blank and shows the hint.
        if (Preferences.getPreferenceDefault("trados_proj_path", "").length() > 0) {
            projectsDirPath.setText(Preferences.getPreference("trados_proj_path"));
        }

        btnBrowse = new JButton("Find");
        lineProjectsDir.add(btnBrowse, BorderLayout.AFTER_LINE_ENDS);
        btnBrowse.addActionListener((evt) -> {
            JFileChooser fileChooser = new JFileChooser(projectsDirPath.getText());
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Several directories may be chosen; they are joined into one string below.
            fileChooser.setMultiSelectionEnabled(true);
            fileChooser.setDialogTitle("Search for Trados projects directory");

            int result = fileChooser.showOpenDialog(ExternToolsDialog.this);
            if (result == JFileChooser.APPROVE_OPTION) {
                StringBuffer buf = new StringBuffer();
                for (File f : fileChooser.getSelectedFiles()) {
                    // Every path is followed by ";", including the last one: choosing A and B
                    // gives "A;B;".
                    buf.append(f.toString()).append(";");
                }
                projectsDirPath.setText(buf.toString());
            }
        });
        /* end of projects dir with choose */


        /* file model*/
        JPanel lineFileModel = new JPanel();

        getContentPane().add(lineFileModel);
        lineFileModel.setLayout(new BorderLayout());
        lineFileModel.add(new JLabel(OStrings.getString("EXT_TOOLS_FILE_MODEL")), BorderLayout.BEFORE_LINE_BEGINS);
        lineFileModel.add((fileModel = new JTextField()), BorderLayout.CENTER);
        // As with the projects directory, the field is filled only when a non-empty value is
        // stored.
        if (Preferences.getPreferenceDefault("trados_file_model", "").length() > 0) {
            fileModel.setText(Preferences.getPreference("trados_file_model"));
        }
        /* -- file model */

        /* projects model*/
        JPanel lineProjectsModel = new JPanel();

        getContentPane().add(lineProjectsModel);
        lineProjectsModel.setLayout(new BorderLayout());
        lineProjectsModel.add(new JLabel(OStrings.getString("EXT_TOOLS_PROJECTS_MODEL")), BorderLayout.BEFORE_LINE_BEGINS);
        lineProjectsModel.add((projectsModel = new JTextField()), BorderLayout.CENTER);
        if (Preferences.getPreferenceDefault("trados_proj_model", "").length() > 0) {
            projectsModel.setText(Preferences.getPreference("trados_proj_model"));
        }
        /* -- projects model */

        // bottom line - ok/cancel buttons
        Mnemonics.setLocalizedText(okButton, OStrings.getString("BUTTON_OK"));
        // Only OK saves the preferences; Cancel just closes with RET_CANCEL.
        okButton.addActionListener(e -> okButtonActionPerformed(e));
        Mnemonics.setLocalizedText(cancelButton, OStrings.getString("BUTTON_CANCEL"));
        cancelButton.addActionListener(e -> doClose(RET_CANCEL));

        // spacer before the buttons
        getContentPane().add(new JPanel());

        getContentPane().add(lineButtons);
        lineButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
        lineButtons.add(okButton);
        lineButtons.add(cancelButton);
    }

    /**
     * Writes all nine values, text fields as typed and check boxes as booleans. An empty field is
     * saved as an empty string, not skipped.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        Preferences.setPreference("perl_path", perlPath.getText());
        Preferences.setPreference("trados_path", tradosPath.getText());
        Preferences.setPreference("trados_command_line", commandLinePath.getText());
        Preferences.setPreference("trados_use_cross_compile", bUseXcompile.isSelected());
        Preferences.setPreference("trados_keep_intermediate", bKeepAfterUse.isSelected());
        Preferences.setPreference("trados_rename_method", bRenameMethod.isSelected());
        Preferences.setPreference("trados_proj_path", projectsDirPath.getText());
        Preferences.setPreference("trados_proj_model", projectsModel.getText());
        Preferences.setPreference("trados_file_model", fileModel.getText());
        // Closing comes after every preference write, so a caller that sees RET_OK can read the
        // new values.
        doClose(RET_OK);
    }

    private void doClose(int retStatus) {
        // The status is set before hiding, because hiding the modal dialog lets the code waiting
        // on it resume and call getReturnStatus.
        returnStatus = retStatus;
        setVisible(false);
        // Releases the window's native resources. This dialog object is meant to be shown only
        // once.
        dispose();
    }
    private int returnStatus = RET_CANCEL;
}
