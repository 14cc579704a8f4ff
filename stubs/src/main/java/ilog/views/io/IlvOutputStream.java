/*
 * Stand-in for the graphics framework's IlvOutputStream: saves keyed fields and persistent
 * objects in a text or a binary form that IlvInputStream reads back. It holds only the members
 * the maps library calls.
 *
 * The format
 * ----------
 * A stream is a header followed by the fields of the top-level scope. A field is a key and a
 * value. A persistent object is a value made of its class name, a number that is unique in the
 * stream, and its own fields (those its write(IlvOutputStream) method writes), which form a
 * scope of their own. An object written a second time is written as a reference to that number.
 *
 * Text form (UTF-8, whitespace between tokens is free):
 *   # ilog.views.io text 1                     header line; '#' at a token start is a comment
 *   name "a string"                            key, then value; a key that is not a plain word
 *   "odd key" 12                               is quoted like a string
 *   ratio 0.5
 *   missing null
 *   flags [true false]                         arrays and lists
 *   color Color(255 0 0 255)                   typed values: Name(arguments)
 *   style ilog.views.maps.SomeStyle#1 {        object: class#number { fields }
 *       width 2.0
 *   }
 *   again @1                                   reference to object number 1
 *   Layers []                                  (later) the layer list of a manager
 * Values: true, false, null, numbers (Java syntax, NaN, Infinity), "strings" with \\ \" \n \r
 * \t \b \f \\uXXXX escapes, 'c' characters, [lists], Name(args) and objects. The typed values
 * are Color(r g b a), Font("name" style size), Stroke(width cap join miterlimit dash phase) with
 * dash null or [floats], Gradient(x1 y1 Color(..) x2 y2 Color(..) cyclic), Point(x y),
 * Rect(x y width height), Transformer(x11 x12 x21 x22 x0 y0).
 *
 * Binary form (java.io.DataOutputStream):
 *   header: byte 0, bytes 'I' 'L' 'V', byte version (1); the 0 byte tells it from text.
 *   field:  byte tag, key (as str), value body        or the keyless LAYERS field, below
 *   value:  byte tag, value body                      (inside lists)
 *   str:    int length in UTF-8 bytes (-1 for null), the bytes
 *   The tags and their bodies are the constants below. An object's body is int number,
 *   str class name, its fields, byte END. The top-level scope ends at the end of the stream.
 *
 * Room for more value kinds
 * -------------------------
 * A new kind of value (a graphic, a manager layer, a named property, a pattern, a texture, a
 * shape) gets a new binary tag from the reserved range (41 to 99) and, in text, a new Name(...)
 * typed value or an object-like form; the existing kinds do not change. Both forms are decoded
 * into one tree of fields (IlvInputStream), so a reader only adds the decoding of its kind.
 *
 * The layer list of a manager
 * ---------------------------
 * Tag 40 (LAYERS) is a field without a key: its key is "Layers" and its body is an int count
 * followed by that many tagged values (the layers). In text it is the field Layers [ ... ]. A
 * subclass may write this field itself into the underlying stream (getOutputStream(), after
 * flush()): an empty list is the bytes 40, int 0 in binary and "\nLayers []\n" in text.
 * IlvInputStream reads it back as the field "Layers" of the scope it was written in, whose
 * value is a list; a later reader of managers looks it up like any other field.
 *
 * Managers
 * --------
 * write(IlvManager, boolean) writes, at the top level, the field "namedProperties" (the
 * manager's persistent named properties, an object array; absent when there are none), then
 * calls write(IlvManagerLayer[], boolean), which writes the LAYERS field: the layers as
 * objects. A layer object holds the fields its write method writes, followed by the field
 * "objects" (its graphics, an object array) that this stream adds to every layer it writes
 * whose isSavingObjects() is true (a tiled layer's is false: its tiles load again).
 * Graphics, named properties and layers are persistent objects like any other.
 * IlvInputStream.read(IlvGraphicBag) reads all this back into a manager.
 *
 * Shapes
 * ------
 * write(key, ruleKey, shape) writes the winding rule under ruleKey (an int) and the outline
 * under key as a double array: for each segment its PathIterator type, then its coordinates
 * (2, 4 or 6 numbers, none for a close); null for no shape.
 */
