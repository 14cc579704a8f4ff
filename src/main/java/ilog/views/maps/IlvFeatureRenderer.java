package ilog.views.maps;

import ilog.views.IlvGraphic;
import ilog.views.io.IlvPersistentObject;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

/**
 * The interface of the objects that turn an {@link IlvMapFeature} into a
 * graphic object that can be displayed.
 * <p>
 * A renderer that returns <code>true</code> from {@link #isPersistent} is
 * saved with the objects that use it, through its
 * {@link ilog.views.io.IlvPersistentObject#write write} method, and read back
 * through a constructor taking an <code>IlvInputStream</code>.
 * @see IlvDefaultFeatureRenderer
 */
public interface IlvFeatureRenderer
    extends IlvPersistentObject
{
    /**
     * Makes a graphic object for a feature.
     * @param feature The feature to render.
     * @param transformation The transformation from the coordinate system of the
     * feature to the coordinate system of the graphics.
     * @return The graphic object, or <code>null</code> if the feature gives no
     * graphic.
     * @exception IlvMapRenderException If the feature cannot be rendered.
     * @exception IlvCoordinateTransformationException If the coordinates of
     * the feature cannot be transformed.
     */
    IlvGraphic makeGraphic(IlvMapFeature feature,
                           IlvCoordinateTransformation transformation)
        throws IlvMapRenderException, IlvCoordinateTransformationException;

    /**
     * Returns whether this renderer can be saved.
     * @return <code>true</code> if the renderer is written with the objects
     * that use it.
     */
    boolean isPersistent();
}
