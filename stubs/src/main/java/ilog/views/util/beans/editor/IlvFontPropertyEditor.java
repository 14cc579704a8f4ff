/*
 * Stand-in for the graphics framework's IlvFontPropertyEditor: edits a java.awt.Font as text in
 * the form of Font.decode ("Dialog-bold-12"). It holds only the members the maps library uses
 * (the class itself, named as property editor class) and what makes it work.
 */
package ilog.views.util.beans.editor;

import java.awt.Font;
import java.beans.PropertyEditorSupport;

public class IlvFontPropertyEditor extends PropertyEditorSupport {

    public String getAsText() {
        Object value = getValue();
        if (!(value instanceof Font))
            return null;
        Font f = (Font) value;
        String style;
        switch (f.getStyle()) {
        case Font.BOLD: style = "bold"; break;
        case Font.ITALIC: style = "italic"; break;
        case Font.BOLD | Font.ITALIC: style = "bolditalic"; break;
        default: style = "plain";
        }
        return f.getFamily() + "-" + style + "-" + f.getSize();
    }

    /**
     * Reads "family-style-size" (style plain, bold, italic or bolditalic) or any other form
     * Font.decode accepts. Empty text or "null" sets null.
     */
    public void setAsText(String text) throws IllegalArgumentException {
        if (text == null || text.trim().length() == 0 || "null".equalsIgnoreCase(text.trim()))
            setValue(null);
        else
            setValue(Font.decode(text.trim()));
    }

    public String getJavaInitializationString() {
        Object value = getValue();
        if (!(value instanceof Font))
            return "null";
        Font f = (Font) value;
        return "new java.awt.Font(\"" + f.getName() + "\"," + f.getStyle() + "," + f.getSize() + ")";
    }
}
