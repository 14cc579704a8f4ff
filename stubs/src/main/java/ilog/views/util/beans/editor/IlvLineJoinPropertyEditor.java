/*
 * Stand-in for the graphics framework's IlvLineJoinPropertyEditor: edits a java.awt.BasicStroke
 * line join. It holds only the members the maps library uses (the class itself, named as property
 * editor class) and what makes it work.
 */
package ilog.views.util.beans.editor;

import java.awt.BasicStroke;

public class IlvLineJoinPropertyEditor extends IlvTaggedIntValueEditor {

    protected String[] createTags() {
        return new String[] { "Miter", "Round", "Bevel" };
    }

    protected String[] createStringValues() {
        return new String[] { "java.awt.BasicStroke.JOIN_MITER", "java.awt.BasicStroke.JOIN_ROUND",
                              "java.awt.BasicStroke.JOIN_BEVEL" };
    }

    protected int[] createIntValues() {
        return new int[] { BasicStroke.JOIN_MITER, BasicStroke.JOIN_ROUND, BasicStroke.JOIN_BEVEL };
    }
}
