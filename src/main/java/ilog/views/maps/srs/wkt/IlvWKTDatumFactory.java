package ilog.views.maps.srs.wkt;

import ilog.views.maps.projection.IlvCollectionParseException;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvEllipsoidCollection;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.projection.IlvHorizontalDatumCollection;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class to get a datum defined in a wkt string.
 * The datum must be registered in the factory.
 * The WKT format used for a datum is as follows:
 * DATUM["Reference_Ellipsoid", ELLIPSOID]
 * or
 * DATUM["Reference_Ellipsoid", ELLIPSOID, toWGS84 parameters]
 */
public class IlvWKTDatumFactory {

    IlvHorizontalDatumCollection datums;

    /**
     * Creates a datum factory with the resource definition file 
     * datums_wkt.xml of this package, merged with the kernel datums.
     */
    public IlvWKTDatumFactory() {
        IlvHorizontalDatumCollection resourceCollection = null;
        try {
            InputStream is = IlvWKTDatumFactory.class.getResourceAsStream("datums_wkt.xml");

            if (is != null) {
                resourceCollection = new IlvHorizontalDatumCollection(
                         is, IlvEllipsoidCollection.GetKernelCollection());
                // The stream is closed only when parsing succeeds; a parse failure leaves it open.
                is.close();
            }
        } catch (IOException e) {
            // Both failures become unchecked exceptions, so constructing the factory never throws
            // a checked exception.
            throw new RuntimeException("Cannot read the WKT datum definition resource");
        } catch (IlvCollectionParseException e) {
            throw new RuntimeException("Cannot get the WKT datum definition resource");
        }

        // Without the resource only the kernel datums are known; passing the kernel collection
        // first to Merge lets the resource add to it.
        if (resourceCollection != null) {
            datums = IlvHorizontalDatumCollection.Merge(
                    IlvHorizontalDatumCollection.GetKernelCollection(),
                    resourceCollection);
        }
        else {
            datums = IlvHorizontalDatumCollection.GetKernelCollection();
        }
    }

    /**
     * Creates a datum factory with a collection of existing datums.
     * @param datums The collection of datums to use
     */
    public IlvWKTDatumFactory(IlvHorizontalDatumCollection datums) {
        this.datums = datums;
    }

    /**
     * Returns the datum with the specified name.
     * @param name The datum name
     * @param ellipsoid The datum ellipsoid. It replaces the ellipsoid
     * of the registered datum.
     * @return The datum, or null if no datum has been found
     */
    public IlvHorizontalDatum fromName(String name, IlvEllipsoid ellipsoid) {
        // Empty and null names never reach the collection lookup.
        if (name == null || name.length() == 0)
            return null;
        IlvHorizontalDatum datum = datums.getDatum(name);
        if (datum instanceof IlvHorizontalShiftDatum) {
            IlvHorizontalShiftDatum shiftDatum = (IlvHorizontalShiftDatum) datum;
            // A new datum is built so the registered one is never modified; the given ellipsoid,
            // even null, replaces the registered ellipsoid.
            datum = new IlvHorizontalShiftDatum(datum.getName(),
                                                shiftDatum.getRegionOfUse(),
                                                ellipsoid, // replaces the ellipsoid of the registered datum
                                                shiftDatum.getDX(),
                                                shiftDatum.getDY(),
                                                shiftDatum.getDZ());
        } else
            datum = null;
        return datum;
    }
    
    /**
     * Returns the wkt representation of the specified datum.
     * @param datum The datum to represent in wkt
     * @return The wkt representation
     */
    public String toWKT(IlvHorizontalDatum datum) {
        if (datum == null) {
            // A null datum is written with a zero semi-major axis, so reading it back yields no
            // ellipsoid and a null datum.
            return "DATUM [\"\", SPHEROID[\"None\", 0.000000, 0.000000]]";
        }

        String toWGS84 = null;
        if (datum instanceof IlvHorizontalShiftDatum) {
            IlvHorizontalShiftDatum shiftDatum = (IlvHorizontalShiftDatum) datum;
            StringBuffer sb = new StringBuffer("TOWGS84[");
            sb.append(shiftDatum.getDX());
            sb.append(", ");
            sb.append(shiftDatum.getDY());
            sb.append(", ");
            sb.append(shiftDatum.getDZ());
            // Only the three translations are kept; rotations and scale are always written as
            // zero, matching fromWKT, which reads only the first three of the seven values.
            sb.append(", 0, 0, 0, 0]");
            toWGS84 = sb.toString();
        }
        StringBuffer buf = new StringBuffer("DATUM[\"");
        if (datum.getName() != null) buf.append(datum.getName());
        buf.append("\", ");
        buf.append(toWKT(datum.getEllipsoid()));
        if (toWGS84 != null) {
            buf.append(", ");
            buf.append(toWGS84);
        }
        buf.append("]");
        return buf.toString();
    }

    /**
     * Returns the wkt representation of an ellipsoid.
     * @param ellip The ellipsoid to represent in wkt
     * @return The wkt representation of the ellipsoid
     */
    public String toWKT(IlvEllipsoid ellip) {
        if (ellip == null) {
            return "SPHEROID[\"None\", 0.000000, 0.000000]";
        }
        StringBuffer buf = new StringBuffer();
        buf.append("SPHEROID[\"");
        if (ellip.getName() != null) buf.append(ellip.getName());
        buf.append("\", ");
        buf.append(ellip.getA());
        double rf = ellip.getA()/(ellip.getA() - ellip.getB());
        // Round to 1/1000000000
        rf = Math.round(rf*1000000000)/1000000000.;
        // An inverse flattening above 10000 is written as 0, which the WKT reader turns back into
        // an ellipsoid with no flattening; a sphere (a == b) gives an infinite rf and also ends up
        // here.
        if (rf > 10000) rf = 0;
        buf.append(", ");
        buf.append(rf);
        buf.append("]");
        return buf.toString();
    }
}
