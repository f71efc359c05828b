/*
 * Checks that the glossary settings dialog saves its options and sort order when OK is pressed,
 * and that a new dialog shows them again. find collects components of one type from the whole
 * component tree, and button picks the first button with a given text. All Swing work runs on the
 * event thread through invokeAndWait, so the preference asserts run only after the dialog has
 * finished.
 */
package org.cymelix.gui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.cymelix.TestProjects;
import org.cymelix.util.OStrings;
import org.cymelix.util.Preferences;
import org.junit.jupiter.api.Test;

class GlossaryConfigDialogTest {

    /**
     * Depth-first, parent before children, so the list follows the order of the component tree.
     * button and the JList lookups depend on that order.
     */
    static <T extends Component> List<T> find(Container c, Class<T> type, List<T> res) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                res.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, res);
            }
        }
        return res;
    }

    /**
     * Fails with an AssertionError naming the text when no button carries it.
     */
    static AbstractButton button(GlossaryConfigDialog d, String text) {
        for (AbstractButton b : find(d.getContentPane(), AbstractButton.class, new ArrayList<>())) {
            if (b.getText().equals(text)) {
                return b; // the first one: the source list's
            }
        }
        throw new AssertionError(text);
    }

    @Test
    void okSavesSettingsAndSortOrderShownByNextDialog() throws Exception {
        TestProjects.newProject("en", "fr"); // sets the config dir
        // The label is stripped of "&", which does not appear in the button's text.
        String srcLabel = OStrings.getString("TF_OPTIONSMENU_GLOSSARY_UNDERLINE_SRC").replace("&", "");
        SwingUtilities.invokeAndWait(() -> {
            GlossaryConfigDialog d = new GlossaryConfigDialog(null);
            button(d, srcLabel).doClick();
            // second source criterion (C): descending, then first
            find(d.getContentPane(), JList.class, new ArrayList<>()).get(0).setSelectedIndex(1);
            button(d, "v DESC").doClick();
            button(d, "^ UP").doClick();
            // The default button is the dialog's OK.
            d.getRootPane().getDefaultButton().doClick();
        });
        // Trace: C, at index 1, turns descending (lower case "c") and moves above A, so the source
        // order reads "cAPL". The second list keeps "ACPL".
        assertEquals("cAPL;ACPL", Preferences.getPreference("glossary_pane_sort_order"));
        assertTrue(Preferences.isPreference("transtips_src"));
        SwingUtilities.invokeAndWait(() -> {
            GlossaryConfigDialog d = new GlossaryConfigDialog(null);
            // The new dialog reads the saved preferences back: the checkbox is on, all 4 criteria
            // are there, and the first is the descending "c".
            assertTrue(button(d, srcLabel).isSelected());
            JList<?> src = find(d.getContentPane(), JList.class, new ArrayList<>()).get(0);
            assertEquals(4, src.getModel().getSize());
            assertEquals("c", ((org.cymelix.gui.glossary.GlossarySortCriteria.WithDirection) src.getModel()
                    .getElementAt(0)).shortName());
            d.dispose();
        });
    }
}
