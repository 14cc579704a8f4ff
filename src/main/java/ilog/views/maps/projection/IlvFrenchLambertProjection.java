package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;

/**
 * This {@link IlvProjection} handles French Lambert projections.
 * <p>
 * The French Lambert projections include the Lambert I, II, III and IV
 * zones and the Lambert II extended zone.
 * <p>
 * Another possible choice is the RGF93 / Lambert-93 system.
 * <p>
 * The Lambert I, II, III, IV and II extended zones use the Clarke 1880 IGN
 * ellipsoid (clrk80) and the Paris meridian as central meridian. The
 * Lambert 93 system uses the GRS80 ellipsoid.
 * 
 * @see IlvProjection
 * @see IlvLambertConformalConicProjection
 * @see IlvAllProjections
 */
public class IlvFrenchLambertProjection
        extends IlvLambertConformalConicProjection {

    /**
     * Constructs a French Lambert projection of the mode
     * {@link #Lambert_II_extended}.
     */
    public IlvFrenchLambertProjection() {
        // Lambert_II_extended is a valid mode, so this exception cannot occur.
        try {
            setMode(Lambert_II_extended);
        } catch (IlvBadProjectionParameter exc) {}
    }

    /**
     * Constructs a French Lambert zone projection.
     * 
     * @param mode one of the Lambert projection constants. For example
     *            {@link #Lambert_II_extended}.
     * @exception IlvBadProjectionParameter if one of the parameters is invalid
     * @see #getMode()
     * @see #setMode(int)
     */
    public IlvFrenchLambertProjection(int mode)
            throws IlvBadProjectionParameter {
        setMode(mode);
    }

    /**
     * Constructs a French Lambert projection from an input stream of a map
     * file.
     * 
     * @exception ilog.views.io.IlvReadFileException if an error occurs reading
     *                from the input stream
     */
    public IlvFrenchLambertProjection(IlvInputStream stream)
            throws IlvReadFileException {
        super(stream);
        int mode = stream.readInt("mode");
        try {
            setMode(mode);
        } catch (IlvBadProjectionParameter e) {
            throw new IlvReadFileException(
                                           "unexpected mode for " + "IlvFrenchLambertProjection");
        }
    }

    /**
     * Constructs an IlvFrenchLambertProjection that is a copy of the argument.
     */
    public IlvFrenchLambertProjection(IlvFrenchLambertProjection p) {
        super(p);
        try {
            // Reapplies every fixed parameter from the mode, not only the mode number.
            setMode(p.mode);
            setXYOffset(p.getXYOffset());
        } catch (IlvBadProjectionParameter e) {
            // should not happen.
        }
    }

    public IlvProjection copy() {
        return new IlvFrenchLambertProjection(this);
    }

    /**
     * Returns the mode of the projection.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets the Lambert zone for this projection. One of:
     * <ul>
     * <li>
     * {@link #Lambert_I}: mainland France division 1 parameters
     * <li>
     * {@link #Lambert_II}: mainland France division 2 parameters
     * <li>
     * {@link #Lambert_III}: mainland France division 3 parameters
     * <li>
     * {@link #Lambert_IV}: mainland France division 4 parameters
     * <li>
     * {@link #Lambert_II_extended}: extended Lambert II parameters
     * <li>
     * {@link #Lambert_93}: RGF93 parameters
     * </ul>
     * 
     * @exception IlvBadProjectionParameter if the mode is invalid
     * @see #getMode()
     */
    public void setMode(int mode) throws IlvBadProjectionParameter {
        double          lat0 = 0;
        double          lon0 = 0;
        IlvCoordinate xo   = new IlvCoordinate();
        IlvEllipsoid  e    = null;

        String          s1   = null, s2 = null;

        // Each zone fixes the center, false easting and northing, secant latitudes and ellipsoid.
        // The NTF zones use the Paris meridian, and Lambert 93 uses 3°E on GRS80.
        switch (mode) {
            case Lambert_II_extended:
            case Lambert_II:
                lat0 = 0.8168140899333463;
                lon0 = IlvFrenchLambertProjection.GetParisMeridian();

                xo.x = 600000.0; // 600 000
                // Lambert II and II extended share parameters except the false northing: 200000
                // against 2200000.
                if (mode == Lambert_II) {
                    xo.y = 200000.0;
                }
                else {
                    xo.y = 2200000.0;
                }

                s1 = "45D53'56.108";
                s2 = "47D41'45.652";

                e = IlvFrenchLambertProjection.GetNTFEllipsoid();
                break;
            case Lambert_I:

                lat0 = 0.8639379797371932;
                lon0 = IlvFrenchLambertProjection.GetParisMeridian();

                xo.x = 600000.0; // 600 000
                xo.y = 200000.0;
                s1 = "48D35'54.682";
                s2 = "50D23'45.282";

                e = IlvFrenchLambertProjection.GetNTFEllipsoid();
                break;

            case Lambert_III:

                lat0 = 0.7696902001294993;
                lon0 = IlvFrenchLambertProjection.GetParisMeridian();

                xo.x = 600000.0; // 600 000
                xo.y = 200000.0;
                s1 = "43D11'57.449";
                s2 = "44D59'45.938";

                e = IlvFrenchLambertProjection.GetNTFEllipsoid();
                break;

            case Lambert_IV:

                lat0 = 0.7359180791034091;
                lon0 = IlvFrenchLambertProjection.GetParisMeridian();

                xo.x = 234.358;
                xo.y = 185861.369;
                s1 = "41D33'37.396";
                s2 = "42D46'03.588";

                e = IlvFrenchLambertProjection.GetNTFEllipsoid();
                break;
            case Lambert_93:

                try {
                    lat0 = IlvProjectionUtil.DMSToRadian("46D30'");
                } catch (IlvProjectionException e1) {
                    // the literal is a valid DMS string
                }
                lon0 = IlvProjectionUtil.DegreeToRadian(3.0);

                xo.x = 700000.0;
                xo.y = 6600000.0;
                s1 = "44D";
                s2 = "49D";
                e = IlvFrenchLambertProjection.GetRGF93Ellipsoid();
                break;
            default:
                throw new IlvBadProjectionParameter("invalid mode.");
        }
        // Calls go to super because this class overrides the setters as no-ops to keep the zone
        // parameters fixed.
        this.mode = mode;
        super.setLLCenter(lon0, lat0);

        try {
            IlvCoordinate sec = new IlvCoordinate();
            sec.x = IlvProjectionUtil.DMSToRadian(s1);
            sec.y = IlvProjectionUtil.DMSToRadian(s2);
            super.setSecantLatitudes(sec);
        } catch (IlvProjectionException cannotHappen) {}

        super.setEllipsoid(e);
        // Not overridden here, so callers can still shift the offset after setMode.
        setXYOffset(xo);
    }

    /**
     * The scale factor, center and secant latitudes can only change through setMode. These
     * overrides silently ignore other changes.
     */
    public void setScaleFactor(double factor) {
        // the scale factor is fixed and cannot be changed.
    }

    public void setLLCenter(double lon0, double lat0) {
        // the center is fixed and cannot be changed.
    }

    public void setSecantLatitudes(IlvCoordinate latitudes) {
        // the secant latitudes are fixed and cannot be changed.
    }

    private static final double            parisMeridian = 0.04079234433197665;
    private static final IlvEllipsoid ntfEllipsoid  = new IlvEllipsoid(6378249.2, IlvEllipsoid
            .ESFromFlattening(0.0034075495234250643), "clrk80", "Clarke 1880 IGN");
    private static final IlvEllipsoid rgf93Ellipsoid = new IlvEllipsoid(6378137.0, IlvEllipsoid
            .ESFromFlattening(0.003352810681182319),  "GRS80", "GRS 1980(IUGG, 1980)");

    /** returns the longitude of the Paris meridian, in radians **/
    public static final double GetParisMeridian() {
        return parisMeridian;
    }

    /** returns the ellipsoid used for the NTF datum **/
    public static final IlvEllipsoid GetNTFEllipsoid() {
        return ntfEllipsoid;
    }

    public static final IlvEllipsoid GetRGF93Ellipsoid() {
        return rgf93Ellipsoid;
    }

    /**
     * The zone is a split zone. Return the latitude of the north/south limit
     * that separates the areas.
     */
    public final double getNorthLimit() {
        return GetNorthLimit(mode);
    }

    /**
     * Gives the latitude bounds, in radians, of each zone's area. Unknown modes give 0.
     */
    public final static double GetNorthLimit(int mode) {
        switch (mode) {
            case Lambert_I  :
                return 0.8874999246391164;
            case Lambert_II :
                return 0.8403760348352697;
            case Lambert_III :
                return 0.7932521450314227;
            case Lambert_IV :
                return 0.7508406442079605;
            case Lambert_II_extended :
                return 0.8874999246391164;
            case Lambert_93 :
                return IlvProjectionUtil.DegreeToRadian(51.0);
            default          :
                return 0;
        }
    }

    public final double getSouthLimit() {
        return GetSouthLimit(mode);
    }

    /**
     * The zone is a split zone. Return the latitude of the north/south limit
     * that separates the areas.
     */
    public final static double GetSouthLimit(int mode) {
        switch (mode) {
            case Lambert_I  :
                return 0.8403760348352697;
            case Lambert_II :
                return 0.7932521450314227;
            case Lambert_III :
                return 0.7461282552275759;
            case Lambert_IV :
                return 0.7209955139988574;
            case Lambert_II_extended :
                return 0.7209955139988574;
            case Lambert_93 :
                return IlvProjectionUtil.DegreeToRadian(41.0);
            default          :
                return 0;
        }
    }

    public void write(IlvOutputStream os) throws IOException {
        super.write(os);
        os.write("mode", mode);
    }

    private int              mode;

    /** mainland France division 1 parameters **/
    public static final int Lambert_I   = 1;

    /** mainland France division 2 parameters **/
    public static final int Lambert_II  = 2;
    /** mainland France division 3 parameters **/
    public static final int Lambert_III = 3;
    /** mainland France division 4 parameters **/
    public static final int Lambert_IV  = 4;

    /**
     * this mode extends the Lambert II projection
     **/
    public static final int Lambert_II_extended  = 5;
    /** Lambert 93 (GRS80) **/
    public static final int Lambert_93           = 6;

}
