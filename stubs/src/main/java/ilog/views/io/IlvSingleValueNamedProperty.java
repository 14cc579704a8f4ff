/*
 * Stand-in for the graphics framework's IlvSingleValueNamedProperty: a persistent named
 * property holding one value (a boolean, a number, a string, an array of numbers or strings, or
 * a persistent object). It holds only the members the maps library calls.
 */
package ilog.views.io;

import ilog.views.IlvNamedProperty;

import java.io.IOException;

public class IlvSingleValueNamedProperty extends IlvNamedProperty {

    private Object value;

    public IlvSingleValueNamedProperty(String name, Object value) {
        super(name);
        this.value = value;
    }

    public IlvSingleValueNamedProperty(String name, boolean value) {
        this(name, Boolean.valueOf(value));
    }

    public IlvSingleValueNamedProperty(String name, int value) {
        this(name, Integer.valueOf(value));
    }

    public IlvSingleValueNamedProperty(String name, float value) {
        this(name, Float.valueOf(value));
    }

    public IlvSingleValueNamedProperty(IlvSingleValueNamedProperty source) {
        super(source);
        value = source.value;
    }

    /** Reads the name, the kind of the value ("type") and the value. */
    public IlvSingleValueNamedProperty(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        String type = stream.readString("type");
        if ("boolean".equals(type))
            value = Boolean.valueOf(stream.readBoolean("value"));
        else if ("int".equals(type))
            value = Integer.valueOf(stream.readInt("value"));
        else if ("long".equals(type))
            value = Long.valueOf(stream.readLong("value"));
        else if ("float".equals(type))
            value = Float.valueOf(stream.readFloat("value"));
        else if ("double".equals(type))
            value = Double.valueOf(stream.readDouble("value"));
        else if ("string".equals(type))
            value = stream.readString("value");
        else if ("float[]".equals(type))
            value = stream.readFloatArray("value");
        else if ("double[]".equals(type))
            value = stream.readDoubleArray("value");
        else if ("string[]".equals(type))
            value = stream.readStringArray("value");
        else if ("object".equals(type))
            value = stream.readPersistentObject("value");
        else if (!"null".equals(type))
            throw new IlvReadFileException("unknown value type " + type);
    }

    /** The kind of value, as written in the "type" field. */
    private String type() throws IOException {
        if (value == null)
            return "null";
        if (value instanceof Boolean)
            return "boolean";
        if (value instanceof Integer)
            return "int";
        if (value instanceof Long)
            return "long";
        if (value instanceof Float)
            return "float";
        if (value instanceof Double)
            return "double";
        if (value instanceof String)
            return "string";
        if (value instanceof float[])
            return "float[]";
        if (value instanceof double[])
            return "double[]";
        if (value instanceof String[])
            return "string[]";
        if (value instanceof IlvPersistentObject)
            return "object";
        throw new IOException("cannot save a value of " + value.getClass());
    }

    public IlvNamedProperty copy() {
        return new IlvSingleValueNamedProperty(this);
    }

    /** Saved with its holder. */
    public boolean isPersistent() {
        return true;
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        String type = type();
        stream.write("type", type);
        if (value != null)
            stream.write("value", value);
    }

    public Object getValue() {
        return value;
    }

    public boolean booleanValue() {
        return ((Boolean) value).booleanValue();
    }

    public int intValue() {
        return ((Number) value).intValue();
    }

    public float floatValue() {
        return ((Number) value).floatValue();
    }
}
