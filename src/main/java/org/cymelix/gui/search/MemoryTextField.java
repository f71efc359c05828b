package org.cymelix.gui.search;

import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.cymelix.util.OStrings;
import org.cymelix.util.gui.DelegatingComboBoxRenderer;
import org.openide.awt.Mnemonics;

/**
 * A search field: a check box opening it, an editable combo box holding the memorized values
 * and, when asked for, a "not" check box. When labels holds several keys separated by '|', a
 * combo box chooses the field searched.
 */
@SuppressWarnings("serial")
public class MemoryTextField extends Box {

    private final JCheckBox m_openCB = new JCheckBox();
    private final JComboBox<String> m_fieldChoice;
    private final String m_field;
    private final JComboBox<Object> m_text = new JComboBox<Object>() {
        @Override
        public void setSelectedItem(Object item) {
            super.setSelectedItem(item);
            // The editor shows the item even when the list had it selected already (typed, then
            // erased, then chosen again from a glossary popup).
            getEditor().setItem(item);
        }
    };
    private final JCheckBox m_notCB;

    public MemoryTextField(String labels, boolean withNot, Set<String> values) {
        super(BoxLayout.X_AXIS);
        String[] keys = labels.split("\\|");
        m_field = keys[0];
        add(m_openCB);
        if (keys.length > 1) {
            m_fieldChoice = new JComboBox<>(keys);
            m_fieldChoice.setRenderer(new DelegatingComboBoxRenderer<String>() {
                @Override
                protected Object getDisplayText(String value) {
                    return OStrings.getString(value).replace("&", "");
                }
            });
            add(m_fieldChoice);
        } else {
            m_fieldChoice = null;
            Mnemonics.setLocalizedText(m_openCB, OStrings.getString(m_field));
        }
        m_text.setEditable(true);
        add(m_text);
        if (withNot) {
            m_notCB = new JCheckBox();
            Mnemonics.setLocalizedText(m_notCB, OStrings.getString("SW_SEARCH_NOT"));
            add(m_notCB);
        } else {
            m_notCB = null;
        }
        m_openCB.addActionListener(e -> setOpen(m_openCB.isSelected()));
        changeValuesSet(values, true);
        setOpen(false);
    }

    /**
     * Shows the given memorized values in the list; when clear, the field text is emptied, else it
     * is kept.
     */
    public void changeValuesSet(Set<String> values, boolean clear) {
        String current = clear ? "" : getValue();
        m_text.removeAllItems();
        m_text.addItem(current);
        if (values != null) {
            for (String item : values) {
                m_text.addItem(SearchModeBox.MemorizedExpression.forString(item));
            }
        }
        m_text.setSelectedItem(current);
    }

    public JComboBox getTextField() {
        return m_text;
    }

    /** The text in the field, as typed. */
    public String getValue() {
        Object item = m_text.getEditor().getItem();
        return item == null ? "" : item.toString();
    }

    public void setValue(String value) {
        m_text.setSelectedItem(value);
    }

    public boolean isOpen() {
        return m_openCB.isSelected();
    }

    public void setOpen(boolean open) {
        m_openCB.setSelected(open);
        m_text.setEnabled(open);
        if (m_fieldChoice != null) {
            m_fieldChoice.setEnabled(open);
        }
        if (m_notCB != null) {
            m_notCB.setEnabled(open);
        }
    }

    /** Open and not empty. */
    public boolean isUsed() {
        return isOpen() && getValue().length() > 0;
    }

    public boolean isNot() {
        return m_notCB != null && m_notCB.isSelected();
    }

    /** The key of the field searched, e.g. SW_SEARCH_NOTES or SW_SEARCH_PROPS. */
    public String getSelectedField() {
        return m_fieldChoice == null ? m_field : (String) m_fieldChoice.getSelectedItem();
    }
}
