package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * An graphics set that handles a geographic rôle.
 * <p>
 * The {@link ilog.views.maps.graphic.IlvMapGraphic} interface makes it
 * possible to copy a graphic object with transformation. However, objects like
 * IlvGrahicSet provides a generic copy method, when grouping geographics
 * objects it is necessary to use an IlvMapGraphicSet instead.
 * </p>
 * <p>
 * In addition, IlvMapGraphicSet implements the IlvMapGraphic interface and
 * supports one property managed by {@link ilog.views.maps.graphic.style.IlvMapStyle}.
 * </p>
 */
public class IlvMapGraphicSet
    extends IlvGraphicSet
    implements IlvMapGraphic
{
    private IlvMapStyle style;
    private static final String STYLE_KEY = "style";

    /**
     * Constructs an empty {@link ilog.views.maps.graphic.IlvMapGraphicSet}.
     */
    public IlvMapGraphicSet()
    {
        super();
    }

    /**
     * Constructs a clone of a {@link ilog.views.maps.graphic.IlvMapGraphicSet}.
     * Objects in this graphic set are cloned.
     * @param set The cloned set.
     */
    public IlvMapGraphicSet(IlvMapGraphicSet set)
    {
        super(set);
        // Passes the copied style on, which also pushes it down to every child copied by the
        // superclass constructor, so the children end up sharing the source set's style object.
        this.setStyle(set.getStyle());
    }

    /**
     * Constructs an {@link ilog.views.maps.graphic.IlvMapGraphicSet} from an
     * input stream.
     * @param inputStream The used input stream.
     * @throws IlvReadFileException Occurs when a problem happens during
     * deserialization.
     */
    public IlvMapGraphicSet(IlvInputStream inputStream)
        throws IlvReadFileException
    {
        super(inputStream);

        try {
            // A stream without a style field leaves the style null; the missing-field exception is
            // swallowed so older files still load.
            setStyle((IlvMapStyle) inputStream.readPersistentObject(STYLE_KEY));
        } catch (IlvFieldNotFoundException e) {}
    }

    /**
     * Writes this graphic set to an output stream.
     * @param outputStream The used output stream.
     * @throws IOException Occurs when a problem happens during serialization.
     */
    public void write(IlvOutputStream outputStream)
        throws IOException
    {
        super.write(outputStream);
        // The style field is written only when present, which matches the constructor treating it
        // as optional on read.
        if (style != null) {
            outputStream.write(STYLE_KEY, style);
        }
    }

    public IlvGraphic copy(IlvCoordinateTransformation out)
        throws IlvCoordinateTransformationException
    {
        // The copy starts empty and is filled child by child, so the set's own style is not
        // carried over here.
        IlvGraphicSet copy = new IlvMapGraphicSet();
        // We can directly get the elements of the list because we are in the subclass.
        int length = list.size();
        for (int i = 0; i < length; i++) {
            IlvGraphic g = list.elementAt(i);
            IlvGraphic gCopy;

            // Map graphics are reprojected through the transformation; any other graphic gets a
            // plain copy with unchanged coordinates.
            if (g instanceof IlvMapGraphic) {
                gCopy = ((IlvMapGraphic) g).copy(out);
            } else {
                gCopy = g.copy();
            }
            // A child whose copy returns null is dropped, so the result can hold fewer objects
            // than this set.
            if (gCopy != null) {
                copy.addObject(gCopy, false);
                // Object names are per set, so each name is re-registered on the copy for the new
                // child.
                String name = getObjectName(g);
                if (name != null) {
                    copy.setObjectName(gCopy, name);
                }
            }
        }
        return copy;
    }

    /**
     * Returns a clone of this Geographical Graphics Set.
     */
    public IlvGraphic copy() {
        return new IlvMapGraphicSet(this);
    }

    /**
     * Returns the style associated with this graphic.
     * @return The style of this graphic.
     */
    public IlvMapStyle getStyle() {
        return this.style;
    }

    /**
     * Sets the style of this graphic.
     * @param style The new style used.
     */
    public void setStyle(IlvMapStyle style)
    {
        this.style = style;
        // Apply style to all children.
        for (int i = 0; i < getCardinal(); i++) {
            IlvGraphic obj = getObject(i);
            if (obj instanceof IlvMapGraphic) {
                ((IlvMapGraphic)obj).setStyle(style);
            }
        }
    }

    /**
     * After insertion, a map child without its own style inherits the set's style, while a child
     * that already has one keeps it.
     */
    public void addObjectAt(IlvGraphic obj, int index, boolean invalidating) {
        super.addObjectAt(obj, index, invalidating);
        if (obj instanceof IlvMapGraphic) {
            IlvMapGraphic mapObj = (IlvMapGraphic)obj;
            IlvMapStyle objectStyle = mapObj.getStyle();
            if (objectStyle == null) {
                mapObj.setStyle(getStyle());
            }
        }
    }

    /**
     * Non-map children add nothing, so an empty set or a set with only plain graphics gives an
     * empty collection.
     */
    public IlvMapGeometry makeGeometry() {
        IlvMapGeometryCollection geometry = new IlvMapGeometryCollection();
        for (int i = 0; i < getCardinal(); i++) {
            IlvGraphic obj = getObject(i);
            if (obj instanceof IlvMapGraphic) {
                geometry.addGeometry(((IlvMapGraphic)obj).makeGeometry());
            }
        }
        return geometry;
    }
}
