package ilog.views.maps.projection;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

/**
 * Earth model given by a major radius a and a squared eccentricity es. Every constructor ends with
 * initialize(), which validates a and es. It then derives b, e, 1/(1 - es) and the series
 * coefficients from them.
 */
public class IlvEllipsoid implements Serializable, IlvPersistentObject {
    private final static double oneSixth= 0.16666666666666666;
    private final static double sameAreaCoeff1 = 0.04722222222222222;
    private final static double sameAreaCoeff2 = 0.022156084656084655;
    private final static double sameVolumeCoeff1 = 0.06944444444444445;
    private final static double sameVolumeCoeff2 = 0.04243827160493827;
    private static IlvEllipsoidCollection kernelCollection
	= IlvEllipsoidCollection.GetKernelCollection();

    /**
     * An ellipsoid representing a spherical earth with a radius of 6370997m.
     */
    public static final IlvEllipsoid SPHERE
	= new IlvEllipsoid(6370997.000,
			   0.0,
			   "sphere",
			   "Sphere of 6370997 m");

    /**
     * The ellipsoid used by the Soviet Geodetic System 85.
     */
    public static final IlvEllipsoid SGS85
	= new IlvEllipsoid(6378136.0,
			   ESFromFlattening(1/298.257),
			   "SGS85",
			   "Soviet Geodetic System 85");

    /**
     * The ellipsoid used by the Commission des Poids et Mesures 1799.
     */
    public static final IlvEllipsoid CPM
	= new IlvEllipsoid(6375738.7,
			   ESFromFlattening(1/334.29),
			   "CPM",
			   "Comm. des Poids et Mesures 1799");

    /**
     * The ellipsoid used by the World Geodetic System 60.
     */
    public static final IlvEllipsoid WGS60
	= new IlvEllipsoid(6378165.0,
			   ESFromFlattening(1/298.3),
			   "WGS60",
			   "WGS 60");
    /**
     * The ellipsoid used by the World Geodetic System 66.
     */
    public static final IlvEllipsoid WGS66
	= new IlvEllipsoid(6378145.0,
			   ESFromFlattening(1/298.25),
			   "WGS66",
			   "WGS 66");
    /**
     * The ellipsoid used by the World Geodetic System 72.
     */
    public static final IlvEllipsoid WGS72
	= new IlvEllipsoid(6378135.0,
			   ESFromFlattening(1/298.26),
			   "WGS72",
			   "WGS 72");
    /**
     * The ellipsoid used by the World Geodetic System 84.
     */
    public static final IlvEllipsoid WGS84
	= new IlvEllipsoid(6378137.0,
			   ESFromFlattening(1/298.257223563),
			   "WGS84",
			   "WGS 84");
    private double majorAxis;
    private double minorAxis;
    private double eccentricity;
    private double eccentricitySquared;
    private double invOneMinusEccSq = 0;
    private String ellipsoidName = null;
    private String description =null;
    private double[] meridianCoeffs;
    private double[] authalicCoeffs;

    /**
     * Creates a spherical ellipsoid with a given radius. The eccentricity
     * is zero.
     * @param a Radius of the ellipsoid.
     */
    public IlvEllipsoid(double a){
	this.majorAxis = a;
	this.eccentricitySquared =0;
	initialize();
    }

    /**
     * Creates an ellipsoid with a given major radius and
     * a given squared eccentricity.
     * @param a Major radius of the ellipsoid.
     * @param SE Squared eccentricity.
     */
     public IlvEllipsoid(double a, double SE)
     {
	majorAxis = a;
	eccentricitySquared = SE;
	initialize();
     }

    /**
     * Creates an ellipsoid with a given major radius,
     * a given squared eccentricity, a name and a description.
     * @param a Major radius.
     * @param SE Squared eccentricity.
     * @param name The ellipsoid name.
     * @param description Its description.
     */
    public IlvEllipsoid(double a, double SE, String name, String description){
	majorAxis = a;
	eccentricitySquared = SE;
        ellipsoidName = name;
        this.description = description;
        initialize();
    }

