package ilog.views.maps.beans.editor;

import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.IlvOutlinedPathDecoration;
import ilog.views.maps.graphic.IlvPathDecoration;
import ilog.views.maps.graphic.IlvShapedPathDecoration;
import ilog.views.maps.graphic.IlvStrokedPathDecoration;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.beans.PropertyEditorSupport;
import java.io.IOException;

/**
 * A property editor to choose the decoration of a path among a list of
 * predefined decorations, or none.
 * @see ilog.views.maps.graphic.IlvPathDecoration
 */
public class IlvDecorationPropertyEditor extends PropertyEditorSupport {

    /**
     * The tag that stands for no decoration.
     */
    private static final String NONE = "None";

    /**
     * The names of the predefined decorations, in the order of the tags.
     */
    private static final String[] NAMES = {
        "Dashed", "Dotted", "Outlined", "Triangles"
    };

    /**
     * A predefined decoration: a named decoration that draws through the
     * decoration it wraps. It is saved by its name only.
     */
    public static class PredefinedDecoration
        implements IlvPathDecoration, IlvPersistentObject {

        /**
         * The name is the only state that is saved. On reading, the delegate is rebuilt from it,
         * so a name must stay known to createDelegate or saved files stop reading.
         */
        private final String name;
        private final IlvPathDecoration delegate;

        PredefinedDecoration(String name, IlvPathDecoration delegate) {
            this.name = name;
            this.delegate = delegate;
        }

        /**
         * Reads a predefined decoration from its name.
         * @exception IlvReadFileException If the name is not the name of a
         * predefined decoration.
         */
        public PredefinedDecoration(IlvInputStream stream)
            throws IlvReadFileException {
            // An unknown name fails the read rather than giving a decoration with a null delegate.
            name = stream.readString("name");
            delegate = createDelegate(name);
            if (delegate == null)
                throw new IlvReadFileException("Unknown predefined decoration " + name);
        }

        /**
         * The delegate's own settings are not written; they always come from createDelegate.
         */
        public void write(IlvOutputStream stream) throws IOException {
            stream.write("name", name);
        }

        /**
         * Returns the name of this decoration.
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the decoration this predefined decoration draws through.
         */
        public IlvPathDecoration getDelegate() {
            return delegate;
        }

        public void draw(Graphics2D g, Shape path, IlvTransformer t) {
            delegate.draw(g, path, t);
        }

        public IlvRect boundingBox(Shape path, IlvRect bbox, IlvTransformer t) {
            return delegate.boundingBox(path, bbox, t);
        }

        public boolean isZoomable() {
            return delegate.isZoomable();
        }

        public float equivalentWidth(IlvTransformer t) {
            return delegate.equivalentWidth(t);
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Builds the decoration of a predefined name, or returns <code>null</code>
     * for an unknown name.
     */
    static IlvPathDecoration createDelegate(String name) {
        // Every entry of NAMES needs a branch here. Otherwise getTags offers a tag that setAsText
        // rejects.
        if ("Dashed".equals(name))
            return new IlvStrokedPathDecoration(1f,
                                                BasicStroke.CAP_BUTT,
                                                BasicStroke.JOIN_MITER,
                                                10f,
                                                new float[] {6f, 4f},
                                                0f,
                                                1f,
                                                false);
        if ("Dotted".equals(name))
            return new IlvStrokedPathDecoration(2f,
                                                BasicStroke.CAP_ROUND,
                                                BasicStroke.JOIN_ROUND,
                                                10f,
                                                new float[] {0.5f, 4f},
                                                0f,
                                                1f,
                                                false);
        if ("Outlined".equals(name))
            return new IlvOutlinedPathDecoration(3f, 1f, false);
        if ("Triangles".equals(name)) {
            // a triangle pointing along the path, every 20 pixels
            GeneralPath triangle = new GeneralPath();
            // The triangle spans 8 by 8 around the origin, with its tip on the positive x axis and
            // its base across x = -4.
            triangle.moveTo(-4f, -4f);
            triangle.lineTo(4f, 0f);
            triangle.lineTo(-4f, 4f);
            triangle.closePath();
            return new IlvShapedPathDecoration(triangle, 20f, false);
        }
        return null;
    }

    /**
     * Creates a decoration property editor.
     */
    public IlvDecorationPropertyEditor() {
    }

    /**
     * Returns the tags: "None" then the names of the predefined decorations.
     */
    public String[] getTags() {
        // A new array is built on each call, so callers cannot change NAMES through it.
        String[] tags = new String[NAMES.length + 1];
        tags[0] = NONE;
        System.arraycopy(NAMES, 0, tags, 1, NAMES.length);
        return tags;
    }

    /**
     * Returns the tag of the current decoration, or <code>null</code> if the
     * decoration is not a predefined one.
     */
    public String getAsText() {
        // No value is shown as the None tag.
        Object value = getValue();
        if (value == null)
            return NONE;
        if (value instanceof PredefinedDecoration)
            return ((PredefinedDecoration) value).getName();
        // Decorations built elsewhere have no tag, so null is returned for them.
        return null;
    }

    /**
     * Sets the decoration from one of the tags.
     * @exception IllegalArgumentException If the text is not a tag.
     */
    public void setAsText(String text) throws IllegalArgumentException {
        // A null text is taken as None rather than rejected.
        if (text == null || NONE.equals(text)) {
            setValue(null);
            return;
        }
        IlvPathDecoration delegate = createDelegate(text);
        if (delegate == null)
            throw new IllegalArgumentException("Unknown decoration " + text);
        // A new decoration is built on each call, so setting the same tag twice gives two distinct
        // objects.
        setValue(new PredefinedDecoration(text, delegate));
    }
}