package ilog.views.io;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvNamedProperty;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.util.java2d.IlvPattern;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;

public class IlvOutputStream {

    /** The first line of the text form. */
    static final String TEXT_HEADER = "# ilog.views.io text 1";

    /** The bytes that follow the 0 byte at the start of the binary form, and the version. */
    static final byte[] BINARY_MAGIC = { 'I', 'L', 'V' };
    static final int BINARY_VERSION = 1;

    // Binary tags. Each value starts with one; the body that follows is given after it.
    /** Ends the fields of an object. */
    protected static final int END = 0;
    /** No body. */
    protected static final int NULL = 1;
    /** byte 0 or 1. */
    protected static final int BOOLEAN = 2;
    /** char. */
    protected static final int CHAR = 3;
    /** short. */
    protected static final int SHORT = 4;
    /** int. */
    protected static final int INT = 5;
    /** long. */
    protected static final int LONG = 6;
    /** float. */
    protected static final int FLOAT = 7;
    /** double. */
    protected static final int DOUBLE = 8;
    /** str, never null (a null string is NULL). */
    protected static final int STRING = 9;
    /** int count, count bytes. */
    protected static final int BOOLEAN_ARRAY = 10;
    /** int count, count shorts. */
    protected static final int SHORT_ARRAY = 11;
    /** int count, count floats. */
    protected static final int FLOAT_ARRAY = 12;
    /** int count, count doubles. */
    protected static final int DOUBLE_ARRAY = 13;
    /** int count, count strs (which may be null). */
    protected static final int STRING_ARRAY = 14;
    /** int count, count tagged values. */
    protected static final int LIST = 15;
    /** int ARGB. */
    protected static final int COLOR = 20;
    /** str name, int style, float size. */
    protected static final int FONT = 21;
    /**
     * float width, int cap, int join, float miter limit, int dash count (-1: none), the dash
     * floats, float phase.
     */
    protected static final int STROKE = 22;
    /** float x1, float y1, int ARGB1, float x2, float y2, int ARGB2, boolean cyclic. */
    protected static final int GRADIENT = 23;
    /** float x, float y. */
    protected static final int POINT = 24;
    /** float x, float y, float width, float height. */
    protected static final int RECT = 25;
    /** double x11, x12, x21, x22, x0, y0. */
    protected static final int TRANSFORMER = 26;
    /** A pattern: its type, foreground and background (or none). */
    protected static final int PATTERN = 27;
    /** int number, str class name, fields, END. */
    protected static final int OBJECT = 30;
    /** int number of an object written before. */
    protected static final int REFERENCE = 31;
    /**
     * The keyless field "Layers": int count, count tagged values. Tags 41 to 99 are kept for
     * the value kinds still to come (graphics, layers, named properties, patterns, textures,
     * shapes).
     */
    protected static final int LAYERS = 40;

    /** The key of the LAYERS field. */
    protected static final String LAYERS_KEY = "Layers";

    /** The key of the named properties of a manager (top level). */
    static final String MANAGER_PROPERTIES_KEY = "namedProperties";

    private final OutputStream output;
    private final BufferedOutputStream buffer;
    private final boolean binary;
    private DataOutputStream data;
    private Writer text;
    private boolean headerWritten = false;
    private int depth = 0;
    private final IdentityHashMap objectNumbers = new IdentityHashMap();
    private int nextObjectNumber = 1;
    private IlvManager manager;

    /**
     * Creates a stream writing to output.
     * @param output the stream that receives the data.
     * @param binary true for the binary form, false for the text form.
     */
    public IlvOutputStream(OutputStream output, boolean binary) {
        this.output = output;
        this.binary = binary;
        buffer = new BufferedOutputStream(output);
        if (binary)
            data = new DataOutputStream(buffer);
        else
            text = new OutputStreamWriter(buffer, StandardCharsets.UTF_8);
    }

    /** Tells whether this stream writes the binary form. */
    public boolean getBinary() {
        return binary;
    }

    /**
     * Pushes everything written so far to the underlying stream. After it, a subclass may write
     * raw data into getOutputStream().
     */
    public void flush() throws IOException {
        writeHeader();
        if (binary)
            data.flush();
        else
            text.flush();
        buffer.flush();
        output.flush();
    }