    /**
     * Creates an ellipsoid using data in an input stream.
     * Used when reading an ellipsoid in a file.
     * @param is The input stream.
     * @exception IlvReadFileException When there is an error reading from
     *     the input stream.
     */
    public IlvEllipsoid(IlvInputStream is) throws IlvReadFileException{
        ellipsoidName = null;
        description = null;
	majorAxis = is.readDouble("a");
	eccentricitySquared = is.readDouble("es");
        // Only name and comment may be absent; write() omits them when they are null.
        try {
             ellipsoidName = is.readString("name");
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            description = is.readString("comment");
        } catch (IlvFieldNotFoundException e) {
        }
        initialize();
    }

    /**
     * Builds an ellipsoid from "+..." parameters. +R makes a sphere and skips every other key,
     * including the +R_* reductions. Otherwise +ellps names a known ellipsoid; failing that, +a is
     * combined with the first of +es, +e, +rf, +f, +b present. Returns null when no shape key is
     * given and a is absent or 0.
     */
    static IlvEllipsoid createFromProperties(Properties props)
	throws IlvBadProjectionParameter
    {
	{
	    String s = props.getProperty("+R");
	    if (s != null) {
		double rad = IlvStringProjectionFactory.parseDouble(s);
		return new IlvEllipsoid(rad, 0.0);
	    }
	}
	IlvEllipsoid elps = null;
	{
	    String s = props.getProperty("+ellps");
	    if (s != null) {
		elps = kernelCollection.getEllipsoid(s);
		if (elps == null)
		    throw new IlvBadProjectionParameter(
			"unknown elliptical parameter name");
	    } else {
		String tmp;
		// a stays 0 when +a is absent. Combined with a shape key, initialize() then throws
		// IllegalArgumentException.
		double a = 0.0;
		tmp = props.getProperty("+a");
		if (tmp != null)
		    a = IlvStringProjectionFactory.parseDouble(tmp);
		tmp = props.getProperty("+es");
		if (tmp != null)
		    elps = new IlvEllipsoid(a,
					    IlvStringProjectionFactory.
					    parseDouble(tmp));
		if (elps == null) {
		    tmp = props.getProperty("+e");
		    if (tmp != null) {
			double e = IlvStringProjectionFactory.parseDouble(tmp);
			// +e is the eccentricity itself, so it is squared here.
			elps = new IlvEllipsoid(a, e*e);
		    }
		}
		if (elps == null) {
		    tmp = props.getProperty("+rf");
		    if (tmp != null) {
			double rf =
			    IlvStringProjectionFactory.parseDouble(tmp);
			// rf = 0 would mean an infinite flattening.
			if (rf == 0)
			    throw new IlvBadProjectionParameter(
				"reciprocal flattening (1/f) = 0");
			elps = new IlvEllipsoid(a,
						IlvEllipsoid.
                                                ESFromFlattening(1./rf));
		    }
		}
		if (elps == null) {
		    tmp = props.getProperty("+f");
		    if (tmp != null)
			elps = new IlvEllipsoid(a,
						IlvEllipsoid.
                                                ESFromFlattening(
                                                 IlvStringProjectionFactory.
                                                 parseDouble(tmp)));
		}
		if (elps == null) {
		    tmp = props.getProperty("+b");
		    if (tmp != null)
			elps = new IlvEllipsoid(a,
						IlvEllipsoid.
                                                ESFromPolarRadius(
                                                    a,
                                                    IlvStringProjectionFactory.
                                                    parseDouble(tmp)));
		}

		if (elps == null) {
		    if (a == 0.0)
			return null;
		    elps = new IlvEllipsoid(a);
		    // Part for a case of a spheric earth model.
		}
	    }
	}
	// Optional reduction of the ellipsoid to a sphere. Spheres built this way carry no name or
	// description.
	if (props.containsKey("+R_A"))
	    elps = elps.getSphereOfSameArea();
	else if (props.containsKey("+R_V"))
	    elps = elps.getSphereOfSameVolume();
	else if (props.containsKey("+R_a"))
	    elps = elps.getASphere();
	else if (props.containsKey("+R_g"))
	    elps = elps.getGSphere();
	else if (props.containsKey("+R_h"))
	    elps = elps.getHSphere();
	else {
	    String s = props.getProperty("+R_lat_a");
	    if (s != null)
		elps = elps.getASphere(IlvProjectionUtil.DMSToRadian(s));
	    else
		s = props.getProperty("+R_lat_g");
	    if (s != null)
		elps = elps.getGSphere(IlvProjectionUtil.DMSToRadian(s));
	}
	return elps;
    }

