/*
 * Stand-in for the graphics framework's IlvPaintPropertyEditor: edits a java.awt.Paint as text.
 * Plain colours have a text form (as in IlvColorPropertyEditor); other paints have none. It holds
 * only the members the maps library uses (the class itself, named as property editor class) and
 * what makes it work.
 */
package ilog.views.util.beans.editor;

import java.awt.Color;
import java.beans.PropertyEditorSupport;

public class IlvPaintPropertyEditor extends PropertyEditorSupport {

    public String getAsText() {
        Object value = getValue();
        if (value instanceof Color) {
            IlvColorPropertyEditor colors = new IlvColorPropertyEditor();
            colors.setValue(value);
            return colors.getAsText();
        }
        return null;
    }

    public void setAsText(String text) throws IllegalArgumentException {
        setValue(IlvColorPropertyEditor.parseColor(text));
    }

    public String getJavaInitializationString() {
        IlvColorPropertyEditor colors = new IlvColorPropertyEditor();
        colors.setValue(getValue());
        return colors.getJavaInitializationString();
    }
}