    /**
     * The stream given to the constructor. Data written here bypasses this stream's buffers,
     * so call flush() first.
     */
    protected OutputStream getOutputStream() {
        return output;
    }

    public void write(String key, boolean value) throws IOException {
        writeField(key, Boolean.valueOf(value));
    }

    public void write(String key, boolean[] value) throws IOException {
        writeField(key, value);
    }

    /** Writes a character; IlvInputStream.readInt reads its code back. */
    public void write(String key, char value) throws IOException {
        writeField(key, Character.valueOf(value));
    }

    public void write(String key, short value) throws IOException {
        writeField(key, Short.valueOf(value));
    }

    public void write(String key, short[] value) throws IOException {
        writeField(key, value);
    }

    public void write(String key, int value) throws IOException {
        writeField(key, Integer.valueOf(value));
    }

    public void write(String key, long value) throws IOException {
        writeField(key, Long.valueOf(value));
    }

    public void write(String key, float value) throws IOException {
        writeField(key, Float.valueOf(value));
    }

    public void write(String key, float[] value) throws IOException {
        writeField(key, value);
    }

    public void write(String key, double value) throws IOException {
        writeField(key, Double.valueOf(value));
    }

    public void write(String key, double[] value) throws IOException {
        writeField(key, value);
    }

    /** Writes a string, which may be null. */
    public void write(String key, String value) throws IOException {
        writeField(key, value);
    }

    public void write(String key, String[] value) throws IOException {
        writeField(key, value);
    }

    public void write(String key, Color value) throws IOException {
        writeField(key, value);
    }

    public void write(String key, Color[] value) throws IOException {
        writeField(key, value);
    }

    public void write(String key, Font value) throws IOException {
        writeField(key, value);
    }

    /** Writes a stroke; IlvInputStream.readStroke reads it back. */
    public void write(String key, BasicStroke value) throws IOException {
        writeField(key, value);
    }

    /** Writes a gradient; IlvInputStream.readGradient reads it back. */
    public void write(String key, GradientPaint value) throws IOException {
        writeField(key, value);
    }

    /** Writes a pattern; IlvInputStream.readPattern reads it back. */
    public void write(String key, IlvPattern value) throws IOException {
        writeField(key, value);
    }

    public void write(String key, IlvPoint value) throws IOException {
        writeField(key, value);
    }

    public void write(String key, IlvRect value) throws IOException {
        writeField(key, value);
    }

    public void write(String key, IlvTransformer value) throws IOException {
        writeField(key, value);
    }

    /**
     * Writes a persistent object (or null); IlvInputStream.readPersistentObject reads it back.
     * The values the other write methods take are accepted too.
     */
    public void write(String key, Object value) throws IOException {
        writeField(key, value);
    }

    /** Writes an array of persistent objects; IlvInputStream.readPersistentObjects reads it. */
    public void write(String key, IlvPersistentObject[] value) throws IOException {
        writeField(key, value);
    }

    /**
     * Writes the elements of an enumeration (persistent objects) as an array;
     * IlvInputStream.readPersistentObjects reads it back.
     */
    public void write(String key, Enumeration value) throws IOException {
        ArrayList list = new ArrayList();
        while (value.hasMoreElements())
            list.add(value.nextElement());
        writeField(key, list.toArray());
    }

    /**
     * Writes the winding rule of shape under ruleKey and its outline under key (see the
     * header); IlvInputStream.readShape(key, ruleKey) reads it back.
     */
    public void write(String key, String ruleKey, Shape shape) throws IOException {
        if (shape == null) {
            write(ruleKey, PathIterator.WIND_NON_ZERO);
            writeField(key, null);
            return;
        }
        PathIterator it = shape.getPathIterator(null);
        double[] coords = new double[6];
        double[] all = new double[64];
        int n = 0;
        for (; !it.isDone(); it.next()) {
            int type = it.currentSegment(coords);
            int count = type == PathIterator.SEG_CLOSE ? 0 : type == PathIterator.SEG_QUADTO ? 4
                : type == PathIterator.SEG_CUBICTO ? 6 : 2;
            if (n + 1 + count > all.length) {
                double[] bigger = new double[all.length * 2 + 7];
                System.arraycopy(all, 0, bigger, 0, n);
                all = bigger;
            }
            all[n++] = type;
            for (int i = 0; i < count; i++)
                all[n++] = coords[i];
        }
        double[] outline = new double[n];
        System.arraycopy(all, 0, outline, 0, n);
        write(ruleKey, it.getWindingRule());
        writeField(key, outline);
    }

