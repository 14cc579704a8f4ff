package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

/**
 * The interface of the graphic objects of a map: their look is held by an
 * {@link IlvMapStyle} that can be shared, they can be copied into another
 * coordinate system and they can give back the geometry they display.
 */
public interface IlvMapGraphic {

    /**
     * Returns the style of this graphic.
     */
    IlvMapStyle getStyle();

    /**
     * Sets the style of this graphic.
     * @param style The new style.
     */
    void setStyle(IlvMapStyle style);

    /**
     * Returns a copy of this graphic with its coordinates transformed.
     * @param transformation The transformation to apply to the coordinates.
     * @return The transformed copy.
     * @exception IlvCoordinateTransformationException If a coordinate cannot be
     * transformed.
     */
    IlvGraphic copy(IlvCoordinateTransformation transformation)
        throws IlvCoordinateTransformationException;

    /**
     * Returns the geometry displayed by this graphic.
     */
    IlvMapGeometry makeGeometry();
}
