/*
 * Stand-in for the graphics framework's IlvInputStream: reads back the keyed fields and
 * persistent objects an IlvOutputStream wrote, in its text or binary form (told apart by the
 * first byte). It holds only the members the maps library calls.
 *
 * The stream is decoded into a tree: a scope holds the fields of the top level or of one
 * object, by key; the value of a field is null, a Boolean, Character, Number, String, array,
 * Color, Font, BasicStroke, GradientPaint, IlvPoint, IlvRect, IlvTransformer, Object[] (a list),
 * an object node (class name, number, scope) or a reference to a numbered object. Text numbers
 * keep their digits until a read says which type they are. The top-level scope is decoded as
 * far as the reads need; an object is decoded whole, with the objects inside it, when its
 * field is decoded. readX(key) looks the key up in the scope of the object being built, so the
 * order of the reads does not matter. A key written twice in one scope is read in the order
 * written; once its values are all read, the key is not found.
 * A persistent object is built, when first read, through its (IlvInputStream) constructor with
 * its own scope made current; the same object comes back for every reference to it.
 * See IlvOutputStream for the format, and for the layer list a manager stream ends with: it is
 * the field "Layers" (a list) of its scope. read(IlvGraphicBag) reads a manager stream into a
 * manager; while it runs, getGraphicBag() is that manager, so the objects being built can
 * reach it.
 */
package ilog.views.io;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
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
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

public class IlvInputStream {

    /** The fields of the top level or of one object. */
    static final class Scope {
        /** Key to Field. */
        final HashMap fields = new HashMap();
        /** False while the top-level scope has fields left in the stream. */
        boolean complete;
        /** The class of the object, for messages; null at the top level. */
        final String owner;

        Scope(String owner, boolean complete) {
            this.owner = owner;
            this.complete = complete;
        }

        void add(String key, Object value) {
            Field f = (Field) fields.get(key);
            if (f == null) {
                f = new Field();
                fields.put(key, f);
            }
            f.values.add(value);
        }
    }

    /** The values written under one key of a scope, and the next one to read. */
    static final class Field {
        final ArrayList values = new ArrayList(1);
        int next = 0;

        Object current() {
            return values.get(Math.min(next, values.size() - 1));
        }

        void done() {
            if (next < values.size())
                next++;
        }
    }

    /** A persistent object in the stream. */
    static final class ObjectNode {
        final String className;
        final int number;
        final Scope scope;
        Object instance;
        boolean building;

        ObjectNode(String className, int number) {
            this.className = className;
            this.number = number;
            scope = new Scope(className, true);
        }
    }

    /** A reference to an object met before in the stream. */
    static final class Reference {
        final int number;

        Reference(int number) {
            this.number = number;
        }
    }

    /** A number of the text form, kept as written until its type is known. */
    static final class TextNumber {
        final String text;

        TextNumber(String text) {
            this.text = text;
        }
    }

    /** Arrays longer than this are taken for corrupt data. */
    private static final int MAX_ARRAY = 1 << 28;

    private final BufferedInputStream input;
    private URL documentBase;
    private IlvGraphicBag graphicBag;
    private boolean started = false;
    private boolean binary;
    private DataInputStream data;
    private Reader reader;
    private int peeked = -2;
    private int line = 1;
    private final Scope top = new Scope(null, false);
    /** The scopes of the objects being built; the last one is current. */
    private final ArrayList scopes = new ArrayList();
    /** Number to ObjectNode. */
    private final HashMap objects = new HashMap();

    /**
     * Creates a stream reading from input, in the form (text or binary) the data starts with.
     */
    public IlvInputStream(InputStream input) {
        this.input = new BufferedInputStream(input);
        scopes.add(top);
    }

    /**
     * The URL that relative names in the stream (icons, data files) are resolved against, or
     * null.
     */
    public URL getDocumentBase() {
        return documentBase;
    }

    public boolean readBoolean(String key) throws IlvReadFileException {
        Field f = field(key);
        Object v = f.current();
        if (!(v instanceof Boolean))
            throw wrongKind(key, v, "a boolean");
        f.done();
        return ((Boolean) v).booleanValue();
    }

    public boolean[] readBooleanArray(String key) throws IlvReadFileException {
        Field f = field(key);
        Object v = f.current();
        boolean[] result;
        if (v == null || v instanceof boolean[]) {
            result = v == null ? null : ((boolean[]) v).clone();
        } else {
            Object[] list = list(key, v, "a boolean array");
            result = new boolean[list.length];
            for (int i = 0; i < list.length; i++) {
                if (!(list[i] instanceof Boolean))
                    throw wrongKind(key, list[i], "a boolean");
                result[i] = ((Boolean) list[i]).booleanValue();
            }
        }
        f.done();
        return result;
    }

    /** Reads an integer; a character is read as its code. */
    public int readInt(String key) throws IlvReadFileException {
        Field f = field(key);
        int result = (int) toLong(key, f.current(), Integer.MIN_VALUE, Integer.MAX_VALUE, "an int");
        f.done();
        return result;
    }

