/*
 * Builds the application frame around the editor component, with a status label below it and
 * Project, Edit and Options menus. Menu actions open the search, replace and pre-translate windows
 * or the option dialogs, and drive the project through Core.getProject(). updateMenus enables the
 * items that need an open project; it runs at construction and again whenever the core reports a
 * project load or close. Saving commits the editor first, compiling and closing go through
 * saveProject and stop when it fails, and quitting closes the project before saving preferences
 * and exiting.
 */
package org.cymelix.gui.main;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.cymelix.core.Core;
import org.cymelix.core.CoreEvents;
import org.cymelix.core.data.RealProject;
import org.cymelix.core.events.IProjectEventListener;
import org.cymelix.gui.dialogs.ExternToolsDialog;
import org.cymelix.gui.dialogs.GlossaryConfigDialog;
import org.cymelix.gui.editor.EditorController;
import org.cymelix.gui.search.FullProjectSearchWindow;
import org.cymelix.gui.search.PreTranslateDialog;
import org.cymelix.gui.search.ReplaceDialog;
import org.cymelix.util.Log;
import org.cymelix.util.OStrings;
import org.cymelix.util.Preferences;
import org.cymelix.util.StringUtil;
import org.cymelix.util.gui.UIThreadsUtil;
import org.openide.awt.Mnemonics;

/**
 * The main window: menus, the editor and a status line.
 */
@SuppressWarnings("serial")
public class MainWindow extends JFrame {
    private final JLabel m_status = new JLabel(" ");
    private final JMenu m_editMenu = new JMenu();
    private final JMenuItem[] m_projectItems;