    // ------------------------------------------------------------------
    // Managers

    /** The manager being written by write(IlvManager, boolean), or null. */
    public IlvManager getManager() {
        return manager;
    }

    /**
     * Writes manager: its persistent named properties, then its layers (through
     * write(IlvManagerLayer[], boolean)) with their graphics. offset is not used.
     */
    public void write(IlvManager manager, boolean offset) throws IOException {
        this.manager = manager;
        IlvNamedProperty[] props = manager.getNamedProperties();
        ArrayList persistent = new ArrayList();
        for (int i = 0; i < props.length; i++)
            if (props[i].isPersistent())
                persistent.add(props[i]);
        if (!persistent.isEmpty())
            writeField(MANAGER_PROPERTIES_KEY, persistent.toArray(new IlvPersistentObject[0]));
        write(manager.getManagerLayers(), offset);
        flush();
    }

    /**
     * Writes the LAYERS field: the layers, each with its graphics (see the header). offset is
     * not used.
     */
    public void write(IlvManagerLayer[] layers, boolean offset) throws IOException {
        writeHeader();
        if (binary) {
            data.writeByte(LAYERS);
            data.writeInt(layers.length);
            for (int i = 0; i < layers.length; i++)
                writeValue(layers[i]);
        } else {
            indent(depth);
            text.write(LAYERS_KEY);
            text.write(' ');
            writeTextValue(LIST, layers);
            text.write('\n');
        }
        if (depth == 0)
            flush();
    }

    /** Adds the graphics of layer to the fields of the layer object being written. */
    private void writeLayerObjects(IlvManagerLayer layer) throws IOException {
        if (!layer.isSavingObjects())
            return;
        ArrayList list = new ArrayList();
        for (java.util.Enumeration e = layer.getElements(); e.hasMoreElements();)
            list.add(e.nextElement());
        writeField(IlvManagerLayer.OBJECTS_KEY, list.toArray(new IlvPersistentObject[list.size()]));
    }

    // ------------------------------------------------------------------
    // Writing fields and values

    /** Writes the header once, before anything else. */
    private void writeHeader() throws IOException {
        if (headerWritten)
            return;
        headerWritten = true;
        if (binary) {
            data.writeByte(0);
            data.write(BINARY_MAGIC);
            data.writeByte(BINARY_VERSION);
        } else {
            text.write(TEXT_HEADER);
            text.write('\n');
        }
    }

    /** Writes one field of the current scope. */
    protected void writeField(String key, Object value) throws IOException {
        if (key == null)
            throw new IOException("null key");
        writeHeader();
        int kind = kindOf(value);
        if (binary) {
            data.writeByte(kind);
            writeBinaryString(key);
            writeBinaryBody(kind, value);
        } else {
            indent(depth);
            writeTextKey(key);
            text.write(' ');
            writeTextValue(kind, value);
            text.write('\n');
        }
        // A top-level field goes straight to the underlying stream, so that closing that stream
        // loses nothing.
        if (depth == 0)
            flush();
    }

    /** Writes a value inside a list. */
    private void writeValue(Object value) throws IOException {
        int kind = kindOf(value);
        if (binary) {
            data.writeByte(kind);
            writeBinaryBody(kind, value);
        } else {
            writeTextValue(kind, value);
        }
    }

