package ilog.views.maps.projection;

import ilog.views.maps.IlvCoordinate;

/**
 * Gives the converters that shift geodetic coordinates from one
 * horizontal datum to another.
 * @see IlvHorizontalDatum#SetConverterFactory
 */
public interface IlvHorizontalDatumConverterFactory
{
    /**
     * Converts geodetic coordinates between two datums.
     */
    public interface Converter
    {
        /**
         * Converts a longitude and latitude, in radians, from one datum
         * to another, in place.
         * @param from The datum of the coordinate.
         * @param to The datum to convert the coordinate to.
         * @param p The coordinate to convert.
         */
        void convert(IlvHorizontalDatum from, IlvHorizontalDatum to, IlvCoordinate p)
            throws IlvProjectionException;
    }

    /**
     * Returns the converter from a datum to another.
     */
    Converter getConverter(IlvHorizontalDatum from, IlvHorizontalDatum to);
}