    public long readLong(String key) throws IlvReadFileException {
        Field f = field(key);
        long result = toLong(key, f.current(), Long.MIN_VALUE, Long.MAX_VALUE, "a long");
        f.done();
        return result;
    }

    public short readShort(String key) throws IlvReadFileException {
        Field f = field(key);
        short result = (short) toLong(key, f.current(), Short.MIN_VALUE, Short.MAX_VALUE,
                                      "a short");
        f.done();
        return result;
    }

    public short[] readShortArray(String key) throws IlvReadFileException {
        Field f = field(key);
        Object v = f.current();
        short[] result;
        if (v == null || v instanceof short[]) {
            result = v == null ? null : ((short[]) v).clone();
        } else {
            Object[] list = list(key, v, "a short array");
            result = new short[list.length];
            for (int i = 0; i < list.length; i++)
                result[i] = (short) toLong(key, list[i], Short.MIN_VALUE, Short.MAX_VALUE,
                                           "a short");
        }
        f.done();
        return result;
    }

    public float readFloat(String key) throws IlvReadFileException {
        Field f = field(key);
        float result = toFloat(key, f.current());
        f.done();
        return result;
    }

    public float[] readFloatArray(String key) throws IlvReadFileException {
        Field f = field(key);
        Object v = f.current();
        float[] result;
        if (v == null || v instanceof float[]) {
            result = v == null ? null : ((float[]) v).clone();
        } else {
            Object[] list = list(key, v, "a float array");
            result = new float[list.length];
            for (int i = 0; i < list.length; i++)
                result[i] = toFloat(key, list[i]);
        }
        f.done();
        return result;
    }

    public double readDouble(String key) throws IlvReadFileException {
        Field f = field(key);
        double result = toDouble(key, f.current());
        f.done();
        return result;
    }

    public double[] readDoubleArray(String key) throws IlvReadFileException {
        Field f = field(key);
        Object v = f.current();
        double[] result;
        if (v == null || v instanceof double[]) {
            result = v == null ? null : ((double[]) v).clone();
        } else {
            Object[] list = list(key, v, "a double array");
            result = new double[list.length];
            for (int i = 0; i < list.length; i++)
                result[i] = toDouble(key, list[i]);
        }
        f.done();
        return result;
    }

    /** Reads a string, which may be null. */
    public String readString(String key) throws IlvReadFileException {
        Field f = field(key);
        Object v = f.current();
        if (v != null && !(v instanceof String))
            throw wrongKind(key, v, "a string");
        f.done();
        return (String) v;
    }