    /** The tag of a value, or an IOException for a value this stream cannot save. */
    protected int kindOf(Object value) throws IOException {
        if (value == null)
            return NULL;
        if (value instanceof IlvPersistentObject)
            return objectNumbers.containsKey(value) ? REFERENCE : OBJECT;
        if (value instanceof Boolean)
            return BOOLEAN;
        if (value instanceof Character)
            return CHAR;
        if (value instanceof Short)
            return SHORT;
        if (value instanceof Integer)
            return INT;
        if (value instanceof Long)
            return LONG;
        if (value instanceof Float)
            return FLOAT;
        if (value instanceof Double)
            return DOUBLE;
        if (value instanceof String)
            return STRING;
        if (value instanceof boolean[])
            return BOOLEAN_ARRAY;
        if (value instanceof short[])
            return SHORT_ARRAY;
        if (value instanceof float[])
            return FLOAT_ARRAY;
        if (value instanceof double[])
            return DOUBLE_ARRAY;
        if (value instanceof String[])
            return STRING_ARRAY;
        if (value instanceof Object[])
            return LIST;
        if (value instanceof Color)
            return COLOR;
        if (value instanceof Font)
            return FONT;
        if (value instanceof BasicStroke)
            return STROKE;
        if (value instanceof GradientPaint)
            return GRADIENT;
        if (value instanceof IlvPattern)
            return PATTERN;
        if (value instanceof IlvPoint)
            return POINT;
        if (value instanceof IlvRect)
            return RECT;
        if (value instanceof IlvTransformer)
            return TRANSFORMER;
        throw new IOException("cannot write a value of " + value.getClass());
    }

    /** The number given to an object written for the first time. */
    private int numberObject(Object object) {
        int number = nextObjectNumber++;
        objectNumbers.put(object, Integer.valueOf(number));
        return number;
    }

    // ------------------------------------------------------------------
    // Binary form

    private void writeBinaryString(String s) throws IOException {
        if (s == null) {
            data.writeInt(-1);
        } else {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            data.writeInt(bytes.length);
            data.write(bytes);
        }
    }

    private void writeBinaryColor(Color c) throws IOException {
        data.writeInt(c.getRGB());
    }

    private void writeBinaryBody(int kind, Object value) throws IOException {
        switch (kind) {
        case NULL:
            break;
        case BOOLEAN:
            data.writeBoolean(((Boolean) value).booleanValue());
            break;
        case CHAR:
            data.writeChar(((Character) value).charValue());
            break;
        case SHORT:
            data.writeShort(((Short) value).shortValue());
            break;
        case INT:
            data.writeInt(((Integer) value).intValue());
            break;
        case LONG:
            data.writeLong(((Long) value).longValue());
            break;
        case FLOAT:
            data.writeFloat(((Float) value).floatValue());
            break;
        case DOUBLE:
            data.writeDouble(((Double) value).doubleValue());
            break;
        case STRING:
            writeBinaryString((String) value);
            break;
        case BOOLEAN_ARRAY: {
            boolean[] a = (boolean[]) value;
            data.writeInt(a.length);
            for (int i = 0; i < a.length; i++)
                data.writeBoolean(a[i]);
            break;
        }
        case SHORT_ARRAY: {
            short[] a = (short[]) value;
            data.writeInt(a.length);
            for (int i = 0; i < a.length; i++)
                data.writeShort(a[i]);
            break;
        }
        case FLOAT_ARRAY: {
            float[] a = (float[]) value;
            data.writeInt(a.length);
            for (int i = 0; i < a.length; i++)
                data.writeFloat(a[i]);
            break;
        }
        case DOUBLE_ARRAY: {
            double[] a = (double[]) value;
            data.writeInt(a.length);
            for (int i = 0; i < a.length; i++)
                data.writeDouble(a[i]);
            break;
        }
        case STRING_ARRAY: {
            String[] a = (String[]) value;
            data.writeInt(a.length);
            for (int i = 0; i < a.length; i++)
                writeBinaryString(a[i]);
            break;
        }
        case LIST: {
            Object[] a = (Object[]) value;
            data.writeInt(a.length);
            for (int i = 0; i < a.length; i++)
                writeValue(a[i]);
            break;
        }
        case COLOR:
            writeBinaryColor((Color) value);
            break;
        case FONT: {
            Font f = (Font) value;
            writeBinaryString(f.getName());
            data.writeInt(f.getStyle());
            data.writeFloat(f.getSize2D());
            break;
        }
        case STROKE: {
            BasicStroke s = (BasicStroke) value;
            data.writeFloat(s.getLineWidth());
            data.writeInt(s.getEndCap());
            data.writeInt(s.getLineJoin());
            data.writeFloat(s.getMiterLimit());
            float[] dash = s.getDashArray();
            if (dash == null) {
                data.writeInt(-1);
            } else {
                data.writeInt(dash.length);
                for (int i = 0; i < dash.length; i++)
                    data.writeFloat(dash[i]);
            }
            data.writeFloat(s.getDashPhase());
            break;
        }
        case GRADIENT: {
            GradientPaint g = (GradientPaint) value;
            data.writeFloat((float) g.getPoint1().getX());
            data.writeFloat((float) g.getPoint1().getY());
            writeBinaryColor(g.getColor1());
            data.writeFloat((float) g.getPoint2().getX());
            data.writeFloat((float) g.getPoint2().getY());
            writeBinaryColor(g.getColor2());
            data.writeBoolean(g.isCyclic());
            break;
        }
        case PATTERN: {
            IlvPattern p = (IlvPattern) value;
            data.writeInt(p.getType());
            writeBinaryColor(p.getForeground());
            data.writeBoolean(p.getBackground() != null);
            if (p.getBackground() != null)
                writeBinaryColor(p.getBackground());
            break;
        }
        case POINT: {
            IlvPoint p = (IlvPoint) value;
            data.writeFloat(p.x);
            data.writeFloat(p.y);
            break;
        }
        case RECT: {
            IlvRect r = (IlvRect) value;
            data.writeFloat(r.x);
            data.writeFloat(r.y);
            data.writeFloat(r.width);
            data.writeFloat(r.height);
            break;
        }
        case TRANSFORMER: {
            IlvTransformer t = (IlvTransformer) value;
            data.writeDouble(t.getx11());
            data.writeDouble(t.getx12());
            data.writeDouble(t.getx21());
            data.writeDouble(t.getx22());
            data.writeDouble(t.getx0());
            data.writeDouble(t.gety0());
            break;
        }
        case OBJECT: {
            IlvPersistentObject o = (IlvPersistentObject) value;
            data.writeInt(numberObject(o));
            writeBinaryString(o.getClass().getName());
            depth++;
            try {
                o.write(this);
                if (o instanceof IlvManagerLayer)
                    writeLayerObjects((IlvManagerLayer) o);
            } finally {
                depth--;
            }
            data.writeByte(END);
            break;
        }
        case REFERENCE:
            data.writeInt(((Integer) objectNumbers.get(value)).intValue());
            break;
        default:
            throw new IOException("cannot write a value of kind " + kind);
        }
    }

