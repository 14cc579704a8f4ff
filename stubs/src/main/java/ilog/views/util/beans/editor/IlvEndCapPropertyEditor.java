/*
 * Stand-in for the graphics framework's IlvEndCapPropertyEditor: edits a java.awt.BasicStroke
 * end cap. It holds only the members the maps library uses (the class itself, named as property
 * editor class) and what makes it work.
 */
package ilog.views.util.beans.editor;

import java.awt.BasicStroke;

public class IlvEndCapPropertyEditor extends IlvTaggedIntValueEditor {

    protected String[] createTags() {
        return new String[] { "Butt", "Round", "Square" };
    }

    protected String[] createStringValues() {
        return new String[] { "java.awt.BasicStroke.CAP_BUTT", "java.awt.BasicStroke.CAP_ROUND",
                              "java.awt.BasicStroke.CAP_SQUARE" };
    }

    protected int[] createIntValues() {
        return new int[] { BasicStroke.CAP_BUTT, BasicStroke.CAP_ROUND, BasicStroke.CAP_SQUARE };
    }
}
