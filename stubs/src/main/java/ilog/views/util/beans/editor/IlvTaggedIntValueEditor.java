/*
 * Stand-in for the graphics framework's IlvTaggedIntValueEditor: edits an int chosen among named
 * values. Subclasses give three parallel arrays: the tags shown, the Java source of each value,
 * and the values. It holds only the members the maps library uses and what makes it work.
 */
package ilog.views.util.beans.editor;

import java.beans.PropertyEditorSupport;

public abstract class IlvTaggedIntValueEditor extends PropertyEditorSupport {

    private String[] tags;
    private String[] stringValues;
    private int[] intValues;
    private final boolean lenient;

    /**
     * Creates a lenient editor, see {@link #IlvTaggedIntValueEditor(boolean)}.
     */
    public IlvTaggedIntValueEditor() {
        this(true);
    }

    /**
     * Creates an editor. A lenient one also accepts, as text, a tag in any case, the last part of
     * a Java source value ("CAP_ROUND") and the number itself; a strict one only the exact tags
     * and Java source values.
     */
    public IlvTaggedIntValueEditor(boolean lenient) {
        this.lenient = lenient;
    }

    protected abstract String[] createTags();

    protected abstract String[] createStringValues();

    protected abstract int[] createIntValues();

    private void init() {
        if (tags == null) {
            tags = createTags();
            stringValues = createStringValues();
            intValues = createIntValues();
        }
    }

    public String[] getTags() {
        init();
        return (String[]) tags.clone();
    }

    private int indexOfValue() {
        init();
        Object value = getValue();
        if (value instanceof Number)
            for (int i = 0; i < intValues.length; i++)
                if (intValues[i] == ((Number) value).intValue())
                    return i;
        return -1;
    }

    public String getAsText() {
        int i = indexOfValue();
        return i < 0 ? (getValue() == null ? null : getValue().toString()) : tags[i];
    }

    /**
     * Accepts a tag or the Java source of a value, and more if the editor is lenient.
     */
    public void setAsText(String text) throws IllegalArgumentException {
        init();
        String t = text == null ? "" : text.trim();
        for (int i = 0; i < tags.length; i++) {
            String source = stringValues[i];
            String shortName = source.substring(source.lastIndexOf('.') + 1);
            if (tags[i].equals(t) || source.equals(t)
                || (lenient && (tags[i].equalsIgnoreCase(t) || shortName.equalsIgnoreCase(t)))) {
                setValue(Integer.valueOf(intValues[i]));
                return;
            }
        }
        try {
            if (lenient) {
                setValue(Integer.valueOf(Integer.parseInt(t)));
                return;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("unknown value " + text);
    }

    public String getJavaInitializationString() {
        int i = indexOfValue();
        return i < 0 ? String.valueOf(getValue()) : stringValues[i];
    }
}
