package ilog.views.maps.beans.editor;

import ilog.views.util.beans.editor.IlvTaggedIntValueEditor;

/**
 * This editor allows developers to select one of nine different
 * custom image object attachment resources, defined in the
 * <code>ilog.views.IlvDirection</code> interface.
 *  
 */
public class AttachmentPropertyEditor extends IlvTaggedIntValueEditor {
    public AttachmentPropertyEditor() {
        super(true);
    }

    /**
     * Order must match createStringValues and createIntValues index by index. Each corner value is
     * the sum of its two sides, e.g. TopLeft 5 = Top 4 + Left 1 and BottomRight 10 = Bottom 8 +
     * Right 2.
     */
    protected String[] createTags() {
        return new String[]{"Center",
                            "Top", "Bottom", "Left", "Right",
                            "TopLeft", "TopRight", "BottomLeft", "BottomRight"};
    }

    protected String[] createStringValues() {
        return new String[]{"ilog.views.IlvDirection.Center",
                            "ilog.views.IlvDirection.Top", "ilog.views.IlvDirection.Bottom",
                            "ilog.views.IlvDirection.Left", "ilog.views.IlvDirection.Right",
                            "ilog.views.IlvDirection.TopLeft", "ilog.views.IlvDirection.TopRight",
                            "ilog.views.IlvDirection.BottomLeft", "ilog.views.IlvDirection.BottomRight"};
    }

    protected int[] createIntValues() {
        // Values of the matching IlvDirection constants.
        return new int[]{16,
                         4, 8,
                         1, 2,
                         5, 6,
                         9, 10};
    }
}
