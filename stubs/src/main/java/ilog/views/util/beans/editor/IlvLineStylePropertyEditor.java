/*
 * Stand-in for the graphics framework's IlvLineStylePropertyEditor: edits a dash array
 * (float[], null for a solid line) as text, the lengths separated by commas or spaces; "solid" or
 * empty text is a solid line. It holds only the members the maps library uses (the class itself,
 * named as property editor class) and what makes it work.
 */
package ilog.views.util.beans.editor;

import java.beans.PropertyEditorSupport;
import java.util.StringTokenizer;

public class IlvLineStylePropertyEditor extends PropertyEditorSupport {

    public String getAsText() {
        Object value = getValue();
        if (!(value instanceof float[]) || ((float[]) value).length == 0)
            return "solid";
        float[] dashes = (float[]) value;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < dashes.length; i++) {
            if (i > 0)
                sb.append(',');
            sb.append(dashes[i]);
        }
        return sb.toString();
    }

    public void setAsText(String text) throws IllegalArgumentException {
        if (text == null || text.trim().length() == 0 || "solid".equalsIgnoreCase(text.trim())
            || "null".equalsIgnoreCase(text.trim())) {
            setValue(null);
            return;
        }
        StringTokenizer st = new StringTokenizer(text, ", ");
        float[] dashes = new float[st.countTokens()];
        try {
            for (int i = 0; i < dashes.length; i++)
                dashes[i] = Float.parseFloat(st.nextToken());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad line style " + text);
        }
        setValue(dashes);
    }

    public String getJavaInitializationString() {
        Object value = getValue();
        if (!(value instanceof float[]))
            return "null";
        float[] dashes = (float[]) value;
        StringBuffer sb = new StringBuffer("new float[] {");
        for (int i = 0; i < dashes.length; i++)
            sb.append(i > 0 ? "," : "").append(dashes[i]).append('f');
        return sb.append('}').toString();
    }
}