    public MainWindow(EditorController editor) {
        setTitle(OStrings.getString("MW_TITLE"));
        // Closing the window does nothing by itself; the listener below routes it to quit(), so
        // the project is closed through the same path as the menu item.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                quit();
            }
        });
        getContentPane().add(editor, BorderLayout.CENTER);
        m_status.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        getContentPane().add(m_status, BorderLayout.SOUTH);

        JMenuBar bar = new JMenuBar();
        JMenu project = menu(bar, "MW_MENU_PROJECT");
        item(project, "MW_MENU_PROJECT_OPEN", this::chooseProject);
        JMenuItem save = item(project, "MW_MENU_PROJECT_SAVE", this::saveProject);
        JMenuItem compile = item(project, "MW_MENU_PROJECT_COMPILE", this::compileProject);
        JMenuItem close = item(project, "MW_MENU_PROJECT_CLOSE", this::closeProject);
        project.addSeparator();
        item(project, "MW_MENU_PROJECT_QUIT", this::quit);
        Mnemonics.setLocalizedText(m_editMenu, OStrings.getString("MW_MENU_EDIT"));
        bar.add(m_editMenu);
        item(m_editMenu, "MW_MENU_EDIT_SEARCH", () -> new FullProjectSearchWindow(this, null).setVisible(true));
        item(m_editMenu, "MW_MENU_EDIT_REPLACE", () -> new ReplaceDialog(this, null, null).setVisible(true));
        item(m_editMenu, "MW_MENU_EDIT_PRETRANSLATE", () -> new PreTranslateDialog(this, null).setVisible(true));
        JMenu options = menu(bar, "MW_MENU_OPTIONS");
        item(options, "MW_MENU_OPTIONS_EXTERNAL_TOOLS", () -> {
            ExternToolsDialog dialog = new ExternToolsDialog(this);
            dialog.setVisible(true);
            if (dialog.getReturnStatus() == ExternToolsDialog.RET_OK) {
                // Preferences are written only when the dialog was confirmed with OK.
                Preferences.save();
            }
        });
        item(options, "MW_MENU_OPTIONS_GLOSSARY", () -> {
            GlossaryConfigDialog dialog = new GlossaryConfigDialog(this);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (dialog.getReturnStatus() == GlossaryConfigDialog.RET_OK) {
                Preferences.save();
            }
        });
        setJMenuBar(bar);
        // The whole Edit menu is listed along with the save, compile and close items, so searching
        // is unavailable without a project.
        m_projectItems = new JMenuItem[] { save, compile, close, m_editMenu };
        updateMenus();
        CoreEvents.registerProjectChangeListener(eventType -> {
            if (eventType == IProjectEventListener.PROJECT_CHANGE_TYPE.LOAD
                    || eventType == IProjectEventListener.PROJECT_CHANGE_TYPE.CLOSE) {
                // Only load and close events change whether a project exists; the menu update is
                // handed to the Swing thread.
                UIThreadsUtil.executeInSwingThread(this::updateMenus);
            }
        });
        setSize(900, 650);
        setLocationRelativeTo(null);
    }

    private JMenu menu(JMenuBar bar, String key) {
        JMenu menu = new JMenu();
        Mnemonics.setLocalizedText(menu, OStrings.getString(key));
        bar.add(menu);
        return menu;
    }

    private JMenuItem item(JMenu menu, String key, Runnable action) {
        JMenuItem item = new JMenuItem();
        Mnemonics.setLocalizedText(item, OStrings.getString(key));
        // The ActionEvent is dropped, because each action is a plain Runnable.
        item.addActionListener(e -> action.run());
        menu.add(item);
        return item;
    }

    private void updateMenus() {
        for (JMenuItem item : m_projectItems) {
            // An item is enabled exactly when a project is open.
            item.setEnabled(Core.getProject() != null);
        }
    }

    public JFrame getApplicationFrame() {
        return this;
    }

    public void showProgressMessage(String message) {
        UIThreadsUtil.executeInSwingThread(() -> m_status.setText(message));
    }

    /** Shows the key's text, the error's message, in a window that does not block. */
    public void displayErrorRB(Throwable ex, String errorKey, Object... params) {
        // The key's text is formatted with params; when there is an error, it is logged and its
        // localized message is added on a new line.
        String msg = StringUtil.format(OStrings.getString(errorKey), params);
        if (ex != null) {
            Log.log(ex);
            msg += "\n" + ex.getLocalizedMessage();
        }
        final String text = msg;
        UIThreadsUtil.executeInSwingThread(() -> {
            // The status label shows a single line, so line breaks become spaces.
            m_status.setText(text.replace('\n', ' '));
            JDialog dialog = new JOptionPane(text, JOptionPane.ERROR_MESSAGE).createDialog(this,
                    OStrings.getString("MW_ERROR_TITLE"));
            // The dialog is non-modal, so the window stays usable while the message is open.
            dialog.setModal(false);
            dialog.setVisible(true);
        });
    }

    private void chooseProject() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            openProject(chooser.getSelectedFile());
        }
    }

    /** Closes the open project, if any, and opens the folder. */
    public void openProject(File dir) {
        // The current project is saved and closed before the new folder is read.
        closeProject();
        try {
            RealProject project = RealProject.open(dir);
            setTitle(OStrings.getString("MW_TITLE") + " - " + dir.getName());
            // The status reports the folder name and the number of entries read.
            showProgressMessage(StringUtil.format(OStrings.getString("MW_PROJECT_LOADED"), dir.getName(),
                    project.getAllEntries().size()));
        } catch (Exception e) {
            // A failed open only reports the error with the folder; the title is not set here.
            displayErrorRB(e, "MW_PROJECT_OPEN_ERROR", dir);
        }
    }

    private boolean saveProject() {
        // The text being edited is committed first, so the saved project includes it.
        Core.getEditor().commitAndLeave();
        try {
            Core.getProject().save();
            showProgressMessage(OStrings.getString("MW_PROJECT_SAVED"));
            // The boolean lets compile and close stop when saving failed.
            return true;
        } catch (Exception e) {
            displayErrorRB(e, "MW_PROJECT_SAVE_ERROR");
            return false;
        }
    }

    private void compileProject() {
        // Compiling runs only on a project that was just saved; a failed save stops here.
        if (!saveProject()) {
            return;
        }
        try {
            Core.getProject().compile();
            // The status names the project's target root.
            showProgressMessage(StringUtil.format(OStrings.getString("MW_PROJECT_COMPILED"),
                    Core.getProject().getProjectProperties().getTargetRoot()));
        } catch (Exception e) {
            displayErrorRB(e, "MW_COMPILE_ERROR");
        }
    }

    private void closeProject() {
        // With no project nothing happens; if saving fails the project stays open and its unsaved
        // work stays in memory.
        if (Core.getProject() == null || !saveProject()) {
            return;
        }
        ((RealProject) Core.getProject()).close();
        // The title drops the project's folder name.
        setTitle(OStrings.getString("MW_TITLE"));
    }

    private void quit() {
        if (Core.getProject() != null) {
            closeProject();
        }
        // Preferences are saved after the project is closed, then the frame is disposed and the
        // process exits with status 0.
        Preferences.save();
        dispose();
        System.exit(0);
    }
}