    public String[] readStringArray(String key) throws IlvReadFileException {
        Field f = field(key);
        Object v = f.current();
        String[] result = null;
        if (v != null) {
            Object[] list = list(key, v, "a string array");
            result = new String[list.length];
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null && !(list[i] instanceof String))
                    throw wrongKind(key, list[i], "a string");
                result[i] = (String) list[i];
            }
        }
        f.done();
        return result;
    }

    public Color readColor(String key) throws IlvReadFileException {
        return (Color) readTyped(key, Color.class, "a color");
    }

    public Color[] readColorArray(String key) throws IlvReadFileException {
        Field f = field(key);
        Object v = f.current();
        Color[] result = null;
        if (v != null) {
            Object[] list = list(key, v, "a color array");
            result = new Color[list.length];
            for (int i = 0; i < list.length; i++)
                result[i] = (Color) typed(key, list[i], Color.class, "a color");
        }
        f.done();
        return result;
    }

    public Font readFont(String key) throws IlvReadFileException {
        return (Font) readTyped(key, Font.class, "a font");
    }

    /** Reads a stroke IlvOutputStream.write(String, BasicStroke) wrote. */
    public Stroke readStroke(String key) throws IlvReadFileException {
        return (Stroke) readTyped(key, Stroke.class, "a stroke");
    }

    /** Reads a gradient IlvOutputStream.write(String, GradientPaint) wrote. */
    public Paint readGradient(String key) throws IlvReadFileException {
        return (Paint) readTyped(key, GradientPaint.class, "a gradient");
    }

    /** Reads a pattern IlvOutputStream.write(String, IlvPattern) wrote. */
    public IlvPattern readPattern(String key) throws IlvReadFileException {
        return (IlvPattern) readTyped(key, IlvPattern.class, "a pattern");
    }

    /** Reads a texture: a persistent paint written as an object. */
    public Paint readTexture(String key) throws IlvReadFileException {
        return (Paint) readTyped(key, Paint.class, "a texture");
    }

    public IlvPoint readPoint(String key) throws IlvReadFileException {
        IlvPoint p = (IlvPoint) readTyped(key, IlvPoint.class, "a point");
        return p == null ? null : new IlvPoint(p);
    }

    public IlvRect readRect(String key) throws IlvReadFileException {
        IlvRect r = (IlvRect) readTyped(key, IlvRect.class, "a rectangle");
        return r == null ? null : new IlvRect(r);
    }

    public IlvTransformer readTransformer(String key) throws IlvReadFileException {
        IlvTransformer t = (IlvTransformer) readTyped(key, IlvTransformer.class, "a transformer");
        return t == null ? null : new IlvTransformer(t);
    }

    /**
     * Reads a persistent object (built through its (IlvInputStream) constructor the first time
     * it is met), or null.
     */
    public Object readPersistentObject(String key) throws IlvReadFileException {
        Field f = field(key);
        Object v = f.current();
        if (v instanceof Boolean || v instanceof Character || v instanceof Number
            || v instanceof TextNumber || (v != null && v.getClass().isArray()))
            throw wrongKind(key, v, "an object");
        Object result = resolve(v);
        f.done();
        return result;
    }

    /** Reads an array of persistent objects (some of which may be null), or null. */
    public IlvPersistentObject[] readPersistentObjects(String key) throws IlvReadFileException {
        Field f = field(key);
        Object v = f.current();
        IlvPersistentObject[] result = null;
        if (v != null) {
            Object[] list = list(key, v, "an object array");
            result = new IlvPersistentObject[list.length];
            for (int i = 0; i < list.length; i++) {
                Object o = resolve(list[i]);
                if (o != null && !(o instanceof IlvPersistentObject))
                    throw wrongKind(key, o, "a persistent object");
                result[i] = (IlvPersistentObject) o;
            }
        }
        f.done();
        return result;
    }

    /** Reads a graphic (a persistent object), or null. */
    public IlvGraphic readObject(String key) throws IlvReadFileException {
        Object o = readPersistentObject(key);
        if (o != null && !(o instanceof IlvGraphic))
            throw new IlvReadFileException("field \"" + key + "\" is not a graphic but a "
                                           + o.getClass().getName());
        return (IlvGraphic) o;
    }

    /**
     * Reads a shape written by IlvOutputStream.write(key, ruleKey, shape), or null.
     */
    public Shape readShape(String key, String ruleKey) throws IlvReadFileException {
        int rule = readInt(ruleKey);
        double[] outline = readDoubleArray(key);
        if (outline == null)
            return null;
        Path2D.Double path = new Path2D.Double(rule == PathIterator.WIND_EVEN_ODD
                                               ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
        int i = 0;
        try {
            while (i < outline.length) {
                int type = (int) outline[i++];
                double[] c = outline;
                switch (type) {
                case PathIterator.SEG_MOVETO:
                    path.moveTo(c[i], c[i + 1]);
                    i += 2;
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo(c[i], c[i + 1]);
                    i += 2;
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo(c[i], c[i + 1], c[i + 2], c[i + 3]);
                    i += 4;
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo(c[i], c[i + 1], c[i + 2], c[i + 3], c[i + 4], c[i + 5]);
                    i += 6;
                    break;
                case PathIterator.SEG_CLOSE:
                    path.closePath();
                    break;
                default:
                    throw new IlvReadFileException("field \"" + key + "\": bad segment type "
                                                   + type);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IlvReadFileException("field \"" + key + "\": outline cut short");
        }
        return path;
    }

    // ------------------------------------------------------------------
    // Managers

    /** The bag (manager) that read(IlvGraphicBag) is reading into, or null. */
    public IlvGraphicBag getGraphicBag() {
        return graphicBag;
    }

    /**
     * Reads a manager stream (see IlvOutputStream) into bag, a manager: its layers with their
     * graphics, then its named properties. A layer of the stream replaces the manager's layer
     * of the same index when that one is a plain, empty, unnamed layer without filters (as the
     * first layer of a new manager is); the other layers are added on top. getGraphicBag()
     * returns bag from then on.
     */
    public void read(IlvGraphicBag bag) throws IOException, IlvReadFileException {
        graphicBag = bag;
        IlvManager manager = bag instanceof IlvManager ? (IlvManager) bag : null;
        IlvPersistentObject[] layers;
        try {
            layers = readPersistentObjects(IlvOutputStream.LAYERS_KEY);
        } catch (IlvFieldNotFoundException e) {
            layers = null;
        }
        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                if (!(layers[i] instanceof IlvManagerLayer))
                    throw new IlvReadFileException("layer " + i + " is not a manager layer");
                IlvManagerLayer layer = (IlvManagerLayer) layers[i];
                if (manager != null) {
                    IlvManagerLayer current = manager.getManagerLayer(i);
                    if (current != null && isBlank(current)) {
                        manager.removeLayer(i, false);
                        manager.addLayer(layer, i);
                    } else {
                        manager.addLayer(layer, -1);
                    }
                } else {
                    for (java.util.Enumeration e = layer.getElements(); e.hasMoreElements();)
                        bag.addObject((IlvGraphic) e.nextElement(), false);
                }
            }
        }
        IlvPersistentObject[] props;
        try {
            props = readPersistentObjects(IlvOutputStream.MANAGER_PROPERTIES_KEY);
        } catch (IlvFieldNotFoundException e) {
            props = null;
        }
        if (props != null && manager != null)
            for (int i = 0; i < props.length; i++)
                if (props[i] instanceof IlvNamedProperty)
                    manager.setNamedProperty((IlvNamedProperty) props[i]);
    }

    /** A layer holding nothing and set up in no way: a stream layer may replace it. */
    private static boolean isBlank(IlvManagerLayer layer) {
        return layer.getClass() == IlvManagerLayer.class && layer.getCardinal() == 0
            && layer.getName() == null && !layer.getVisibilityFilters().hasMoreElements();
    }

    // ------------------------------------------------------------------
    // Looking fields up

    /**
     * The field of the current scope with the given key; decodes more of the top level if it
     * has to. Throws IlvFieldNotFoundException when the scope has no such field.
     */
    Field field(String key) throws IlvReadFileException {
        Scope scope = (Scope) scopes.get(scopes.size() - 1);
        Field f = (Field) scope.fields.get(key);
        try {
            // At the top level, a later field may have the same key.
            while (!scope.complete && (f == null || f.next >= f.values.size())) {
                if (!readField(scope, true))
                    scope.complete = true;
                f = (Field) scope.fields.get(key);
            }
        } catch (IOException e) {
            throw (IlvReadFileException) new IlvReadFileException("cannot read the stream: " + e)
                .initCause(e);
        }
        if (f == null)
            throw new IlvFieldNotFoundException("field \"" + key + "\" not found"
                                                + where(scope));
        // the values of a key are read one by one (a key may be written several times), then
        // it is not found
        if (f.next >= f.values.size())
            throw new IlvFieldNotFoundException("no more \"" + key + "\" fields" + where(scope));
        return f;
    }

    private static String where(Scope scope) {
        return scope.owner == null ? " at the top level" : " in " + scope.owner;
    }

    private IlvReadFileException wrongKind(String key, Object value, String expected) {
        String found;
        if (value == null)
            found = "null";
        else if (value instanceof TextNumber)
            found = "the number " + ((TextNumber) value).text;
        else if (value instanceof ObjectNode)
            found = "an object of " + ((ObjectNode) value).className;
        else if (value instanceof Reference)
            found = "a reference to object #" + ((Reference) value).number;
        else
            found = "a value of " + value.getClass().getName();
        return new IlvReadFileException("field \"" + key + "\""
                                        + where((Scope) scopes.get(scopes.size() - 1))
                                        + " is " + found + ", not " + expected);
    }

    /** The elements of a list or of a primitive array. */
    private Object[] list(String key, Object v, String expected) throws IlvReadFileException {
        if (v instanceof Object[])
            return (Object[]) v;
        if (v != null && v.getClass().isArray()) {
            Object[] list = new Object[Array.getLength(v)];
            for (int i = 0; i < list.length; i++)
                list[i] = Array.get(v, i);
            return list;
        }
        throw wrongKind(key, v, expected);
    }

    private long toLong(String key, Object v, long min, long max, String expected)
        throws IlvReadFileException {
        long result;
        if (v instanceof Character)
            result = ((Character) v).charValue();
        else if (v instanceof Byte || v instanceof Short || v instanceof Integer
                 || v instanceof Long)
            result = ((Number) v).longValue();
        else if (v instanceof TextNumber) {
            try {
                result = Long.parseLong(((TextNumber) v).text);
            } catch (NumberFormatException e) {
                throw wrongKind(key, v, expected);
            }
        } else
            throw wrongKind(key, v, expected);
        if (result < min || result > max)
            throw new IlvReadFileException("field \"" + key + "\": " + result
                                           + " is out of the range of " + expected);
        return result;
    }

    private double toDouble(String key, Object v) throws IlvReadFileException {
        if (v instanceof Number)
            return ((Number) v).doubleValue();
        if (v instanceof TextNumber)
            return Double.parseDouble(((TextNumber) v).text);
        throw wrongKind(key, v, "a number");
    }

    private float toFloat(String key, Object v) throws IlvReadFileException {
        if (v instanceof Number)
            return ((Number) v).floatValue();
        if (v instanceof TextNumber)
            return Float.parseFloat(((TextNumber) v).text);
        throw wrongKind(key, v, "a number");
    }

    /** Reads a field whose value is null or of the given class. */
    private Object readTyped(String key, Class type, String expected) throws IlvReadFileException {
        Field f = field(key);
        Object result = typed(key, f.current(), type, expected);
        f.done();
        return result;
    }

    private Object typed(String key, Object v, Class type, String expected)
        throws IlvReadFileException {
        if (v instanceof ObjectNode || v instanceof Reference)
            v = resolve(v);
        if (v != null && !type.isInstance(v))
            throw wrongKind(key, v, expected);
        return v;
    }

    // ------------------------------------------------------------------
    // Building persistent objects

    /** The object a value stands for: objects are built, other values returned as they are. */
    private Object resolve(Object v) throws IlvReadFileException {
        if (v instanceof Reference) {
            int number = ((Reference) v).number;
            ObjectNode node = (ObjectNode) objects.get(Integer.valueOf(number));
            if (node == null)
                throw new IlvReadFileException("reference to object #" + number
                                               + ", which is not in the stream");
            v = node;
        }
        if (v instanceof ObjectNode)
            return build((ObjectNode) v);
        return v;
    }

    private Object build(ObjectNode node) throws IlvReadFileException {
        if (node.instance != null)
            return node.instance;
        if (node.building)
            throw new IlvReadFileException("object #" + node.number + " of " + node.className
                                           + " refers to itself while it is being read");
        Class c = loadClass(node.className);
        Constructor constructor = null;
        try {
            constructor = c.getDeclaredConstructor(new Class[] { IlvInputStream.class });
        } catch (NoSuchMethodException e) {
            // A constructor taking a subclass of this stream will do.
            Constructor[] all = c.getDeclaredConstructors();
            for (int i = 0; i < all.length && constructor == null; i++) {
                Class[] params = all[i].getParameterTypes();
                if (params.length == 1 && params[0].isInstance(this))
                    constructor = all[i];
            }
        }
        if (constructor == null)
            throw new IlvReadFileException(node.className + " has no (IlvInputStream) constructor");
        node.building = true;
        scopes.add(node.scope);
        try {
            constructor.setAccessible(true);
            node.instance = constructor.newInstance(new Object[] { this });
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IlvFieldNotFoundException) {
                // A field missing inside the object is not the field of the caller missing.
                throw (IlvReadFileException)
                    new IlvReadFileException("cannot read " + node.className + ": "
                                             + cause.getMessage()).initCause(cause);
            }
            if (cause instanceof IlvReadFileException)
                throw (IlvReadFileException) cause;
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw (IlvReadFileException)
                new IlvReadFileException("cannot read " + node.className + ": " + cause)
                .initCause(cause);
        } catch (InstantiationException e) {
            throw new IlvReadFileException("cannot build an instance of " + node.className);
        } catch (IllegalAccessException e) {
            throw new IlvReadFileException("cannot call the (IlvInputStream) constructor of "
                                           + node.className);
        } catch (RuntimeException e) {
            // setAccessible refused.
            throw (IlvReadFileException)
                new IlvReadFileException("cannot call the (IlvInputStream) constructor of "
                                         + node.className + ": " + e).initCause(e);
        } finally {
            node.building = false;
            scopes.remove(scopes.size() - 1);
        }
        return node.instance;
    }

    private static Class loadClass(String name) throws IlvReadFileException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(name, true, context);
            } catch (ClassNotFoundException e) {
                // Try the loader of this class below.
            } catch (LinkageError e) {
                // Idem.
            }
        }
        try {
            return Class.forName(name, true, IlvInputStream.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IlvReadFileException("class " + name + " not found");
        } catch (LinkageError e) {
            throw (IlvReadFileException)
                new IlvReadFileException("cannot load class " + name + ": " + e).initCause(e);
        }
    }

    // ------------------------------------------------------------------
    // Decoding the stream

    /** Tells text from binary by the first byte: 0 starts the binary header. */
    private void start() throws IOException, IlvReadFileException {
        if (started)
            return;
        started = true;
        input.mark(1);
        int first = input.read();
        input.reset();
        binary = first == 0;
        if (binary) {
            data = new DataInputStream(input);
            data.readByte();
            byte[] magic = new byte[IlvOutputStream.BINARY_MAGIC.length];
            data.readFully(magic);
            for (int i = 0; i < magic.length; i++)
                if (magic[i] != IlvOutputStream.BINARY_MAGIC[i])
                    throw new IlvReadFileException("not a binary IlvOutputStream stream");
            int version = data.readUnsignedByte();
            if (version != IlvOutputStream.BINARY_VERSION)
                throw new IlvReadFileException("unknown binary version " + version);
        } else {
            reader = new InputStreamReader(input, StandardCharsets.UTF_8);
        }
    }

    /**
     * Decodes the next field of a scope into it. Returns false at the end of the scope: the end
     * of the stream at the top level, the end of an object otherwise.
     */
    private boolean readField(Scope scope, boolean topLevel)
        throws IOException, IlvReadFileException {
        start();
        if (binary)
            return readBinaryField(scope, topLevel);
        else
            return readTextField(scope, topLevel);
    }

    /** Decodes all the fields of an object. */
    private void readFields(Scope scope) throws IOException, IlvReadFileException {
        while (readField(scope, false)) {
        }
    }

    private ObjectNode newObject(String className, int number) throws IlvReadFileException {
        ObjectNode node = new ObjectNode(className, number);
        Integer key = Integer.valueOf(number);
        if (objects.containsKey(key))
            throw new IlvReadFileException("object #" + number + " appears twice in the stream");
        objects.put(key, node);
        return node;
    }

    // Binary form

    private boolean readBinaryField(Scope scope, boolean topLevel)
        throws IOException, IlvReadFileException {
        int tag = data.read();
        if (tag == -1) {
            if (topLevel)
                return false;
            throw new IlvReadFileException("unexpected end of the stream" + where(scope));
        }
        if (tag == IlvOutputStream.END) {
            if (topLevel)
                throw new IlvReadFileException("unexpected end of object at the top level");
            return false;
        }
        try {
            if (tag == IlvOutputStream.LAYERS) {
                scope.add(IlvOutputStream.LAYERS_KEY, readBinaryBody(IlvOutputStream.LIST));
            } else {
                String key = readBinaryString();
                if (key == null)
                    throw new IlvReadFileException("null key" + where(scope));
                scope.add(key, readBinaryBody(tag));
            }
        } catch (EOFException e) {
            throw (IlvReadFileException)
                new IlvReadFileException("unexpected end of the stream" + where(scope))
                .initCause(e);
        }
        return true;
    }

    private String readBinaryString() throws IOException, IlvReadFileException {
        int n = data.readInt();
        if (n == -1)
            return null;
        byte[] bytes = new byte[checkLength(n)];
        data.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int checkLength(int n) throws IlvReadFileException {
        if (n < 0 || n > MAX_ARRAY)
            throw new IlvReadFileException("corrupt stream: length " + n);
        return n;
    }

    private Color readBinaryColor() throws IOException {
        return new Color(data.readInt(), true);
    }

    /** Decodes the body of a value whose tag has been read. */
    private Object readBinaryBody(int tag) throws IOException, IlvReadFileException {
        switch (tag) {
        case IlvOutputStream.NULL:
            return null;
        case IlvOutputStream.BOOLEAN:
            return Boolean.valueOf(data.readBoolean());
        case IlvOutputStream.CHAR:
            return Character.valueOf(data.readChar());
        case IlvOutputStream.SHORT:
            return Short.valueOf(data.readShort());
        case IlvOutputStream.INT:
            return Integer.valueOf(data.readInt());
        case IlvOutputStream.LONG:
            return Long.valueOf(data.readLong());
        case IlvOutputStream.FLOAT:
            return Float.valueOf(data.readFloat());
        case IlvOutputStream.DOUBLE:
            return Double.valueOf(data.readDouble());
        case IlvOutputStream.STRING: {
            String s = readBinaryString();
            if (s == null)
                throw new IlvReadFileException("corrupt stream: null string");
            return s;
        }
        case IlvOutputStream.BOOLEAN_ARRAY: {
            boolean[] a = new boolean[checkLength(data.readInt())];
            for (int i = 0; i < a.length; i++)
                a[i] = data.readBoolean();
            return a;
        }
        case IlvOutputStream.SHORT_ARRAY: {
            short[] a = new short[checkLength(data.readInt())];
            for (int i = 0; i < a.length; i++)
                a[i] = data.readShort();
            return a;
        }
        case IlvOutputStream.FLOAT_ARRAY: {
            float[] a = new float[checkLength(data.readInt())];
            for (int i = 0; i < a.length; i++)
                a[i] = data.readFloat();
            return a;
        }
        case IlvOutputStream.DOUBLE_ARRAY: {
            double[] a = new double[checkLength(data.readInt())];
            for (int i = 0; i < a.length; i++)
                a[i] = data.readDouble();
            return a;
        }
        case IlvOutputStream.STRING_ARRAY: {
            String[] a = new String[checkLength(data.readInt())];
            for (int i = 0; i < a.length; i++)
                a[i] = readBinaryString();
            return a;
        }
        case IlvOutputStream.LIST: {
            int n = checkLength(data.readInt());
            ArrayList list = new ArrayList(Math.min(n, 1024));
            for (int i = 0; i < n; i++)
                list.add(readBinaryBody(data.readUnsignedByte()));
            return list.toArray();
        }
        case IlvOutputStream.COLOR:
            return readBinaryColor();
        case IlvOutputStream.FONT: {
            String name = readBinaryString();
            int style = data.readInt();
            float size = data.readFloat();
            return new Font(name, style, 1).deriveFont(size);
        }
        case IlvOutputStream.STROKE: {
            float width = data.readFloat();
            int cap = data.readInt();
            int join = data.readInt();
            float miter = data.readFloat();
            int n = data.readInt();
            float[] dash = null;
            if (n != -1) {
                dash = new float[checkLength(n)];
                for (int i = 0; i < n; i++)
                    dash[i] = data.readFloat();
            }
            float phase = data.readFloat();
            return newStroke(width, cap, join, miter, dash, phase);
        }
        case IlvOutputStream.GRADIENT: {
            float x1 = data.readFloat();
            float y1 = data.readFloat();
            Color c1 = readBinaryColor();
            float x2 = data.readFloat();
            float y2 = data.readFloat();
            Color c2 = readBinaryColor();
            boolean cyclic = data.readBoolean();
            return new GradientPaint(x1, y1, c1, x2, y2, c2, cyclic);
        }
        case IlvOutputStream.PATTERN: {
            int type = data.readInt();
            Color fg = readBinaryColor();
            Color bg = data.readBoolean() ? readBinaryColor() : null;
            return new IlvPattern(type, fg, bg);
        }
        case IlvOutputStream.POINT: {
            float x = data.readFloat();
            float y = data.readFloat();
            return new IlvPoint(x, y);
        }
        case IlvOutputStream.RECT: {
            float x = data.readFloat();
            float y = data.readFloat();
            float w = data.readFloat();
            float h = data.readFloat();
            return new IlvRect(x, y, w, h);
        }
        case IlvOutputStream.TRANSFORMER: {
            double[] v = new double[6];
            for (int i = 0; i < 6; i++)
                v[i] = data.readDouble();
            return new IlvTransformer(v[0], v[1], v[2], v[3], v[4], v[5]);
        }
        case IlvOutputStream.OBJECT: {
            int number = data.readInt();
            String className = readBinaryString();
            if (className == null)
                throw new IlvReadFileException("corrupt stream: object without a class");
            ObjectNode node = newObject(className, number);
            readFields(node.scope);
            return node;
        }
        case IlvOutputStream.REFERENCE:
            return new Reference(data.readInt());
        default:
            // Tags 41 to 99 are kept for the value kinds still to come.
            throw new IlvReadFileException("corrupt stream: unknown value tag " + tag);
        }
    }

    private static Stroke newStroke(float width, int cap, int join, float miter, float[] dash,
                                    float phase) throws IlvReadFileException {
        try {
            return new BasicStroke(width, cap, join, miter, dash, phase);
        } catch (IllegalArgumentException e) {
            throw new IlvReadFileException("bad stroke: " + e.getMessage());
        }
    }

    // Text form

    private int peek() throws IOException {
        if (peeked == -2)
            peeked = reader.read();
        return peeked;
    }

    private int next() throws IOException {
        int c = peek();
        peeked = -2;
        if (c == '\n')
            line++;
        return c;
    }

    private IlvReadFileException syntax(String message) {
        return new IlvReadFileException("line " + line + ": " + message);
    }

    /** Skips white space and comments ('#' at the start of a token, to the end of the line). */
    private void skipBlanks() throws IOException {
        for (;;) {
            int c = peek();
            if (c == '#') {
                while (c != -1 && c != '\n') {
                    next();
                    c = peek();
                }
            } else if (c != -1 && Character.isWhitespace((char) c)) {
                next();
            } else {
                return;
            }
        }
    }

    private static boolean isDelimiter(int c) {
        return c == -1 || Character.isWhitespace((char) c) || c == '"' || c == '\'' || c == '['
            || c == ']' || c == '(' || c == ')' || c == '{' || c == '}';
    }

    private String readWord() throws IOException, IlvReadFileException {
        StringBuilder b = new StringBuilder();
        while (!isDelimiter(peek()))
            b.append((char) next());
        if (b.length() == 0)
            throw syntax("unexpected " + describe(peek()));
        return b.toString();
    }

    private static String describe(int c) {
        return c == -1 ? "end of the stream" : "'" + (char) c + "'";
    }

    /** Reads a quoted string or character; the opening quote is next. */
    private String readQuoted() throws IOException, IlvReadFileException {
        int quote = next();
        StringBuilder b = new StringBuilder();
        for (;;) {
            int c = next();
            if (c == -1)
                throw syntax("unterminated string");
            if (c == quote)
                return b.toString();
            if (c == '\\') {
                c = next();
                switch (c) {
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': {
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int d = Character.digit((char) next(), 16);
                        if (d < 0)
                            throw syntax("bad \\u escape");
                        code = code * 16 + d;
                    }
                    b.append((char) code);
                    break;
                }
                case -1:
                    throw syntax("unterminated string");
                default:
                    b.append((char) c);
                }
            } else {
                b.append((char) c);
            }
        }
    }

    private boolean readTextField(Scope scope, boolean topLevel)
        throws IOException, IlvReadFileException {
        skipBlanks();
        int c = peek();
        if (c == -1) {
            if (topLevel)
                return false;
            throw syntax("unexpected end of the stream" + where(scope));
        }
        if (c == '}') {
            if (topLevel)
                throw syntax("unexpected '}' at the top level");
            next();
            return false;
        }
        String key = c == '"' ? readQuoted() : readWord();
        scope.add(key, readTextValue());
        return true;
    }

    /** Reads values up to the closing character, which is consumed. */
    private Object[] readTextValues(int close) throws IOException, IlvReadFileException {
        ArrayList list = new ArrayList();
        for (;;) {
            skipBlanks();
            if (peek() == close) {
                next();
                return list.toArray();
            }
            list.add(readTextValue());
        }
    }

    private Object readTextValue() throws IOException, IlvReadFileException {
        skipBlanks();
        int c = peek();
        switch (c) {
        case '"':
            return readQuoted();
        case '\'': {
            String s = readQuoted();
            if (s.length() != 1)
                throw syntax("bad character '" + s + "'");
            return Character.valueOf(s.charAt(0));
        }
        case '[':
            next();
            return readTextValues(']');
        case '@': {
            next();
            String word = readWord();
            try {
                return new Reference(Integer.parseInt(word));
            } catch (NumberFormatException e) {
                throw syntax("bad reference @" + word);
            }
        }
        default:
            if (isDelimiter(c))
                throw syntax("unexpected " + describe(c));
        }
        String word = readWord();
        skipBlanks();
        c = peek();
        if (c == '(') {
            next();
            return decodeTextValue(word, readTextValues(')'));
        }
        if (c == '{') {
            next();
            int hash = word.lastIndexOf('#');
            if (hash <= 0)
                throw syntax("object " + word + " without a number");
            int number;
            try {
                number = Integer.parseInt(word.substring(hash + 1));
            } catch (NumberFormatException e) {
                throw syntax("bad object number in " + word);
            }
            ObjectNode node = newObject(word.substring(0, hash), number);
            readFields(node.scope);
            return node;
        }
        if (word.equals("true"))
            return Boolean.TRUE;
        if (word.equals("false"))
            return Boolean.FALSE;
        if (word.equals("null"))
            return null;
        try {
            Double.parseDouble(word);
        } catch (NumberFormatException e) {
            throw syntax("unexpected word " + word);
        }
        return new TextNumber(word);
    }

    /**
     * Decodes a typed value Name(arguments) of the text form. New kinds of values add their
     * names here.
     */
    private Object decodeTextValue(String name, Object[] args) throws IlvReadFileException {
        String key = name;
        if (name.equals("Color") && (args.length == 3 || args.length == 4)) {
            int[] v = new int[4];
            v[3] = 255;
            for (int i = 0; i < args.length; i++)
                v[i] = (int) toLong(key, args[i], 0, 255, "a color component");
            return new Color(v[0], v[1], v[2], v[3]);
        }
        if (name.equals("Font") && args.length == 3) {
            if (!(args[0] instanceof String))
                throw syntax("bad font name");
            int style = (int) toLong(key, args[1], 0, Integer.MAX_VALUE, "a font style");
            return new Font((String) args[0], style, 1).deriveFont(toFloat(key, args[2]));
        }
        if (name.equals("Stroke") && args.length == 6) {
            float[] dash = null;
            if (args[4] != null) {
                Object[] d = list(key, args[4], "a dash array");
                dash = new float[d.length];
                for (int i = 0; i < d.length; i++)
                    dash[i] = toFloat(key, d[i]);
            }
            return newStroke(toFloat(key, args[0]),
                             (int) toLong(key, args[1], 0, Integer.MAX_VALUE, "a cap"),
                             (int) toLong(key, args[2], 0, Integer.MAX_VALUE, "a join"),
                             toFloat(key, args[3]), dash, toFloat(key, args[5]));
        }
        if (name.equals("Gradient") && args.length == 7) {
            if (!(args[2] instanceof Color) || !(args[5] instanceof Color)
                || !(args[6] instanceof Boolean))
                throw syntax("bad gradient");
            return new GradientPaint(toFloat(key, args[0]), toFloat(key, args[1]), (Color) args[2],
                                     toFloat(key, args[3]), toFloat(key, args[4]), (Color) args[5],
                                     ((Boolean) args[6]).booleanValue());
        }
        if (name.equals("Pattern") && args.length == 3) {
            if (!(args[1] instanceof Color) || (args[2] != null && !(args[2] instanceof Color)))
                throw syntax("bad pattern");
            return new IlvPattern((int) toLong(key, args[0], Integer.MIN_VALUE, Integer.MAX_VALUE, "a type"),
                                  (Color) args[1], (Color) args[2]);
        }
        if (name.equals("Point") && args.length == 2)
            return new IlvPoint(toFloat(key, args[0]), toFloat(key, args[1]));
        if (name.equals("Rect") && args.length == 4)
            return new IlvRect(toFloat(key, args[0]), toFloat(key, args[1]),
                               toFloat(key, args[2]), toFloat(key, args[3]));
        if (name.equals("Transformer") && args.length == 6)
            return new IlvTransformer(toDouble(key, args[0]), toDouble(key, args[1]),
                                      toDouble(key, args[2]), toDouble(key, args[3]),
                                      toDouble(key, args[4]), toDouble(key, args[5]));
        throw syntax("unknown value " + name + " with " + args.length + " arguments");
    }
}