    /**
     * Gets the major radius of the ellipsoid.
     */
    public final double getA(){
	return majorAxis;
    }

    /**
     * Gets the minor radius of the ellipsoid.
     */
    public final double getB(){
	return minorAxis;
    }

    /**
     * Gets the squared eccentricity of the ellipsoid.
     */
    public final double getES(){
	return eccentricitySquared;
    }

    final double getEccentricity(){
	return eccentricity;
    }

    final double getInvOneMinusEccSq(){
	return invOneMinusEccSq;
    }

    /**
     * True if this is a spherical ellipsoid.
     */
    public boolean isSphere() {
	return eccentricitySquared == 0.0;
    }

    /**
     * The checks run before any derived value is computed. es = 0 gives b = a and e = 0, so every
     * series coefficient collapses to the spherical case.
     */
    private void initialize(){
	if (eccentricitySquared > 1.0)
	    throw new IllegalArgumentException("eccentricity > 1");
	if (eccentricitySquared < 0.0)
	    throw new IllegalArgumentException("squared eccentricity < 0");
	if (majorAxis <= 0.0)
	    throw new IllegalArgumentException("major axis or radius <= 0");
	if (eccentricitySquared == 0.0) {
	    minorAxis = majorAxis;
	    eccentricity = 0.0;
	}
	else{
	    minorAxis = majorAxis*Math.sqrt(1-eccentricitySquared);
	    eccentricity = Math.sqrt(eccentricitySquared);
	}
	invOneMinusEccSq = 1/(1-eccentricitySquared);
	computeMeridianCoeffs();
	computeAuthalicCoeffs();
    }

    /**
     * Gets a sphere whose area is equal to the area of this spheroid.
     * @return A sphere (IlvEllipsoid with zero flattening).
     */
    public IlvEllipsoid getSphereOfSameArea() {
	if (isSphere())
	    return new IlvEllipsoid(majorAxis);
	double ES = eccentricitySquared;
        // A sphere keeps radius a. Otherwise a is scaled by a polynomial in es, so the factor is
        // just under 1 for small es.
        double factor =
            (1.0 -
             ES * (oneSixth + ES * (sameAreaCoeff1 + ES * sameAreaCoeff2)));
	return new IlvEllipsoid(majorAxis * factor);
    }

    /**
     * Gets a sphere whose volume is equal to the volume of this ellipsoid.
     * @return A sphere (IlvEllipsoid with zero flattening).
     */
    public IlvEllipsoid getSphereOfSameVolume() {
	if (isSphere())
	    return new IlvEllipsoid(majorAxis);
	double ES = eccentricitySquared;
	double factor =
            (1.0 -
             ES * (oneSixth + ES * (sameVolumeCoeff1 + ES * sameVolumeCoeff2))
	     );
	return new IlvEllipsoid(majorAxis * factor);
    }

    /**
     * Gets a sphere as close as possible to this ellipsoid.
     * @return A sphere (IlvEllipsoid with zero flattening).
     */
    public IlvEllipsoid getASphere() {
	if (isSphere())
	    return new IlvEllipsoid(majorAxis);
	// Arithmetic mean: a = 10, b = 8 gives radius 9. The geometric mean gives √80 ≈ 8.944 and the
	// harmonic mean 160/18 ≈ 8.889.
	return new IlvEllipsoid((majorAxis + minorAxis ) / 2.0);
    }

