package ilog.views.maps.projection;

import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

/**
 * The default datum converter factory: its converter shifts the
 * coordinates with the coordinate transformation between the two
 * geographic coordinate systems of the datums.
 * @see IlvCoordinateTransformation#CreateTransformation
 */
public class IlvDefaultDatumConverterFactory
    implements IlvHorizontalDatumConverterFactory, IlvHorizontalDatumConverterFactory.Converter
{
    /**
     * Returns the default converter.
     */
    public Converter getConverter(IlvHorizontalDatum from, IlvHorizontalDatum to) {
        // One stateless converter serves every pair of datums, since both datums are given again
        // to convert.
        return this;
    }

    /**
     * Converts a longitude and latitude, in radians, from one datum
     * to another, in place.
     */
    public void convert(IlvHorizontalDatum from, IlvHorizontalDatum to, IlvCoordinate p)
        throws IlvProjectionException {
        // A new transformation is made on each call. Both systems use Greenwich and radians, so p
        // keeps its units.
        IlvCoordinateTransformation ct =
            IlvCoordinateTransformation.CreateTransformation(geographic(from), geographic(to));
        try {
            // Source and target are the same object: p is converted in place.
            ct.transform(p, p);
        } catch (IlvCoordinateTransformationException e) {
            // Transformation errors become projection errors, keeping the message.
            throw new IlvToleranceConditionException(e.getMessage());
        }
    }

    private static IlvGeographicCoordinateSystem geographic(IlvHorizontalDatum datum) {
        // The system takes its name from the datum.
        return new IlvGeographicCoordinateSystem(datum.getName(), datum, IlvMeridian.GREENWICH,
                                                 IlvAngularUnit.RADIAN, null);
    }
}
