package ilog.views.maps.rendering;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.IOException;

/**
 * The base class of the rendering styles, which tell a renderer how to draw
 * the graphics it creates.
 * <p>
 * It provides the subclasses with the saving and reading of their paint and
 * of their stroke.
 * @see IlvMapAreaRenderingStyle
 * @see IlvMapLineRenderingStyle
 * @see IlvMapPointRenderingStyle
 * @see IlvMapTextRenderingStyle
 */
public abstract class IlvMapRenderingStyle implements IlvPersistentObject {

    /**
     * The field name under which the paint is saved.
     */
    private static final String PAINT = "paint";
    /**
     * The field name under which a basic stroke is saved.
     */
    private static final String BASIC_STROKE = "stroke_basic";
    /**
     * The field name under which a persistent stroke is saved.
     */
    private static final String PERSISTENT_STROKE = "stroke_persistent";

    /**
     * Creates a rendering style.
     */
    public IlvMapRenderingStyle() {
    }

    /**
     * Writes the paint of a style; {@link #readPaint} reads it back.
     * @param stream The output stream.
     * @param paint The paint: a color, a gradient, a pattern, a texture or a
     * persistent paint.
     * @exception IOException If the stream cannot be written.
     * @exception IllegalArgumentException If the paint cannot be saved.
     */
    protected static void writePaint(IlvOutputStream stream, Paint paint)
        throws IOException {
        // The same field name is used by readPaint. Renaming it makes previously saved styles
        // unreadable.
        IlvMapUtil.writePaint(stream, paint, PAINT);
    }

    /**
     * Reads the paint written by {@link #writePaint}.
     * @param stream The input stream.
     * @return The paint.
     * @exception IlvFieldNotFoundException If the stream holds no paint.
     * @exception IlvReadFileException If the paint cannot be read.
     */
    protected static Paint readPaint(IlvInputStream stream)
        throws IlvReadFileException {
        // The caller receives IlvFieldNotFoundException when no paint was saved, and must decide
        // whether paint is optional.
        return IlvMapUtil.readPaint(stream, PAINT);
    }

    /**
     * Writes the stroke of a style; {@link #readStroke} reads it back.
     * Only a <code>BasicStroke</code> or a stroke that is an
     * <code>IlvPersistentObject</code> can be saved; other strokes are not
     * written.
     * @param stream The output stream.
     * @param stroke The stroke.
     * @exception IOException If the stream cannot be written.
     */
    protected static void writeStroke(IlvOutputStream stream, Stroke stroke)
        throws IOException {
        // At most one field is written. A null stroke, or one that is neither basic nor
        // persistent, writes nothing, so readStroke on that stream throws
        // IlvFieldNotFoundException.
        if (stroke instanceof BasicStroke)
            stream.write(BASIC_STROKE, (BasicStroke) stroke);
        else if (stroke instanceof IlvPersistentObject)
            stream.write(PERSISTENT_STROKE, (IlvPersistentObject) stroke);
    }

    /**
     * Reads the stroke written by {@link #writeStroke}.
     * @param stream The input stream.
     * @return The stroke.
     * @exception IlvFieldNotFoundException If the stream holds no stroke.
     * @exception IlvReadFileException If the stroke cannot be read.
     */
    protected static Stroke readStroke(IlvInputStream stream)
        throws IlvReadFileException {
        try {
            // The basic field is tried first. The persistent field is only read when no basic
            // stroke was saved, which matches the either-or of writeStroke.
            return stream.readStroke(BASIC_STROKE);
        } catch (IlvFieldNotFoundException e) {
            // This is the last choice, so a missing field reaches the caller.
            return (Stroke) stream.readPersistentObject(PERSISTENT_STROKE);
        }
    }
}