    public IlvEllipsoid getASphere(double latitude) {
	if (isSphere())
	    return new IlvEllipsoid(majorAxis);
	// At latitude 0, T = 1 and the factor is 1 - es/2.
	double S = Math.sin(latitude);
	double T = 1.0 - eccentricitySquared * S * S;
	double factor =
	    0.5 * (1.0 - eccentricitySquared + T) / (T * Math.sqrt(T));
	return new IlvEllipsoid(majorAxis * factor);
    }

    /**
     * Gets an approximately conformal sphere to this ellipsoid.
     * <p>
     * This is the geometric mean of the major and minor axes.
     * @return A sphere (IlvEllipsoid with zero flattening).
     */
    public IlvEllipsoid getGSphere() {
	if (isSphere())
	    return new IlvEllipsoid(majorAxis);
	return new IlvEllipsoid(Math.sqrt(majorAxis * minorAxis));
    }

    /**
     * Computes this sphere conformal at a given latitude as possible to this
     * ellipsoid.
     * @param latitude The latitude at which conformity will be the best.
     * @return A sphere (IlvEllipsoid with zero flattening).
     */
    public IlvEllipsoid getGSphere(double latitude){
	if(isSphere())
	    return new IlvEllipsoid(majorAxis);
	// At latitude 0 the factor is sqrt(1 - es). At the poles T = 1 - es, and the factor is
	// 1/sqrt(1 - es).
	double S = Math.sin(latitude);
	double T = 1.0 - eccentricitySquared * S * S;
	double factor = Math.sqrt(1.0 - eccentricitySquared) / T;
	return new IlvEllipsoid(majorAxis * factor);
    }

    /**
     * Gets a sphere whose radius is the harmonic mean of the major and
     * minor axes of this ellipsoid.
     * @return A sphere (IlvEllipsoid with zero flattening).
     */
    public IlvEllipsoid getHSphere() {
	if (isSphere())
	    return new IlvEllipsoid(majorAxis);
	return new IlvEllipsoid(2.0 * (majorAxis * minorAxis)
				/ (majorAxis + minorAxis));
    }

    /**
     * Coefficients of the meridian arc series in powers of es. With es = 0 they are {1, 0, 0, 0,
     * 0}, and meridianArc returns v.
     */
    private void computeMeridianCoeffs() {
	double d1 = 1.;
	double d2 = 0.25;
	double d3 = 0.046875;
	double d4 = 0.01953125;
	double d5 = 0.01068115234375;
	double d6 = 0.75;
	double d7 = 0.46875;
	double d8 = 0.013020833333333334;
	double d9 = 0.007120768229166667;
	double d10 = 0.3645833333333333;
	double d11 = 0.005696614583333333;
	double d12 = 0.3076171875;
	meridianCoeffs = new double[5];
	meridianCoeffs[0] =
            d1 -
            eccentricitySquared * (d2 + eccentricitySquared *
                (d3 + eccentricitySquared *
                 (d4 +
                  eccentricitySquared * d5)));
	meridianCoeffs[1] =
            eccentricitySquared * (d6 - eccentricitySquared * (d3 +
                                                               eccentricitySquared *
                                                               (d4 +
                                                                eccentricitySquared *
                                                                d5)));
	double d = eccentricitySquared * eccentricitySquared;
	meridianCoeffs[2] = d * (d7 - eccentricitySquared * (d8 +
                                                             d9 * eccentricitySquared));
	d *= eccentricitySquared;
	meridianCoeffs[3] = d * (d10 - d11 * eccentricitySquared);
	d *= eccentricitySquared;
	meridianCoeffs[4] = d * d12;
    }

