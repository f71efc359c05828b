package org.cymelix.gui.editor;

/**
 * Builder of one segment of the editor; only a parameter type of the popup menu constructors.
 */
public class SegmentBuilder {
}
