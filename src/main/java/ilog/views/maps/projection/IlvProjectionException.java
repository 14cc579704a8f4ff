/*
 * Abstract base that places projection errors under the coordinate transformation exception type.
 */
package ilog.views.maps.projection;

import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

public abstract class IlvProjectionException extends IlvCoordinateTransformationException
{
    public IlvProjectionException() {
    }

    public IlvProjectionException(final String s) {
        super(s);
    }
}