    /**
     * Coefficients of the sin 2v, sin 4v and sin 6v terms of authalicSeries. All are 0 when es =
     * 0, so the series then returns v unchanged.
     */
    private  void computeAuthalicCoeffs()
    {
	double d1 = 0.3333333333333333;
	double d2 = 0.17222222222222222;
	double d3 = 0.10257936507936508;
	double d4 = 0.06388888888888888;
	double d5 = 0.0664021164021164;
	double d6 = 0.016415012942191543;
	authalicCoeffs = new double[3];
	// d is reused as es², then es³, so each coefficient collects its terms in rising powers.
	authalicCoeffs[0] = d1* eccentricitySquared;
	double d = eccentricitySquared * eccentricitySquared;
	authalicCoeffs[0] += (d * d2);
	authalicCoeffs[1] = d * d4 ;
	d *= eccentricitySquared;
	authalicCoeffs[0] += d * d3;
	authalicCoeffs[1] += d * d5;
	authalicCoeffs[2] = d * d6;
    }

    double authalicSeries(double v) {
	double sv = 2.0*v;
	return (v + authalicCoeffs[0] * Math.sin(sv) +
		     authalicCoeffs[1] * Math.sin(sv + sv) +
		     authalicCoeffs[2] * Math.sin(sv + sv + sv));
    }

    /**
     * so and co must be sin(v) and cos(v). The correction is sin v·cos v times a series in powers
     * of sin²v.
     */
    double meridianArc(double v, double so, double co) {
	double sv = co*so;
	double cs = so*so;
	return (meridianCoeffs[0]*v - sv*(meridianCoeffs[1] +
		   cs * (meridianCoeffs[2] + cs * (meridianCoeffs[3] +
		    cs * meridianCoeffs[4]))));
    }

    double inverseMeridianArc(double arc)
	throws IlvToleranceConditionException {
	int p;
	double ts;
	double s;
	double f = arc;

	// Newton's method starting from f = arc. Each step scales the residual by t·√t/(1 - es), the
	// reciprocal of the arc's slope. After 10 steps without reaching 1e-11 this throws.
	double ml = 1./(1.-eccentricitySquared);
	for (p = 10; p != 0 ; p--) {
	    double so = Math.sin(f);
	    double t = 1.- eccentricitySquared * so * so;
	    ts = meridianArc(f, so, Math.cos(f));
	    s = (ts-arc)* (t*Math.sqrt(t)) * ml;
	    f -= s;
	    if (Math.abs(s) < 1e-11)
		return f;
	}
	throw new IlvToleranceConditionException(
            "non-convergent inverse meridinal dist");
    }

    /**
     * Computes the squared eccentricity from a polar radius.
     * @param a Major radius.
     * @param b Polar radius.
     * @return The squared eccentricity.
     */
    public static double ESFromPolarRadius(double a, double b) {
        // a = 2, b = 1 gives 1 - 1/4 = 0.75.
        return 1. - (b*b)/(a*a);
    }

    /**
     * Computes the squared eccentricity from an ellipsoid flattening.
     * @param f Flattening of the ellipsoid.
     * @return The squared eccentricity.
     */
    public static double ESFromFlattening(double f) {
        // f = 1/298.257223563 gives es ≈ 0.00669438.
        return f * (2. - f);
    }

    /**
     * Gets the name of this ellipsoid (can be null).
     */
    public String getName() {
	return ellipsoidName;
    }

    /**
     * Gets the description of this ellipsoid (can be null).
     */
    public String getComment() {
	return description;
    }

    public void write(IlvOutputStream os)
        throws IOException {
        os.write("a", majorAxis);
        os.write("es", eccentricitySquared);
        if (ellipsoidName != null)
            os.write("name", ellipsoidName);
        if (description != null)
            os.write("comment", description);
    }

    /**
     * Only a and es are compared, exactly, and names and comments are ignored. other must not be
     * null.
     */
    public boolean equivalent(IlvEllipsoid other) {
        return other.getA() == getA() && other.getES() == getES();
    }

    public String toString() {
	// Name and comment are not part of this form.
	if (isSphere())
	    return new StringBuffer().
		append("+R=").
		append(majorAxis).
		toString();
	return new StringBuffer().
	    append("+a=").
	    append(majorAxis).
	    append(" +es=").
	    append(eccentricitySquared).
	    toString();
    }
}
