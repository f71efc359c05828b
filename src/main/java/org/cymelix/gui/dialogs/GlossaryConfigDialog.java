/*
 * Builds a modal dialog for the glossary settings and loads its controls from preferences: tooltip
 * check boxes, a display-template combo, a search-mode box and two sort-order lists, one for
 * source and one for target. OK writes every control back to preferences and closes with RET_OK.
 * Cancel or the window close button closes with RET_CANCEL, and Escape disposes without saving.
 * Both sort orders live in one preference string, a source spec and a target spec joined by ';';
 * fillModel parses it and okButtonActionPerformed rebuilds it. ScriptItem converts between a combo
 * entry and the stored template option.
 */
package org.cymelix.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.cymelix.gui.glossary.GlossaryEntryView;
import org.cymelix.gui.glossary.GlossarySortCriteria;
import org.cymelix.gui.search.SearchModeBox;
import org.cymelix.tokenizer.ITokenizer;
import org.cymelix.util.OStrings;
import org.cymelix.util.Preferences;
import org.cymelix.util.StaticUtils;

/**
 * A modal dialog to configure enabling glossary search modes 
 */
public class GlossaryConfigDialog extends javax.swing.JDialog {

    /**
     * Creates the dialog and loads the current preferences into it.
     */
    public GlossaryConfigDialog(java.awt.Frame parent) {
        // The dialog is modal, so a caller's setVisible(true) blocks until dispose and can then
        // read getReturnStatus.
        super(parent, true);
        // The Escape binding is on WHEN_IN_FOCUSED_WINDOW, so it fires whichever child holds
        // focus. Its action calls dispose() directly and skips doClose, so returnStatus keeps its
        // initial RET_CANCEL.
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0,
                false);
        @SuppressWarnings("serial")
        Action escapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(escape, "ESCAPE");
        getRootPane().getActionMap().put("ESCAPE", escapeAction);
        // Every widget field is null until initComponents runs, so it must come before the
        // preference loading below.
        initComponents();
        
        // Enter anywhere in the dialog triggers OK, which saves.
        getRootPane().setDefaultButton(okButton);

        activeSrc.setSelected(Preferences.isPreference("transtips_src"));
        activeTra.setSelected(Preferences.isPreference("transtips_tra"));
        suggest.setSelected(Preferences.isPreference("transtips_suggest"));
        ignoreTags.setSelected(Preferences.isPreference("glossary_remove_tags"));
        removeSubwords.setSelected(Preferences.isPreference("glossary_remove_subwords"));
        // When no value is stored, merging defaults to on.
        cbDoMerge.setSelected(Preferences.isPreferenceDefault("glossary_pane_do_merge", true));
        // find falls back to the first combo entry, the built-in template, when the stored option
        // matches no entry.
        templateList.setSelectedItem(ScriptItem.find(templateList, Preferences.getPreference("glossary_pane_template")));
        
        // The prefix here must match the one passed to savePreferences, or saved modes would not
        // load back.
        modeBox.loadPreferences("transtips_");

        // One buffer is shared by both fillModel calls. The first consumes the source spec and its
        // ';', and the second sees only the rest: "ACPL;ACPL" gives "ACPL" to each list.
        StringBuffer configBuf = new StringBuffer(Preferences.getPreferenceDefault("glossary_pane_sort_order", "ACPL;ACPL"));
        fillModel((DefaultListModel<GlossarySortCriteria.WithDirection>)srcOrderList.getModel(), configBuf);
        fillModel((DefaultListModel<GlossarySortCriteria.WithDirection>)traOrderList.getModel(), configBuf);
        