    // ------------------------------------------------------------------
    // Text form

    private void indent(int level) throws IOException {
        for (int i = 0; i < level; i++)
            text.write("    ");
    }

    /** Tells whether a key can be written without quotes. */
    private static boolean isPlainWord(String s) {
        if (s.length() == 0)
            return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_'
                || c == '$';
            boolean other = (c >= '0' && c <= '9') || c == '.' || c == '-';
            if (!letter && !(i > 0 && other))
                return false;
        }
        return true;
    }

    private void writeTextKey(String key) throws IOException {
        if (isPlainWord(key))
            text.write(key);
        else
            writeTextString(key);
    }

    private void writeTextString(String s) throws IOException {
        if (s == null) {
            text.write("null");
            return;
        }
        text.write('"');
        writeEscaped(s, '"');
        text.write('"');
    }

    private void writeEscaped(String s, char quote) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\': text.write("\\\\"); break;
            case '\n': text.write("\\n"); break;
            case '\r': text.write("\\r"); break;
            case '\t': text.write("\\t"); break;
            case '\b': text.write("\\b"); break;
            case '\f': text.write("\\f"); break;
            default:
                if (c == quote) {
                    text.write('\\');
                    text.write(c);
                } else if (c < 0x20 || c > 0x7e) {
                    String hex = Integer.toHexString(c);
                    text.write("\\u");
                    for (int j = hex.length(); j < 4; j++)
                        text.write('0');
                    text.write(hex);
                } else {
                    text.write(c);
                }
            }
        }
    }

    private void writeTextColor(Color c) throws IOException {
        text.write("Color(" + c.getRed() + " " + c.getGreen() + " " + c.getBlue() + " "
                   + c.getAlpha() + ")");
    }

    /** Writes the elements of an array of numbers or booleans, ten to a line. */
    private void writeTextInline(int n, Object array) throws IOException {
        text.write('[');
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                if (i % 10 == 0) {
                    text.write('\n');
                    indent(depth + 1);
                } else {
                    text.write(' ');
                }
            }
            text.write(String.valueOf(java.lang.reflect.Array.get(array, i)));
        }
        text.write(']');
    }

    private void writeTextValue(int kind, Object value) throws IOException {
        switch (kind) {
        case NULL:
            text.write("null");
            break;
        case BOOLEAN:
        case SHORT:
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
            // Java's own decimal forms, which read back exactly.
            text.write(value.toString());
            break;
        case CHAR:
            text.write('\'');
            writeEscaped(value.toString(), '\'');
            text.write('\'');
            break;
        case STRING:
            writeTextString((String) value);
            break;
        case BOOLEAN_ARRAY:
            writeTextInline(((boolean[]) value).length, value);
            break;
        case SHORT_ARRAY:
            writeTextInline(((short[]) value).length, value);
            break;
        case FLOAT_ARRAY:
            writeTextInline(((float[]) value).length, value);
            break;
        case DOUBLE_ARRAY:
            writeTextInline(((double[]) value).length, value);
            break;
        case STRING_ARRAY:
        case LIST: {
            // One element to a line.
            Object[] a = (Object[]) value;
            if (a.length == 0) {
                text.write("[]");
                break;
            }
            text.write("[\n");
            depth++;
            try {
                for (int i = 0; i < a.length; i++) {
                    indent(depth);
                    writeValue(a[i]);
                    text.write('\n');
                }
            } finally {
                depth--;
            }
            indent(depth);
            text.write(']');
            break;
        }
        case COLOR:
            writeTextColor((Color) value);
            break;
        case FONT: {
            Font f = (Font) value;
            text.write("Font(");
            writeTextString(f.getName());
            text.write(" " + f.getStyle() + " " + f.getSize2D() + ")");
            break;
        }
        case STROKE: {
            BasicStroke s = (BasicStroke) value;
            text.write("Stroke(" + s.getLineWidth() + " " + s.getEndCap() + " "
                       + s.getLineJoin() + " " + s.getMiterLimit() + " ");
            float[] dash = s.getDashArray();
            if (dash == null)
                text.write("null");
            else
                writeTextInline(dash.length, dash);
            text.write(" " + s.getDashPhase() + ")");
            break;
        }
        case GRADIENT: {
            GradientPaint g = (GradientPaint) value;
            text.write("Gradient(" + (float) g.getPoint1().getX() + " "
                       + (float) g.getPoint1().getY() + " ");
            writeTextColor(g.getColor1());
            text.write(" " + (float) g.getPoint2().getX() + " " + (float) g.getPoint2().getY()
                       + " ");
            writeTextColor(g.getColor2());
            text.write(" " + g.isCyclic() + ")");
            break;
        }
        case PATTERN: {
            IlvPattern p = (IlvPattern) value;
            text.write("Pattern(" + p.getType() + " ");
            writeTextColor(p.getForeground());
            text.write(" ");
            if (p.getBackground() == null)
                text.write("null");
            else
                writeTextColor(p.getBackground());
            text.write(")");
            break;
        }
        case POINT: {
            IlvPoint p = (IlvPoint) value;
            text.write("Point(" + p.x + " " + p.y + ")");
            break;
        }
        case RECT: {
            IlvRect r = (IlvRect) value;
            text.write("Rect(" + r.x + " " + r.y + " " + r.width + " " + r.height + ")");
            break;
        }
        case TRANSFORMER: {
            IlvTransformer t = (IlvTransformer) value;
            text.write("Transformer(" + t.getx11() + " " + t.getx12() + " " + t.getx21() + " "
                       + t.getx22() + " " + t.getx0() + " " + t.gety0() + ")");
            break;
        }
        case OBJECT: {
            IlvPersistentObject o = (IlvPersistentObject) value;
            int number = numberObject(o);
            text.write(o.getClass().getName() + "#" + number + " {\n");
            depth++;
            try {
                o.write(this);
                if (o instanceof IlvManagerLayer)
                    writeLayerObjects((IlvManagerLayer) o);
            } finally {
                depth--;
            }
            indent(depth);
            text.write('}');
            break;
        }
        case REFERENCE:
            text.write("@" + objectNumbers.get(value));
            break;
        default:
            throw new IOException("cannot write a value of kind " + kind);
        }
    }
}
