/*
 * Stand-in for the graphics framework's IlvColorPropertyEditor: edits a java.awt.Color as text.
 * It holds only the members the maps library uses (the class itself, named as property editor
 * class) and what makes it work.
 */
package ilog.views.util.beans.editor;

import java.awt.Color;
import java.beans.PropertyEditorSupport;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringTokenizer;

public class IlvColorPropertyEditor extends PropertyEditorSupport {

    /**
     * Writes the color as "#rrggbb", or "#rrggbbaa" when it is not opaque.
     */
    public String getAsText() {
        Object value = getValue();
        if (!(value instanceof Color))
            return null;
        Color c = (Color) value;
        String text = "#" + hex(c.getRed()) + hex(c.getGreen()) + hex(c.getBlue());
        return c.getAlpha() == 255 ? text : text + hex(c.getAlpha());
    }

    /**
     * Reads "#rgb", "#rrggbb", "#rrggbbaa", "rgb(r,g,b)", "rgba(r,g,b,a)" (a from 0 to 1),
     * "r,g,b", a java.awt.Color constant name in any case ("red", "lightGray") or "transparent".
     * Empty text or "null" sets null.
     */
    public void setAsText(String text) throws IllegalArgumentException {
        setValue(parseColor(text));
    }

    public String getJavaInitializationString() {
        Object value = getValue();
        if (!(value instanceof Color))
            return "null";
        Color c = (Color) value;
        return "new java.awt.Color(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ","
            + c.getAlpha() + ")";
    }

    static String hex(int v) {
        String s = Integer.toHexString(v);
        return s.length() == 1 ? "0" + s : s;
    }

    static Color parseColor(String text) {
        if (text == null)
            return null;
        String t = text.trim();
        if (t.length() == 0 || "null".equalsIgnoreCase(t))
            return null;
        try {
            if (t.startsWith("#")) {
                String h = t.substring(1);
                if (h.length() == 3)
                    h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1)
                        + h.charAt(2) + h.charAt(2);
                if (h.length() == 6)
                    return new Color(Integer.parseInt(h, 16));
                if (h.length() == 8)
                    return new Color(Integer.parseInt(h.substring(0, 2), 16),
                                     Integer.parseInt(h.substring(2, 4), 16),
                                     Integer.parseInt(h.substring(4, 6), 16),
                                     Integer.parseInt(h.substring(6, 8), 16));
                throw new IllegalArgumentException("bad color " + text);
            }
            String lower = t.toLowerCase();
            boolean function = lower.startsWith("rgb(") || lower.startsWith("rgba(");
            if (function || t.indexOf(',') >= 0) {
                String args = function ? t.substring(t.indexOf('(') + 1, t.lastIndexOf(')')) : t;
                StringTokenizer st = new StringTokenizer(args, ", ");
                int r = Integer.parseInt(st.nextToken());
                int g = Integer.parseInt(st.nextToken());
                int b = Integer.parseInt(st.nextToken());
                int a = 255;
                if (st.hasMoreTokens()) {
                    String alpha = st.nextToken();
                    a = function && lower.startsWith("rgba(")
                        ? Math.round(Float.parseFloat(alpha) * 255) : Integer.parseInt(alpha);
                }
                return new Color(r, g, b, a);
            }
            if ("transparent".equals(lower))
                return new Color(0, 0, 0, 0);
            Field[] fields = Color.class.getFields();
            for (int i = 0; i < fields.length; i++) {
                Field f = fields[i];
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == Color.class
                    && f.getName().replace("_", "").equalsIgnoreCase(t.replace("_", "")))
                    return (Color) f.get(null);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("bad color " + text, e);
        }
        throw new IllegalArgumentException("bad color " + text);
    }
}