        // Packing happens after loading, so the size fits the filled lists.
        invalidate();
        pack();
        setResizable(false);
    }
    
    /**
     * Consumes one sort spec (up to and including ';') from buf and fills the model with it; a lowercase
     * letter marks a descending criterion. Criteria missing from the spec are appended ascending.
     */
    static private void fillModel(DefaultListModel<GlossarySortCriteria.WithDirection> model, StringBuffer buf) {
        // The set records which criteria the spec named, so the final pass can append only the
        // missing ones.
        EnumSet<GlossarySortCriteria> set = EnumSet.noneOf(GlossarySortCriteria.class);
        // Reading stops at ';' or at the end of the buffer. A repeated letter adds a second entry,
        // because the set only decides what gets appended later.
        while (buf.length() != 0 && buf.charAt(0) != ';') {
            GlossarySortCriteria crit = GlossarySortCriteria.forChar(buf.charAt(0));
            model.addElement(new GlossarySortCriteria.WithDirection(crit,
                    Character.isLowerCase(buf.charAt(0))));
            set.add(crit);
            buf.delete(0, 1);
        }
        // The check lets a spec without a trailing ';', or an empty buffer, pass with nothing
        // deleted.
        if (buf.toString().startsWith(";")) {
            buf.delete(0, 1);
        }
        // Missing criteria are appended ascending, in enum declaration order. An empty spec such
        // as ";" therefore yields every criterion ascending.
        EnumSet.allOf(GlossarySortCriteria.class).forEach(c -> {
            if (!set.contains(c)) {
                model.addElement(new GlossarySortCriteria.WithDirection(c, false));
            }
        });
    }

    /** @return the return status of this dialog - one of RET_OK or RET_CANCEL */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        activeSrc = new javax.swing.JCheckBox();
        org.openide.awt.Mnemonics.setLocalizedText(activeSrc, OStrings.getString("TF_OPTIONSMENU_GLOSSARY_UNDERLINE_SRC"));
        activeTra = new javax.swing.JCheckBox();
        org.openide.awt.Mnemonics.setLocalizedText(activeTra,OStrings.getString("TF_OPTIONSMENU_GLOSSARY_UNDERLINE_TRA"));
        suggest = new javax.swing.JCheckBox();
        org.openide.awt.Mnemonics.setLocalizedText(suggest,OStrings.getString("TF_OPTIONSMENU_GLOSSARY_SUGGEST"));
        ignoreTags = new javax.swing.JCheckBox();
        removeSubwords = new javax.swing.JCheckBox();
        org.openide.awt.Mnemonics.setLocalizedText(ignoreTags,OStrings.getString("TF_OPTIONSMENU_GLOSSARY_IGNORE_TAGS"));
        org.openide.awt.Mnemonics.setLocalizedText(removeSubwords, OStrings.getString("TF_OPTIONSMENU_GLOSSARY_REMOVE_SUBWORDS"));

        org.openide.awt.Mnemonics.setLocalizedText(suggest,OStrings.getString("TF_OPTIONSMENU_GLOSSARY_SUGGEST"));

        // The mode box is the CENTER component added below and is saved and loaded under the
        // "transtips_" prefix.
        modeBox = new SearchModeBox(1, ITokenizer.StemmingMode.GLOSSARY, null);
                   
        setTitle(OStrings.getString("GUI_MATCHWINDOW_SUBWINDOWTITLE_Glossary"));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });
        // With BorderLayout, a second component added to the same region takes that region's slot.
        getContentPane().setLayout(new java.awt.BorderLayout());

        Box buttonsBox;
        buttonsBox = Box.createHorizontalBox();
        // buttonsBox is later moved into pButtons, which then takes the SOUTH slot.
        add(buttonsBox, BorderLayout.SOUTH);

        Box bCheck = Box.createVerticalBox();
        add(bCheck, java.awt.BorderLayout.NORTH);
        
        Box bCheckTips = Box.createHorizontalBox();
        bCheck.add(bCheckTips);
        bCheckTips.add(activeSrc);
        bCheckTips.add(activeTra);

        Box bCheckOther = Box.createHorizontalBox();
        bCheck.add(bCheckOther);
        bCheckOther.add(suggest);
        bCheckOther.add(ignoreTags);
        bCheckOther.add(removeSubwords);

        Box boxTemplate = Box.createHorizontalBox();
        bCheck.add(boxTemplate);
        boxTemplate.add(new JLabel(OStrings.getString("TF_OPTIONSMENU_GLOSSARY_TEMPLATE")));
        boxTemplate.add(templateList = new JComboBox());
        // The built-in entry holds Groovy source as its item, so toOption stores the script text
        // itself. For each translation the script appends the target term, then each distinct
        // non-empty comment of the merged entries on its own arrow line. It adds a comma after
        // every translation but the last, by counting down from the size.
        templateList.addItem(new ScriptItem(OStrings.getString("TF_OPTIONSMENU_GLOSSARY_TEMPLATE_HARDCODED_DEFAULT"),
                "result.appendSource(entry.srcText); result.append(\": \");\n" +
                "def translations  = entry.getLocTerms(true)\n" +
                "def count = translations.size()\n" +
                "translations.each { tra -> \n" +
                "\tresult.appendTarget(tra, entry.hasPriorities(tra));\n" +
                "\tdef merged = entry.getEntriesFor(tra)\n" +
                "\tdef commentsList = merged.collect { it.commentText }.findAll { (it != null) && (it.length() > 0) }.unique() \n" + 
                "\tfor (com in commentsList) {\n" +
                "\t\tresult.append(\"\\n -> \"); result.appendComment(com); \n"+
                "\t}\n" +
                "\tif (count-- > 1) result.append(\",\");\n" +
                "}\n" + 
                "result.append(\"\\n\");\n"
                ));        
        // The directory is the "scripts_dir" preference, or the install directory's scripts
        // folder, plus layout/glossary. If it is absent, only the built-in entry is offered.
        File scriptsDir = new File(Preferences.getPreferenceDefault("scripts_dir",
                StaticUtils.installDir() + "/scripts") + "/layout/glossary");
        if (scriptsDir.exists()) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(scriptsDir.toPath())) {
                for (Path p : stream) {
                    File f = p.toFile();

                    // Only .groovy files are listed. Each entry keeps the File, but toOption
                    // stores just the file name.
                    if (f.getName().endsWith(".groovy")) {
                        templateList.addItem(new ScriptItem(f.getName(), f));
                    }
                }
            } catch (IOException io) {
                // On a read error, the entries added so far stay in the combo.
                io.printStackTrace();
            }
        }
        // The initial checked state is overwritten by the constructor's preference load.
        boxTemplate.add(cbDoMerge = new JCheckBox("Merge results", true));

        Box bSortOrder = Box.createHorizontalBox();
        bCheck.add(bSortOrder);
        bSortOrder.add(new JLabel(OStrings.getString("TF_OPTIONSMENU_GLOSSARY_SORT")));
        DefaultListModel<GlossarySortCriteria.WithDirection> srcModel = new DefaultListModel<>();
        bSortOrder.add(srcOrderList = new JList(srcModel));
        Box bSortButtonsSrc = Box.createVerticalBox();
        bSortOrder.add(bSortButtonsSrc);
        JButton btnSrcUp;
        bSortButtonsSrc.add(btnSrcUp = new JButton("^ UP"));
        JButton btnSrcDown;
        bSortButtonsSrc.add(btnSrcDown = new JButton("v DOWN"));
        JButton btnSrcReverse;
        bSortButtonsSrc.add(btnSrcReverse = new JButton("v DESC"));
        // Guarded by > 0, so the top row and no selection (index -1) do nothing. Otherwise the
        // element is removed and reinserted one slot higher.
        btnSrcUp.addActionListener(ev -> {
            if (srcOrderList.getSelectedIndex() > 0) {
                int idx = srcOrderList.getSelectedIndex();
                GlossarySortCriteria.WithDirection el = srcModel.getElementAt(idx);
                srcModel.remove(idx);
                srcModel.add(idx - 1, el);
            }
        });
        // Requires a selection that is not the last row, so idx + 1 stays inside the model.
        btnSrcDown.addActionListener(ev -> {
            if (srcOrderList.getSelectedIndex() >= 0 && srcOrderList.getSelectedIndex() < srcModel.getSize() - 1) {
                int idx = srcOrderList.getSelectedIndex();
                GlossarySortCriteria.WithDirection el = srcModel.getElementAt(idx);
                srcModel.remove(idx);
                srcModel.add(idx + 1, el);
            }
        });
        // The flag is flipped on the shared element object, not via the model, so no change event
        // fires and the list must be repainted by hand. The label shows the opposite of the
        // element's new direction: a descending element gets "^ ASC".
        btnSrcReverse.addActionListener(ev -> {
            if (srcOrderList.getSelectedIndex() >= 0) {
                int idx = srcOrderList.getSelectedIndex();
                GlossarySortCriteria.WithDirection el = srcModel.getElementAt(idx);
                el.desc = !el.desc;
                if (el.desc) {
                    btnSrcReverse.setLabel("^ ASC");
                } else {
                    btnSrcReverse.setLabel("v DESC");
                }
                srcOrderList.repaint();
            }
        });
        // The target list uses the same three controls and rules as the source list, on its own
        // model.
        DefaultListModel<GlossarySortCriteria.WithDirection> traModel = new DefaultListModel<>();
        bSortOrder.add(traOrderList = new JList(traModel));
        Box bSortButtonsTra = Box.createVerticalBox();
        bSortOrder.add(bSortButtonsTra);
        JButton btnTraUp;
        bSortButtonsTra.add(btnTraUp = new JButton("^ UP"));
        JButton btnTraDown;
        bSortButtonsTra.add(btnTraDown = new JButton("v DOWN"));
        JButton btnTraReverse;
        bSortButtonsTra.add(btnTraReverse = new JButton("v DESC"));
        btnTraUp.addActionListener(ev -> {
            if (traOrderList.getSelectedIndex() > 0) {
                int idx = traOrderList.getSelectedIndex();
                GlossarySortCriteria.WithDirection el = traModel.getElementAt(idx);
                traModel.remove(idx);
                traModel.add(idx - 1, el);
            }
        });
        btnTraDown.addActionListener(ev -> {
            if (traOrderList.getSelectedIndex() >= 0 && traOrderList.getSelectedIndex() < traModel.getSize() - 1) {
                int idx = traOrderList.getSelectedIndex();
                GlossarySortCriteria.WithDirection el = traModel.getElementAt(idx);
                traModel.remove(idx);
                traModel.add(idx + 1, el);
            }
        });
        btnTraReverse.addActionListener(ev -> {
            if (traOrderList.getSelectedIndex() >= 0) {
                int idx = traOrderList.getSelectedIndex();
                GlossarySortCriteria.WithDirection el = traModel.getElementAt(idx);
                el.desc = !el.desc;
                if (el.desc) {
                    btnTraReverse.setLabel("^ ASC");
                } else {
                    btnTraReverse.setLabel("v DESC");
                }
                traOrderList.repaint();
            }
        });

        add(modeBox, BorderLayout.CENTER);
        
        org.openide.awt.Mnemonics.setLocalizedText(okButton, OStrings.getString("BUTTON_OK"));
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        
        JPanel pButtons = new JPanel();
        add(pButtons, BorderLayout.SOUTH);
        // Adding buttonsBox here reparents it out of the content pane. JPanel's default FlowLayout
        // takes no constraint, so EAST has no effect.
        pButtons.add(buttonsBox, BorderLayout.EAST);
        buttonsBox.add(okButton);

        org.openide.awt.Mnemonics.setLocalizedText(cancelButton, OStrings.getString("BUTTON_CANCEL"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        buttonsBox.add(cancelButton);

        pack();
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Modes are saved with the same prefix the constructor loaded them with.
        modeBox.savePreferences("transtips_");

        Preferences.setPreference("transtips_src", activeSrc.isSelected());
        Preferences.setPreference("transtips_tra", activeTra.isSelected());
        Preferences.setPreference("transtips_suggest", suggest.isSelected());
        Preferences.setPreference("glossary_pane_do_merge", cbDoMerge.isSelected());
        // The cast holds because every combo entry is a ScriptItem.
        Preferences.setPreference("glossary_pane_template",
                ((ScriptItem) templateList.getSelectedItem()).toOption());
        // This static field is shared by all GlossaryEntryView users. It is cleared right after
        // the new template option is stored.
        GlossaryEntryView.engine = null;
        Preferences.setPreference("glossary_remove_tags", ignoreTags.isSelected());
        Preferences.setPreference("glossary_remove_subwords", removeSubwords.isSelected());

        // The spec is rebuilt in the same layout fillModel consumes: source entries, ';', target
        // entries. Each element's shortName must therefore be what forChar and the case test read
        // back.
        StringBuffer sortOrderSpec = new StringBuffer();
        for (int i = 0; i < srcOrderList.getModel().getSize(); i++) {
            sortOrderSpec.append(srcOrderList.getModel().getElementAt(i).shortName());
        }
        sortOrderSpec.append(";");
        for (int i = 0; i < traOrderList.getModel().getSize(); i++) {
            sortOrderSpec.append(traOrderList.getModel().getElementAt(i).shortName());
        }
        Preferences.setPreference("glossary_pane_sort_order", sortOrderSpec);

        // Preferences are all written before the dialog closes, so a caller seeing RET_OK can read
        // the new values.
        doClose(RET_OK);
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(RET_CANCEL);

    }

    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * The status is set before dispose, so the caller's blocked setVisible call returns with it
     * already in place.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    private javax.swing.JButton okButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JCheckBox activeSrc;
    private javax.swing.JCheckBox activeTra;
    private javax.swing.JCheckBox ignoreTags;
    private javax.swing.JCheckBox removeSubwords;
    private SearchModeBox modeBox;
    private javax.swing.JCheckBox suggest;
    private javax.swing.JCheckBox cbDoMerge;
    private javax.swing.JComboBox templateList;
    private JList<GlossarySortCriteria.WithDirection> srcOrderList;
    private JList<GlossarySortCriteria.WithDirection> traOrderList;
    /**
     * Initialised to cancel so the Escape path, which bypasses doClose, still reports RET_CANCEL.
     */
    private int returnStatus = RET_CANCEL;

    /* OK return of the modal dialog */
    public static final int RET_OK = 1;
    /* Cancel return of the modal window */
    public static final int RET_CANCEL = 0;

    /**
     * Pairs a display name with either a template File or inline script text. toOption turns the
     * entry into the stored preference value, and find maps a stored value back to an entry.
     */
    public static class ScriptItem {
        String name;
        Object item; //File or String

        public ScriptItem(String name, Object item) {
            this.name = name;
            this.item = item;
        }

        public String toString() {
            return name;
        }

        /**
         * A file entry is stored as "file:" plus its bare name, so the directory is not part of
         * the option. A text entry is stored as its script text.
         */
        public String toOption() {
            if (item instanceof File) {
                return "file:" + name;
            } else {
                return item.toString();
            }
        }

        /**
         * Matches either the exact name or, after a "file:" prefix, the remaining name:
         * "file:x.groovy" finds the entry named "x.groovy". A stored built-in script text never
         * equals the entry's label, so it reaches the fallback. That still selects the built-in
         * entry, because it is added first.
         */
        public static ScriptItem find(JComboBox items, String findName) {
            for (int i = 0; i < items.getItemCount(); i++) {
                ScriptItem item = (ScriptItem) items.getItemAt(i);
                if (item.name.equals(findName)) {
                    return item;
                } else if (findName.startsWith("file:") && item.name.equals(findName.substring(5))) {
                    return item;
                }
            }
            // The combo always holds the built-in entry at index 0, so this fallback is never
            // empty here.
            return (ScriptItem) items.getItemAt(0);
        }
    }
}
