/*
 * Stand-in for the graphics framework's IlvCharPropertyEditor: edits a char as text, either the
 * character itself or its code as "\\uXXXX" or a decimal number of two digits or more. It holds
 * only the members the maps library uses (the class itself, named as property editor class) and
 * what makes it work.
 */
package ilog.views.util.beans.editor;

import java.beans.PropertyEditorSupport;

public class IlvCharPropertyEditor extends PropertyEditorSupport {

    public String getAsText() {
        Object value = getValue();
        return value instanceof Character ? value.toString() : null;
    }

    public void setAsText(String text) throws IllegalArgumentException {
        if (text == null || text.length() == 0)
            throw new IllegalArgumentException("no character");
        char c;
        if (text.length() == 1)
            c = text.charAt(0);
        else if (text.startsWith("\\u") && text.length() == 6)
            c = (char) Integer.parseInt(text.substring(2), 16);
        else {
            try {
                c = (char) Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a character: " + text);
            }
        }
        setValue(Character.valueOf(c));
    }

    public String getJavaInitializationString() {
        Object value = getValue();
        if (!(value instanceof Character))
            return "'\\u0000'";
        return "'\\u" + Integer.toHexString(0x10000 | ((Character) value).charValue()).substring(1) + "'";
    }
}
