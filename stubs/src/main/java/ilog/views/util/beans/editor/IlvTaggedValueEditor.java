/*
 * Stand-in for the graphics framework's IlvTaggedValueEditor: edits a value chosen among named
 * values (any objects). Subclasses give three parallel arrays: the tags shown, the Java source of
 * each value, and the values. It holds only the members the maps library uses and what makes it
 * work.
 */
package ilog.views.util.beans.editor;

import java.beans.PropertyEditorSupport;

public abstract class IlvTaggedValueEditor extends PropertyEditorSupport {

    private String[] tags;
    private String[] stringValues;
    private Object[] values;

    public IlvTaggedValueEditor() {
    }

    protected abstract String[] createTags();

    protected abstract String[] createStringValues();

    protected abstract Object[] createValues();

    private void init() {
        if (tags == null) {
            tags = createTags();
            stringValues = createStringValues();
            values = createValues();
        }
    }

    public String[] getTags() {
        init();
        return (String[]) tags.clone();
    }

    private int indexOfValue() {
        init();
        Object value = getValue();
        for (int i = 0; i < values.length; i++)
            if (values[i] == null ? value == null : values[i].equals(value))
                return i;
        return -1;
    }

    /**
     * The tag of the value; null for a null value that is no tag's value.
     *
     * @throws IllegalArgumentException when the value is none of the tagged values.
     */
    public String getAsText() {
        int i = indexOfValue();
        if (i >= 0)
            return tags[i];
        if (getValue() == null)
            return null;
        throw new IllegalArgumentException("untagged value " + getValue());
    }

    /**
     * Accepts a tag, the Java source of a value or its last part ("NORTH"), in any case.
     */
    public void setAsText(String text) throws IllegalArgumentException {
        init();
        String t = text == null ? "" : text.trim();
        for (int i = 0; i < tags.length; i++) {
            String source = stringValues[i];
            String shortName = source.substring(source.lastIndexOf('.') + 1);
            if (tags[i].equalsIgnoreCase(t) || source.equals(t) || shortName.equalsIgnoreCase(t)) {
                setValue(values[i]);
                return;
            }
        }
        throw new IllegalArgumentException("unknown value " + text);
    }

    public String getJavaInitializationString() {
        int i = indexOfValue();
        return i < 0 ? String.valueOf(getValue()) : stringValues[i];
    }
}
