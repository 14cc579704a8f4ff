/*
 * Stand-in for the graphics framework's IlvDXFReader: reads an ASCII DXF drawing and hands each
 * entity to the graphic factory of its configurator. It holds only the members the maps library
 * calls.
 *
 * The reader parses the group codes of the file (a code line, then a value line). It reads the
 * LAYER table (each layer is prepared in the manager through the factory, with its colour), the
 * blocks, and the entities POINT, LINE, ARC, CIRCLE, POLYLINE (2D and 3D, with bulges),
 * LWPOLYLINE, TRACE, SOLID, 3DFACE, SPLINE, TEXT, DIMENSION and INSERT (the block's entities,
 * placed by the insertion point, scales, rotation and column/row array, go into one graphic
 * made by createInsert). Other entities, tables and sections are skipped. Points are passed in
 * drawing coordinates (object coordinates of planar entities brought to world coordinates) with
 * y negated; colours come from the AutoCAD colour index or the true colour, BYLAYER taking the
 * layer's colour and BYBLOCK the inserting entity's.
 */
package ilog.views.dxf;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicVector;
import ilog.views.IlvManager;
import ilog.views.IlvPoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class IlvDXFReader {

    /** Angle between two points of a curve the reader turns into points, in degrees. */
    private static final double ANGLE_STEP = 5;
    /** Deepest nesting of block insertions followed (a block that inserts itself stops here). */
    private static final int MAX_INSERT_DEPTH = 16;

    private final IlvDXFConfigurator configurator = new IlvDXFConfigurator();

    public IlvDXFReader() {
    }

    /** The configurator, which holds the graphic factory. */
    public IlvDXFConfigurator getConfigurator() {
        return configurator;
    }

    /**
     * Reads the DXF drawing of stream into manager through the factory of the configurator,
     * then closes the stream.
     * @throws IOException if the stream cannot be read or is not an ASCII DXF file.
     */
    public void read(InputStream stream, IlvManager manager) throws IOException {
        IlvDXFGraphicFactory factory = configurator.graphicFactory;
        if (factory == null)
            throw new IllegalStateException("no graphic factory in the DXF reader's configurator");
        Group[] groups;
        try {
            groups = readGroups(stream);
        } finally {
            stream.close();
        }
        new Builder(groups, factory, manager).build();
    }

    // ------------------------------------------------------------------
    // Group codes

    /** One group: its code, its value (line end removed) and the line of the code. */
    static final class Group {
        final int code;
        final String value;
        final int line;

        Group(int code, String value, int line) {
            this.code = code;
            this.value = value;
            this.line = line;
        }

        String name() {
            return value.trim();
        }

        double doubleValue() throws IOException {
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                throw new IOException("DXF line " + (line + 1) + ": not a number: " + value);
            }
        }

        int intValue() throws IOException {
            String s = value.trim();
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                try {
                    return (int) Long.parseLong(s);
                } catch (NumberFormatException e2) {
                    throw new IOException("DXF line " + (line + 1) + ": not an integer: " + value);
                }
            }
        }
    }

    /** The groups of the file, comments (999) left out. */
    private static Group[] readGroups(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        byte[] data = bytes.toByteArray();
        if (startsWith(data, "AutoCAD Binary DXF"))
            throw new IOException("binary DXF files are not supported");
        String text;
        try {
            text = Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            // Files before AutoCAD 2007 are in the code page of the drawing, mostly Windows Latin.
            text = new String(data, "windows-1252");
        }
        if (text.length() > 0 && text.charAt(0) == '\uFEFF')
            text = text.substring(1);
        String[] lines = text.split("\r\n|\n|\r", -1);
        ArrayList groups = new ArrayList();
        for (int i = 0; i + 1 < lines.length; i += 2) {
            String codeLine = lines[i].trim();
            if (codeLine.length() == 0 && i + 2 >= lines.length)
                break;
            int code;
            try {
                code = Integer.parseInt(codeLine);
            } catch (NumberFormatException e) {
                throw new IOException("DXF line " + (i + 1) + ": group code expected, found \""
                                      + lines[i] + "\"");
            }
            if (code != 999)
                groups.add(new Group(code, lines[i + 1], i));
        }
        if (groups.isEmpty())
            throw new IOException("empty DXF file");
        return (Group[]) groups.toArray(new Group[groups.size()]);
    }

    private static boolean startsWith(byte[] data, String prefix) {
        if (data.length < prefix.length())
            return false;
        for (int i = 0; i < prefix.length(); i++)
            if (data[i] != prefix.charAt(i))
                return false;
        return true;
    }

    /** An entity: its type, its groups, and the vertices of a POLYLINE. */
    static final class Entity {
        final String type;
        final ArrayList groups = new ArrayList();
        ArrayList vertices;

        Entity(String type) {
            this.type = type;
        }

        Group group(int code) {
            for (int i = 0; i < groups.size(); i++) {
                Group g = (Group) groups.get(i);
                if (g.code == code)
                    return g;
            }
            return null;
        }

        boolean has(int code) {
            return group(code) != null;
        }

        double getDouble(int code, double def) throws IOException {
            Group g = group(code);
            return g == null ? def : g.doubleValue();
        }

        int getInt(int code, int def) throws IOException {
            Group g = group(code);
            return g == null ? def : g.intValue();
        }

        String getString(int code, String def) {
            Group g = group(code);
            return g == null ? def : g.value;
        }

        /** The point of codes xCode and xCode+10 (x and y). */
        Point2D.Double point(int xCode) throws IOException {
            return new Point2D.Double(getDouble(xCode, 0), getDouble(xCode + 10, 0));
        }

        /** Every value of code, in order. */
        double[] all(int code) throws IOException {
            int n = 0;
            for (int i = 0; i < groups.size(); i++)
                if (((Group) groups.get(i)).code == code)
                    n++;
            double[] values = new double[n];
            n = 0;
            for (int i = 0; i < groups.size(); i++) {
                Group g = (Group) groups.get(i);
                if (g.code == code)
                    values[n++] = g.doubleValue();
            }
            return values;
        }
    }

    // ------------------------------------------------------------------
    // Colours

    /** The colour of an AutoCAD colour index (1 to 255; 7 is drawn black). */
    static Color aciColor(int index) {
        index = Math.abs(index);
        switch (index) {
        case 1: return Color.red;
        case 2: return Color.yellow;
        case 3: return Color.green;
        case 4: return Color.cyan;
        case 5: return Color.blue;
        case 6: return Color.magenta;
        case 8: return new Color(128, 128, 128);
        case 9: return new Color(192, 192, 192);
        default:
            break;
        }
        if (index >= 10 && index <= 249) {
            // Ten shades per hue, the hues 15 degrees apart; even shades are full colours,
            // odd ones paler, and the brightness falls every two shades.
            float hue = ((index / 10 - 1) * 15) / 360f;
            int shade = index % 10;
            float[] brightness = { 1f, 0.65f, 0.5f, 0.3f, 0.15f };
            float saturation = (shade % 2 == 0) ? 1f : 0.5f;
            return Color.getHSBColor(hue, saturation, brightness[shade / 2]);
        }
        if (index >= 250 && index <= 255) {
            int[] greys = { 51, 91, 132, 173, 214, 255 };
            int v = greys[index - 250];
            return new Color(v, v, v);
        }
        return Color.black;
    }

    // ------------------------------------------------------------------
    // Building the graphics

    /** A DXF layer: the manager layer made for it (-1 until needed) and its colour. */
    static final class Layer {
        final String name;
        Color color;
        int index = -1;

        Layer(String name, Color color) {
            this.name = name;
            this.color = color;
        }
    }

    /** A block: its base point and entities. */
    static final class Block {
        final String name;
        final Point2D.Double base;
        final ArrayList entities = new ArrayList();

        Block(String name, Point2D.Double base) {
            this.name = name;
            this.base = base;
        }
    }

    /** Where entities are placed: the block insertion that holds them, if any. */
    static final class Context {
        /** Drawing coordinates of the entity's world coordinates. */
        final AffineTransform transform;
        /** The colour of the inserting entity (BYBLOCK), or null at top level. */
        final Color blockColor;
        /** The layer of the inserting entity (entities of layer 0 in a block take it). */
        final String blockLayer;
        final int depth;

        Context(AffineTransform transform, Color blockColor, String blockLayer, int depth) {
            this.transform = transform;
            this.blockColor = blockColor;
            this.blockLayer = blockLayer;
            this.depth = depth;
        }
    }

    private static final class Builder {
        final Group[] groups;
        final IlvDXFGraphicFactory factory;
        final IlvManager manager;
        int pos;
        /** Upper-case layer name to Layer, in table order. */
        final HashMap layers = new HashMap();
        /** Upper-case block name to Block. */
        final HashMap blocks = new HashMap();
        final ArrayList entities = new ArrayList();
        /** The blocks being inserted, outermost first. */
        final ArrayList inserting = new ArrayList();

        Builder(Group[] groups, IlvDXFGraphicFactory factory, IlvManager manager) {
            this.groups = groups;
            this.factory = factory;
            this.manager = manager;
        }

        boolean at(int code, String value) {
            return pos < groups.length && groups[pos].code == code
                && groups[pos].name().equalsIgnoreCase(value);
        }

        void build() throws IOException {
            while (pos < groups.length) {
                if (at(0, "EOF"))
                    break;
                if (at(0, "SECTION")) {
                    pos++;
                    String name = pos < groups.length && groups[pos].code == 2
                        ? groups[pos++].name().toUpperCase() : "";
                    if (name.equals("TABLES"))
                        readTables();
                    else if (name.equals("BLOCKS"))
                        readBlocks();
                    else if (name.equals("ENTITIES"))
                        readEntities(entities, "ENDSEC");
                    else
                        skipTo("ENDSEC");
                } else
                    pos++;
            }
            Context top = new Context(new AffineTransform(), null, null, 0);
            for (int i = 0; i < entities.size(); i++) {
                Entity e = (Entity) entities.get(i);
                IlvGraphic g = makeGraphic(e, top);
                if (g != null)
                    factory.addObject(g, manager, layerIndex(e.getString(8, "0").trim()));
            }
        }

        /** Moves past the next 0 group of value end. */
        void skipTo(String end) {
            while (pos < groups.length && !at(0, end)) {
                if (at(0, "EOF"))
                    return;
                pos++;
            }
            if (pos < groups.length)
                pos++;
        }

        /** Reads the entity at pos (a 0 group) with its groups; pos moves past them. */
        Entity readEntity() {
            Entity e = new Entity(groups[pos].name().toUpperCase());
            pos++;
            while (pos < groups.length && groups[pos].code != 0)
                e.groups.add(groups[pos++]);
            return e;
        }

        void readTables() throws IOException {
            while (pos < groups.length && !at(0, "ENDSEC") && !at(0, "EOF")) {
                if (at(0, "TABLE")) {
                    pos++;
                    boolean layerTable = pos < groups.length && groups[pos].code == 2
                        && groups[pos].name().equalsIgnoreCase("LAYER");
                    while (pos < groups.length && !at(0, "ENDTAB") && !at(0, "ENDSEC")
                           && !at(0, "EOF")) {
                        if (groups[pos].code == 0) {
                            Entity entry = readEntity();
                            if (layerTable && entry.type.equals("LAYER"))
                                addTableLayer(entry);
                        } else
                            pos++;
                    }
                    if (at(0, "ENDTAB"))
                        pos++;
                } else
                    pos++;
            }
            if (at(0, "ENDSEC"))
                pos++;
        }

        void addTableLayer(Entity entry) throws IOException {
            String name = entry.getString(2, "0").trim();
            // A negative colour index marks a layer that is off; its colour is the same.
            Color color = entry.has(420) ? new Color(entry.getInt(420, 0) & 0xffffff)
                : aciColor(entry.getInt(62, 7));
            String key = name.toUpperCase();
            Layer layer = (Layer) layers.get(key);
            if (layer == null) {
                layer = new Layer(name, color);
                layers.put(key, layer);
                layer.index = factory.prepareLayer(manager, name).getIndex();
            } else
                layer.color = color;
        }

        /** The manager layer index of a DXF layer, prepared the first time it is used. */
        int layerIndex(String name) {
            String key = name.toUpperCase();
            Layer layer = (Layer) layers.get(key);
            if (layer == null) {
                layer = new Layer(name, aciColor(7));
                layers.put(key, layer);
            }
            if (layer.index < 0)
                layer.index = factory.prepareLayer(manager, layer.name).getIndex();
            return layer.index;
        }

        Color layerColor(String name) {
            Layer layer = (Layer) layers.get(name.toUpperCase());
            return layer == null ? aciColor(7) : layer.color;
        }

        void readBlocks() throws IOException {
            while (pos < groups.length && !at(0, "ENDSEC") && !at(0, "EOF")) {
                if (at(0, "BLOCK")) {
                    Entity header = readEntity();
                    String name = header.getString(2, "").trim();
                    Block block = new Block(name, header.point(10));
                    readEntities(block.entities, "ENDBLK");
                    blocks.put(name.toUpperCase(), block);
                } else
                    pos++;
            }
            if (at(0, "ENDSEC"))
                pos++;
        }

        /**
         * Reads entities up to the 0 group of value end (ENDSEC or ENDBLK), which is passed;
         * the vertices of a POLYLINE are kept with it, the attributes of an INSERT dropped.
         */
        void readEntities(ArrayList list, String end) {
            while (pos < groups.length && !at(0, end)) {
                if (at(0, "EOF") || at(0, "ENDSEC"))
                    return;
                if (groups[pos].code != 0) {
                    pos++;
                    continue;
                }
                Entity e = readEntity();
                if (e.type.equals("POLYLINE")) {
                    e.vertices = new ArrayList();
                    while (at(0, "VERTEX"))
                        e.vertices.add(readEntity());
                    if (at(0, "SEQEND"))
                        readEntity();
                } else if (e.type.equals("INSERT")) {
                    while (at(0, "ATTRIB"))
                        readEntity();
                    if (at(0, "SEQEND"))
                        readEntity();
                }
                list.add(e);
            }
            if (pos < groups.length)
                pos++;
        }

        // --------------------------------------------------------------
        // Entities

        Color color(Entity e, Context c) throws IOException {
            if (e.has(420))
                return new Color(e.getInt(420, 0) & 0xffffff);
            int index = e.getInt(62, 256);
            if (index == 256) {
                String layer = e.getString(8, "0").trim();
                if (c.blockLayer != null && layer.equals("0"))
                    layer = c.blockLayer;
                return layerColor(layer);
            }
            if (index == 0)
                return c.blockColor != null ? c.blockColor : aciColor(7);
            return aciColor(index);
        }

        /**
         * The transformation of the object coordinates of a planar entity (its extrusion
         * direction, codes 210/220/230) to drawing coordinates, by the arbitrary axis rule.
         */
        AffineTransform ocs(Entity e, Context c) throws IOException {
            double nx = e.getDouble(210, 0), ny = e.getDouble(220, 0), nz = e.getDouble(230, 1);
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            AffineTransform t = new AffineTransform(c.transform);
            if (len == 0 || (nx == 0 && ny == 0 && nz > 0))
                return t;
            nx /= len; ny /= len; nz /= len;
            double ax, ay, az;
            if (Math.abs(nx) < 1.0 / 64 && Math.abs(ny) < 1.0 / 64) {
                // (0, 1, 0) x N
                ax = nz; ay = 0; az = -nx;
            } else {
                // (0, 0, 1) x N
                ax = -ny; ay = nx; az = 0;
            }
            double alen = Math.sqrt(ax * ax + ay * ay + az * az);
            ax /= alen; ay /= alen; az /= alen;
            // N x Ax
            double bx = ny * az - nz * ay, by = nz * ax - nx * az;
            t.concatenate(new AffineTransform(ax, ay, bx, by, 0, 0));
            return t;
        }

        /** A point in drawing coordinates through t, y negated. */
        static IlvPoint toPoint(AffineTransform t, double x, double y) {
            Point2D.Double p = new Point2D.Double(x, y);
            t.transform(p, p);
            // 0 - y rather than -y, so that y = 0 gives 0, not -0.
            return new IlvPoint((float) p.x, (float) (0.0 - p.y));
        }

        static IlvPoint toPoint(AffineTransform t, Point2D p) {
            return toPoint(t, p.getX(), p.getY());
        }

        static IlvPoint[] toArray(ArrayList points) {
            return (IlvPoint[]) points.toArray(new IlvPoint[points.size()]);
        }

        /** Adds the points of an arc of the circle (cx, cy, r), from angle a0 sweeping sweep. */
        static void addArc(ArrayList points, AffineTransform t, double cx, double cy, double r,
                           double a0, double sweep, boolean first, boolean last) {
            int n = Math.max(2, (int) Math.ceil(Math.abs(sweep) / ANGLE_STEP));
            for (int i = first ? 0 : 1; i <= (last ? n : n - 1); i++) {
                double a = Math.toRadians(a0 + sweep * i / n);
                points.add(toPoint(t, cx + r * Math.cos(a), cy + r * Math.sin(a)));
            }
        }

        /** The scale of t when it keeps circles circles, else 0; negative when it mirrors. */
        static double circleScale(AffineTransform t) {
            double a = t.getScaleX(), b = t.getShearY(), c = t.getShearX(), d = t.getScaleY();
            double s = Math.sqrt(Math.abs(a * d - b * c));
            double eps = 1e-9 * Math.max(1, s);
            if (Math.abs(a - d) < eps && Math.abs(b + c) < eps)
                return s;
            if (Math.abs(a + d) < eps && Math.abs(b - c) < eps)
                return -s;
            return 0;
        }

        IlvGraphic makeGraphic(Entity e, Context c) throws IOException {
            String type = e.type;
            Color color = color(e, c);
            float thickness = (float) e.getDouble(39, 0);
            if (type.equals("POINT")) {
                return factory.createPoint(toPoint(c.transform, e.point(10)), thickness, color);
            } else if (type.equals("LINE")) {
                return factory.createLine(toPoint(c.transform, e.point(10)),
                                          toPoint(c.transform, e.point(11)), thickness, color);
            } else if (type.equals("CIRCLE") || type.equals("ARC")) {
                return makeArc(e, c, thickness, color);
            } else if (type.equals("LWPOLYLINE")) {
                return makeLWPolyline(e, c, thickness, color);
            } else if (type.equals("POLYLINE")) {
                return makePolyline(e, c, thickness, color);
            } else if (type.equals("TRACE") || type.equals("SOLID")) {
                AffineTransform t = ocs(e, c);
                // The third and fourth corners are in the opposite order of the outline.
                ArrayList points = new ArrayList();
                points.add(toPoint(t, e.point(10)));
                points.add(toPoint(t, e.point(11)));
                Point2D.Double p3 = e.point(12);
                Point2D.Double p4 = e.has(13) ? e.point(13) : p3;
                if (!p4.equals(p3))
                    points.add(toPoint(t, p4));
                points.add(toPoint(t, p3));
                if (type.equals("SOLID"))
                    return factory.createSolid(toArray(points), thickness, color);
                points.add(points.get(0));
                return factory.createTrace(toArray(points), thickness, color);
            } else if (type.equals("3DFACE")) {
                ArrayList points = new ArrayList();
                points.add(toPoint(c.transform, e.point(10)));
                points.add(toPoint(c.transform, e.point(11)));
                Point2D.Double p3 = e.point(12);
                points.add(toPoint(c.transform, p3));
                Point2D.Double p4 = e.has(13) ? e.point(13) : p3;
                if (!p4.equals(p3))
                    points.add(toPoint(c.transform, p4));
                points.add(points.get(0));
                return factory.create3DFace(toArray(points), color);
            } else if (type.equals("SPLINE")) {
                IlvPoint[] points = splinePoints(e, c.transform);
                return points.length < 2 ? null
                    : factory.createSpline(points, false, thickness, color);
            } else if (type.equals("TEXT")) {
                return makeText(e, c, color);
            } else if (type.equals("DIMENSION")) {
                AffineTransform t = c.transform;
                return factory.createDimension(e.getString(2, "").trim(),
                                               (short) (e.getInt(70, 0) & 7),
                                               toPoint(t, e.point(11)), toPoint(t, e.point(13)),
                                               toPoint(t, e.point(14)), toPoint(t, e.point(10)),
                                               toPoint(t, e.point(15)), toPoint(t, e.point(16)),
                                               toPoint(t, e.point(12)));
            } else if (type.equals("INSERT")) {
                return makeInsert(e, c, color);
            }
            return null;
        }

        IlvGraphic makeArc(Entity e, Context c, float thickness, Color color)
            throws IOException {
            AffineTransform t = ocs(e, c);
            Point2D.Double center = e.point(10);
            double r = e.getDouble(40, 0);
            boolean circle = e.type.equals("CIRCLE");
            double start = 0, sweep = 360;
            if (!circle) {
                start = e.getDouble(50, 0);
                sweep = e.getDouble(51, 0) - start;
                while (sweep <= 0)
                    sweep += 360;
                while (sweep > 360)
                    sweep -= 360;
            }
            double s = circleScale(t);
            if (s == 0) {
                // Scaled unevenly by a block insertion: an ellipse, given as points.
                ArrayList points = new ArrayList();
                addArc(points, t, center.x, center.y, r, start, sweep, true, !circle);
                if (circle)
                    points.add(points.get(0));
                return factory.createPolyline(toArray(points), circle, false, thickness, color);
            }
            IlvPoint p = toPoint(t, center);
            float radius = (float) (r * Math.abs(s));
            if (circle)
                return factory.createCircle(p, radius, thickness, color);
            double rotation = Math.toDegrees(Math.atan2(t.getShearY(), t.getScaleX()));
            if (s < 0) {
                // A mirror takes the angle a to rotation - a: the arc runs the other way.
                start = rotation - (start + sweep);
            } else
                start = start + rotation;
            start = start % 360;
            if (start < 0)
                start += 360;
            return factory.createArc(p, radius, (float) start, (float) sweep, thickness, color);
        }

        /** Adds the points from (x0, y0) to (x1, y1) with bulge b, without the first one. */
        static void addSegment(ArrayList points, AffineTransform t, double x0, double y0,
                               double x1, double y1, double b, boolean last) {
            double dx = x1 - x0, dy = y1 - y0;
            double chord = Math.sqrt(dx * dx + dy * dy);
            if (Math.abs(b) < 1e-9 || chord == 0) {
                if (last)
                    points.add(toPoint(t, x1, y1));
                return;
            }
            // The centre lies left of the chord for a counterclockwise arc (b > 0).
            double d = chord * (1 - b * b) / (4 * b);
            double cx = (x0 + x1) / 2 - dy / chord * d;
            double cy = (y0 + y1) / 2 + dx / chord * d;
            double r = Math.sqrt((x0 - cx) * (x0 - cx) + (y0 - cy) * (y0 - cy));
            double a0 = Math.toDegrees(Math.atan2(y0 - cy, x0 - cx));
            double sweep = Math.toDegrees(4 * Math.atan(b));
            addArc(points, t, cx, cy, r, a0, sweep, false, false);
            if (last)
                points.add(toPoint(t, x1, y1));
        }

        /** Points of vertices (x, y, bulge), with the closing segment when closed. */
        IlvGraphic polyline(double[][] vertices, boolean closed, AffineTransform t,
                            float thickness, Color color) {
            int n = vertices.length;
            if (n == 0)
                return null;
            ArrayList points = new ArrayList();
            points.add(toPoint(t, vertices[0][0], vertices[0][1]));
            for (int i = 0; i + 1 < n; i++)
                addSegment(points, t, vertices[i][0], vertices[i][1], vertices[i + 1][0],
                           vertices[i + 1][1], vertices[i][2], true);
            if (closed && n > 1) {
                addSegment(points, t, vertices[n - 1][0], vertices[n - 1][1], vertices[0][0],
                           vertices[0][1], vertices[n - 1][2], false);
                // The outline ends where it began, so that it shows closed as a line too.
                points.add(points.get(0));
            }
            if (points.size() < 2)
                return null;
            return factory.createPolyline(toArray(points), closed, false, thickness, color);
        }

        IlvGraphic makeLWPolyline(Entity e, Context c, float thickness, Color color)
            throws IOException {
            ArrayList vertices = new ArrayList();
            double[] v = null;
            for (int i = 0; i < e.groups.size(); i++) {
                Group g = (Group) e.groups.get(i);
                if (g.code == 10) {
                    v = new double[] { g.doubleValue(), 0, 0 };
                    vertices.add(v);
                } else if (v != null && g.code == 20)
                    v[1] = g.doubleValue();
                else if (v != null && g.code == 42)
                    v[2] = g.doubleValue();
            }
            boolean closed = (e.getInt(70, 0) & 1) != 0;
            return polyline((double[][]) vertices.toArray(new double[vertices.size()][]), closed,
                            ocs(e, c), thickness, color);
        }

        IlvGraphic makePolyline(Entity e, Context c, float thickness, Color color)
            throws IOException {
            int flags = e.getInt(70, 0);
            // Polygon meshes and polyface meshes are not lines.
            if ((flags & (16 | 64)) != 0)
                return null;
            boolean is3D = (flags & 8) != 0;
            ArrayList vertices = new ArrayList();
            for (int i = 0; e.vertices != null && i < e.vertices.size(); i++) {
                Entity vertex = (Entity) e.vertices.get(i);
                // Spline frame control points are not on the curve.
                if ((vertex.getInt(70, 0) & 16) != 0)
                    continue;
                vertices.add(new double[] { vertex.getDouble(10, 0), vertex.getDouble(20, 0),
                                            is3D ? 0 : vertex.getDouble(42, 0) });
            }
            return polyline((double[][]) vertices.toArray(new double[vertices.size()][]),
                            (flags & 1) != 0, is3D ? c.transform : ocs(e, c), thickness, color);
        }

        /** Points along a SPLINE: the B-spline curve of its control points, or its fit points. */
        IlvPoint[] splinePoints(Entity e, AffineTransform t) throws IOException {
            double[] cx = e.all(10), cy = e.all(20);
            int n = Math.min(cx.length, cy.length);
            ArrayList points = new ArrayList();
            if (n < 2) {
                double[] fx = e.all(11), fy = e.all(21);
                for (int i = 0; i < Math.min(fx.length, fy.length); i++)
                    points.add(toPoint(t, fx[i], fy[i]));
                return toArray(points);
            }
            int p = Math.max(1, Math.min(e.getInt(71, 3), n - 1));
            double[] knots = e.all(40);
            if (knots.length != n + p + 1) {
                // Clamped, evenly spaced knots.
                knots = new double[n + p + 1];
                for (int i = 0; i < knots.length; i++)
                    knots[i] = Math.max(0, Math.min(i - p, n - p));
            }
            double[] w = e.all(41);
            if (w.length != n) {
                w = new double[n];
                Arrays.fill(w, 1);
            }
            double u0 = knots[p], u1 = knots[n];
            int samples = Math.max(16, n * 8);
            double[] hx = new double[p + 1], hy = new double[p + 1], hw = new double[p + 1];
            for (int s = 0; s <= samples; s++) {
                double u = u0 + (u1 - u0) * s / samples;
                int k = p;
                while (k < n - 1 && u >= knots[k + 1])
                    k++;
                for (int j = 0; j <= p; j++) {
                    int i = j + k - p;
                    hx[j] = cx[i] * w[i];
                    hy[j] = cy[i] * w[i];
                    hw[j] = w[i];
                }
                for (int r = 1; r <= p; r++) {
                    for (int j = p; j >= r; j--) {
                        double den = knots[j + 1 + k - r] - knots[j + k - p];
                        double alpha = den == 0 ? 0 : (u - knots[j + k - p]) / den;
                        hx[j] = (1 - alpha) * hx[j - 1] + alpha * hx[j];
                        hy[j] = (1 - alpha) * hy[j - 1] + alpha * hy[j];
                        hw[j] = (1 - alpha) * hw[j - 1] + alpha * hw[j];
                    }
                }
                double ww = hw[p] == 0 ? 1 : hw[p];
                points.add(toPoint(t, hx[p] / ww, hy[p] / ww));
            }
            return toArray(points);
        }

        IlvGraphic makeText(Entity e, Context c, Color color) throws IOException {
            String text = textValue(e.getString(1, ""));
            if (text.length() == 0)
                return null;
            AffineTransform t = ocs(e, c);
            int h = e.getInt(72, 0), v = e.getInt(73, 0);
            Point2D.Double anchor = (h == 0 && v == 0) || !e.has(11) ? e.point(10) : e.point(11);
            double height = e.getDouble(40, 1);
            height *= Math.sqrt(Math.abs(t.getDeterminant()));
            if (!(height > 0))
                height = 1;
            Font font = new Font("SansSerif", Font.PLAIN, 1).deriveFont((float) height);
            return factory.createText(toPoint(t, anchor), text, h == 0, v == 0, font, color);
        }

        /** The text of a TEXT value, its %% control codes and \U+ escapes resolved. */
        static String textValue(String s) {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch == '%' && i + 2 < s.length() && s.charAt(i + 1) == '%') {
                    char k = Character.toLowerCase(s.charAt(i + 2));
                    if (k == 'd') { b.append('\u00b0'); i += 2; continue; }
                    if (k == 'p') { b.append('\u00b1'); i += 2; continue; }
                    if (k == 'c') { b.append('\u2300'); i += 2; continue; }
                    if (k == '%') { b.append('%'); i += 2; continue; }
                    if (k == 'u' || k == 'o') { i += 2; continue; }
                    int j = i + 2;
                    while (j < s.length() && j < i + 5 && Character.isDigit(s.charAt(j)))
                        j++;
                    if (j > i + 2) {
                        b.append((char) Integer.parseInt(s.substring(i + 2, j)));
                        i = j - 1;
                        continue;
                    }
                }
                if (ch == '\\' && i + 7 <= s.length() && s.startsWith("\\U+", i)) {
                    try {
                        b.append((char) Integer.parseInt(s.substring(i + 3, i + 7), 16));
                        i += 6;
                        continue;
                    } catch (RuntimeException ex) {
                        // not an escape
                    }
                }
                b.append(ch);
            }
            return b.toString().trim();
        }

        IlvGraphic makeInsert(Entity e, Context c, Color color) throws IOException {
            Block block = (Block) blocks.get(e.getString(2, "").trim().toUpperCase());
            // A block that inserts itself, directly or not, is not followed again.
            if (block == null || c.depth >= MAX_INSERT_DEPTH || inserting.contains(block))
                return null;
            String layer = e.getString(8, "0").trim();
            if (c.blockLayer != null && layer.equals("0"))
                layer = c.blockLayer;
            Point2D.Double at = e.point(10);
            double sx = e.getDouble(41, 1), sy = e.getDouble(42, 1);
            double rotation = Math.toRadians(e.getDouble(50, 0));
            int columns = Math.max(1, e.getInt(70, 1)), rows = Math.max(1, e.getInt(71, 1));
            double columnSpacing = e.getDouble(44, 0), rowSpacing = e.getDouble(45, 0);
            AffineTransform ocs = ocs(e, c);
            IlvGraphicVector list = new IlvGraphicVector();
            inserting.add(block);
            try {
                addInserted(list, block, ocs, at, sx, sy, rotation, columns, rows,
                            columnSpacing, rowSpacing, color, layer, c.depth + 1);
            } finally {
                inserting.remove(block);
            }
            if (list.size() == 0)
                return null;
            return factory.createInsert(list, block.name, color);
        }

        /** Adds to list the graphics of the block's entities at each place of the array. */
        void addInserted(IlvGraphicVector list, Block block, AffineTransform ocs,
                         Point2D.Double at, double sx, double sy, double rotation, int columns,
                         int rows, double columnSpacing, double rowSpacing, Color color,
                         String layer, int depth) throws IOException {
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    AffineTransform t = new AffineTransform(ocs);
                    t.translate(at.x, at.y);
                    t.rotate(rotation);
                    // The array is laid out along the rotated axes, unscaled.
                    t.translate(column * columnSpacing, row * rowSpacing);
                    t.scale(sx, sy);
                    t.translate(-block.base.x, -block.base.y);
                    Context inner = new Context(t, color, layer, depth);
                    for (int i = 0; i < block.entities.size(); i++) {
                        IlvGraphic g = makeGraphic((Entity) block.entities.get(i), inner);
                        if (g != null)
                            list.addElement(g);
                    }
                }
            }
        }
    }
}
