/*
 * Places windows and tidies popup menus: displayCentered centres a window over its owner, and
 * removeUnusedMenuSeparators drops separators in one forward pass plus a final check of the last
 * component.
 */
package org.cymelix.util.gui;

import java.awt.Window;

import javax.swing.JPopupMenu;

/**
 * Window placement and menu helpers.
 */
public final class DockingUI {
    private DockingUI() {
    }

    public static void displayCentered(Window window) {
        window.setLocationRelativeTo(window.getOwner());
    }

    /** Removes separators at the start and end of the menu and doubled ones. */
    public static void removeUnusedMenuSeparators(JPopupMenu menu) {
        boolean lastWasSeparator = true;
        for (int i = 0; i < menu.getComponentCount(); i++) {
            boolean separator = menu.getComponent(i) instanceof JPopupMenu.Separator;
            if (separator && lastWasSeparator) {
                // i-- makes the loop look at this index again, since it now holds the next
                // component; with lastWasSeparator starting true, a leading separator goes too, so
                // [sep, sep, item] keeps only item.
                menu.remove(i--);
                continue;
            }
            lastWasSeparator = separator;
        }
        int last = menu.getComponentCount() - 1;
        if (last >= 0 && menu.getComponent(last) instanceof JPopupMenu.Separator) {
            menu.remove(last);
        }
    }
}
