package ilog.views.maps.beans.editor;

import ilog.views.util.beans.editor.IlvTaggedIntValueEditor;

import javax.swing.SwingConstants;

/**
 * This editor allows developers to select one of three different
 * custom image object alignment resources, defined in the
 * <code>javax.swing.SwingConstants</code> interface.
 *  
 */
public class AlignmentPropertyEditor extends IlvTaggedIntValueEditor {
    public AlignmentPropertyEditor() {
        super(true);
    }

    /**
     * The three create methods return parallel arrays, so the tag, Java source string and int
     * value at one index describe one choice. Reorder or extend all three together.
     */
    protected String[] createTags() {
        return new String[]{"Left", "Right", "Center"};
    }

    protected String[] createStringValues() {
        return new String[]{"javax.swing.SwingConstants.LEFT",
                            "javax.swing.SwingConstants.RIGHT",
                            "javax.swing.SwingConstants.CENTER"};
    }

    protected int[] createIntValues() {
        return new int[]{SwingConstants.LEFT,
                         SwingConstants.RIGHT,
                         SwingConstants.CENTER};
    }
}
