package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvFixedSizeGraphic;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * This class is a fixed graphic intended to wrap a map graphic to override the
 * copy methods.
 */

public class IlvMapFixedGraphic extends IlvFixedSizeGraphic implements
        IlvMapGraphic {
    /**
     * Constructor from a graphic, a position and a point
     */
    public IlvMapFixedGraphic(IlvGraphic object, int position, IlvPoint point) {
        super(object, position, point);
    }

    /**
     * Constructor from a fixed size graphic
     */
    public IlvMapFixedGraphic(IlvFixedSizeGraphic graphic) {
        super(graphic);
    }

    /**
     * Constructor from a input stream
     * 
     * @throws ilog.views.io.IlvReadFileException
     */
    public IlvMapFixedGraphic(IlvInputStream input)
            throws IlvReadFileException {
        super(input);
    }

    @Override
    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
    }

    @Override
    public IlvGraphic copy(IlvCoordinateTransformation transformation)
            throws IlvCoordinateTransformationException {
        // Only a wrapped map graphic is copied through the transformation, together with the
        // anchor point. Any other object keeps its coordinates.
        IlvGraphic graphic = getObject();
        if (graphic instanceof IlvMapGraphic) {
            IlvGraphic object = ((IlvMapGraphic) graphic).copy(transformation);
            IlvPoint point = IlvMapUtil.transform(getPoint(), transformation);
            return new IlvMapFixedGraphic(object, getPosition(), point);
        }
        // A copy of the wrapped object and the point are passed on, with no transformation
        // applied.
        return new IlvMapFixedGraphic(graphic.copy(), getPosition(), getPoint());
    }

    @Override
    public IlvGraphic copy() {
        return new IlvMapFixedGraphic(this);
    }

    @Override
    public IlvMapStyle getStyle() {
        IlvGraphic graphic = getObject();
        if (graphic instanceof IlvMapGraphic) {
            return ((IlvMapGraphic) graphic).getStyle();
        }
        // Null when the wrapped object is not a map graphic and so carries no map style.
        return null;
    }

    @Override
    public void setStyle(IlvMapStyle style) {
        IlvGraphic graphic = getObject();
        // For a non-map wrapped object the style is silently dropped.
        if (graphic instanceof IlvMapGraphic) {
            ((IlvMapGraphic) graphic).setStyle(style);
        }
    }

    /**
     * @see ilog.views.maps.graphic.IlvMapGraphic#makeGeometry()
     */
    @Override
    public IlvMapGeometry makeGeometry() {
        // a fixed size graphic provides no geometry
        return null;
    }
}
