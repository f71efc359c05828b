package org.cymelix.util.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A combo box renderer that shows getDisplayText(value) through a DefaultListCellRenderer.
 */
public abstract class DelegatingComboBoxRenderer<T> implements ListCellRenderer<Object> {

    private final DefaultListCellRenderer delegate = new DefaultListCellRenderer();

    protected abstract Object getDisplayText(T value);

    @SuppressWarnings("unchecked")
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // A combo box without selection renders null.
        Object text = value == null ? null : getDisplayText((T) value);
        return delegate.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
