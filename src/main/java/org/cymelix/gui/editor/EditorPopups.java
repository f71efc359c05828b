package org.cymelix.gui.editor;

import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

import org.cymelix.core.Core;
import org.cymelix.core.data.SourceTextEntry;
import org.cymelix.util.OStrings;

/**
 * Popup menu constructors shared by the editor and the search windows.
 */
public final class EditorPopups {

    /** Above this number of items, createReceiver puts them into a sub-menu. */
    private static final int MAX_DIRECT_ITEMS = 5;

    /** Tags like {@code <x1/>}, {@code <g2>}, {@code </g2>}. */
    private static final Pattern TAG = Pattern.compile("</?[a-zA-Z]+\\d+/?>");

    private EditorPopups() {
    }

    /** Receives the items of a menu part. */
    public interface IMenuReceiver {
        void addItem(String text, ActionListener l);
    }

    /** Adds the items directly to menu when they are few, else into a sub-menu titled title. */
    public static IMenuReceiver createReceiver(JPopupMenu menu, int count, String title) {
        if (count <= MAX_DIRECT_ITEMS) {
            return (text, l) -> menu.add(text).addActionListener(l);
        }
        JMenu sub = new JMenu(title);
        menu.add(sub);
        return (text, l) -> sub.add(text).addActionListener(l);
    }

    /** Cut, copy and paste on the component. */
    public static class DefaultPopup implements IPopupMenuConstructor {
        @Override
        public void addItems(JPopupMenu menu, JTextComponent comp, int mousepos, boolean isInActiveEntry,
                boolean isInActiveTranslation, SegmentBuilder sb) {
            boolean selected = comp.getSelectionStart() != comp.getSelectionEnd();
            JMenuItem cut = menu.add(OStrings.getString("TF_MENU_EDIT_CUT"));
            cut.addActionListener(e -> comp.cut());
            cut.setEnabled(selected && comp.isEditable());
            JMenuItem copy = menu.add(OStrings.getString("TF_MENU_EDIT_COPY"));
            copy.addActionListener(e -> comp.copy());
            copy.setEnabled(selected);
            JMenuItem paste = menu.add(OStrings.getString("TF_MENU_EDIT_PASTE"));
            paste.addActionListener(e -> comp.paste());
            paste.setEnabled(comp.isEditable());
            menu.addSeparator();
        }
    }

    /** Offers the tags of the active source entry, inserted at the caret. */
    public static class InsertTagsPopup implements IPopupMenuConstructor {
        @Override
        public void addItems(JPopupMenu menu, JTextComponent comp, int mousepos, boolean isInActiveEntry,
                boolean isInActiveTranslation, SegmentBuilder sb) {
            if (!comp.isEditable()) {
                return;
            }
            SourceTextEntry ste = Core.getEditor().getCurrentEntry();
            if (ste == null) {
                return;
            }
            Set<String> tags = new LinkedHashSet<>();
            Matcher m = TAG.matcher(ste.getSrcText());
            while (m.find()) {
                tags.add(m.group());
            }
            IMenuReceiver receiver = createReceiver(menu, tags.size(), OStrings.getString("TF_MENU_EDIT_INSERT_TAG"));
            for (String tag : tags) {
                receiver.addItem(tag, e -> comp.replaceSelection(tag));
            }
            menu.addSeparator();
        }
    }
}
