/*
 * Implements an oblique Mercator projection whose central line is given either by a center point
 * and an azimuth or by two points. `usingAzimuthalDefinition` selects which parameter set is
 * active. `computeParameters` validates that set and derives the constants shared by `eForward`
 * and `eInverse`: exponent, `scaleA`, `rescaleConstant`, the sine and cosine of the center and
 * rotation angles, and `centralOffset`. It also pushes a central meridian into the superclass.
 * Every constructor and every setter that changes an input reruns it, so the constants never go
 * stale. The spherical methods reuse the ellipsoidal ones, which switch on the `ellipsoidal` flag.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

public class IlvObliqueMercatorProjection extends IlvProjection {

    public IlvObliqueMercatorProjection(IlvCoordinate p1, IlvCoordinate p2)
	throws IlvBadProjectionParameter
    {
	super(true, true, 1);
	// `computeParameters` throws for rejected point pairs, such as equal latitudes or a first
	// latitude of 0.
	setProjectionCylinders(p1,p2);
    }

    public IlvObliqueMercatorProjection(IlvCoordinate p, double azimuth)
	throws IlvBadProjectionParameter
    {
	super(true, true, 1);
	// The center's latitude becomes the superclass central parallel, while the central meridian is
	// recomputed from the azimuth.
	setProjectionCenter(p,azimuth);
    }

    public IlvObliqueMercatorProjection()
    {
	super(true, true, 1);
	// A 45-degree azimuth at latitude 0 passes every check in `computeParameters`, so the wrapped
	// exception is not expected for these defaults.
	this.azimuth = IlvAngularUnit.DEGREE.toKernel(45.);
	this.azimuthalMeridian = 0.0;
	super.setCentralParallel(0.0);
	usingAzimuthalDefinition = true;

	try {
	    computeParameters();
	} catch (IlvBadProjectionParameter ex) {
	    throw new RuntimeException("Internal error...");
	}



    }



    public IlvObliqueMercatorProjection(IlvInputStream is)
    	throws IlvReadFileException
    {
    	super(is);
    	// The read order mirrors `write` exactly, including the flag that decides which of the two
    	// parameter sets follows.
    	usingAzimuthalDefinition = is.readBoolean("usesAzimuthalDefinition");
    	if (usingAzimuthalDefinition){
    	    azimuth = is.readDouble("alpha");
    	    azimuthalMeridian= is.readDouble("lamc");
    	}else {
    	    longitude1  = is.readDouble("lam1");
    	    latitude1  = is.readDouble("phi1");
    	    longitude2  = is.readDouble("lam2");
    	    latitude2  = is.readDouble("phi2");
    	}
    	coordinateRotation = is.readBoolean("coordinateRotation");
    	zeroOffset = is.readBoolean("uoff");
    	rotationConvention = is.readBoolean("rotconv");
    	scaleFactor = is.readDouble("scaleFactor");
    	try {
    	    computeParameters();
    	} catch (IlvBadProjectionParameter ex) {
    	    // Parameters that are stored but invalid surface as a read failure instead of a
    	    // half-built projection.
    	    throw new IlvReadFileException("Wrong projection parameter");
    	}

    }


    public
    void write(IlvOutputStream os) throws IOException
    {
    	super.write(os);
    	os.write("usesAzimuthalDefinition", usingAzimuthalDefinition);
    	if(usingAzimuthalDefinition){
    	    os.write("alpha",azimuth);
    	    os.write("lamc",azimuthalMeridian);
    	}else{
    	    os.write("lam1",longitude1);
    	    os.write("phi1",latitude1);
    	    os.write("lam2",longitude2);
    	    os.write("phi2",latitude2);
    	}
    	os.write("coordinateRotation", coordinateRotation);
    	os.write("uoff", zeroOffset);
    	os.write("rotconv",rotationConvention);
    	os.write("scaleFactor",scaleFactor);

    }

    IlvObliqueMercatorProjection(Properties prop)
	throws IlvBadProjectionParameter
    {
	super(true, true, 1,prop);
	// Only the presence of `+no_rot` matters; its value is ignored.
	String nr = prop.getProperty("+no_rot");
	if( nr!= null )
	    setCoordinateRotation(false);
	else setCoordinateRotation(true);

	String k0 = prop.getProperty("+k0");
	if(k0 != null)
	    setScaleFactor(IlvStringProjectionFactory.parseDouble(k0));

	String alpha = prop.getProperty("+alpha");
	// `+alpha` is in degrees and `+lonc` is in DMS form. Without `+alpha`, the two-point
	// definition is used, and a missing `+lat_1` defaults to 0, which `computeParameters` rejects.
	if(alpha != null){
	    this.azimuth = IlvAngularUnit.DEGREE.toKernel(IlvStringProjectionFactory.parseDouble(alpha));
	    String lonc = prop.getProperty("+lonc");
	    if (lonc != null )
		this.azimuthalMeridian =
		    IlvProjectionUtil.DMSToRadian(lonc);
	    else this.azimuthalMeridian = 0.0;
	    usingAzimuthalDefinition = true;
	    
	}else{
	    String lon1 = prop.getProperty("+lon_1");
	    if(lon1 != null)
		longitude1 = IlvProjectionUtil.DMSToRadian(lon1);
	    else longitude1 = 0.0;
	    String lat1 = prop.getProperty("+lat_1");
	    if(lat1 != null)
		latitude1 = IlvProjectionUtil.DMSToRadian(lat1);
	    else latitude1 = 0.0;
	    String lon2 = prop.getProperty("+lon_2");
	    if(lon2 != null)
		longitude2 = IlvProjectionUtil.DMSToRadian(lon2);
	    else longitude2 = 0.0;
	    String lat2 = prop.getProperty("+lat_2");
	    if(lat2 != null)
		latitude2 = IlvProjectionUtil.DMSToRadian(lat2);
	    else latitude2 = 0.0;
	}


	computeParameters();
    }

    public
    IlvObliqueMercatorProjection(IlvObliqueMercatorProjection src){
	super(src);
	usingAzimuthalDefinition = src.usingAzimuthalDefinition;
	scaleFactor = src.scaleFactor;
	// Only the active parameter set is copied. The other set is either recomputed by
	// `computeParameters` (the azimuth in two-point mode) or unused.
	if(usingAzimuthalDefinition){
	    azimuth = src.azimuth;
	    azimuthalMeridian = src.azimuthalMeridian;
	}else{
	    longitude1 = src.longitude1;
	    latitude1 = src.latitude1;
	    longitude2 = src.longitude2;
	    latitude2 = src.latitude2;
	}
	coordinateRotation = src.coordinateRotation;
	zeroOffset = src.zeroOffset;
	rotationConvention = src.rotationConvention;
	try {
	    computeParameters();
	} catch (IlvBadProjectionParameter ex) {
	    // `copy` declares no checked exception, so a failure is rethrown as an unchecked one.
	    throw new IllegalArgumentException("Bad source projection");

	}

    }
    public IlvProjection copy(){
	return new IlvObliqueMercatorProjection(this);
    }


    public
    void setProjectionCylinders(IlvCoordinate p1, IlvCoordinate p2)
    throws IlvBadProjectionParameter
    {
	longitude1 = p1.x;
	latitude1 = p1.y;
	longitude2 = p2.x;
	latitude2 = p2.y;
	usingAzimuthalDefinition = false;
	computeParameters();
    }


    public
    void setProjectionCenter(IlvCoordinate center, double azimuth)
    throws IlvBadProjectionParameter
    {
	this.azimuth = azimuth;
	this.azimuthalMeridian = center.x;
	super.setCentralParallel(center.y);
	usingAzimuthalDefinition = true;
	computeParameters();
    }

    public
    boolean isCoordinateRotation()
    {
	return coordinateRotation;
    }


    public
    void setCoordinateRotation(boolean dom)
    {
	// There is no recompute here: the rotation sine and cosine do not depend on this flag, which
	// `eForward` and `eInverse` read directly.
	coordinateRotation = dom;
    }
    public
    void setScaleFactor(double k0)
    {
	this.scaleFactor = k0;
	try {
	    computeParameters();
	} catch (IlvBadProjectionParameter ex) {
	    // The other parameters are not set yet; they are computed once they are.
	}
    }
    public
    double getScaleFactor()
    {
	return this.scaleFactor;
    }
    protected   
    void eForward(IlvCoordinate in) throws IlvToleranceConditionException
    {
	double out_x = 0.;
	double out_y = 0.;
	double phi = in.y;
	double lam = in.x;
	double vphi;
	double ul;
	double sc,sp;
	double u,v;
	double E = getEllipsoid().getEccentricity();
	ul = Math.sin(exponent * lam);
	// At a pole the conformal function degenerates, so the limit values are used directly: `sp`
	// takes ±`sinCenter` and u grows linearly with latitude.
	if (Math.abs(Math.abs(phi) - Math.PI / 2) <= EPS10) {
	    sp = phi < 0. ? -sinCenter : sinCenter;
	    u = scaleA * phi / exponent;
	}else{
	    double W;
	    double L =  rescaleConstant;
	    // The ratio L = `rescaleConstant` / t^exponent feeds the hyperbolic pair S = (L - 1/L)/2
	    // and (L + 1/L)/2, which together give the sine `sp` of the point's latitude measured from
	    // the central line.
	    vphi = ellipsoidal ? Math.pow(ellipsoidalConformal(phi, Math.sin(phi), E), exponent) : findLinearUnit(phi);
	    L /= vphi;
	    W = L;
	    double S = .5 * (W - 1./W);
	    sp = (S * sinCenter - ul * cosCenter) *2. / (W + 1./W);
	    // When cos(exponent*lam) is near zero the atan argument would blow up, so a linear form is
	    // used. Because atan only covers (-pi/2, pi/2), a negative cosine shifts u by
	    // pi*scaleA/exponent into the correct half.
	    if (Math.abs(sc = Math.cos(exponent * lam)) >= EPS7) {
		u = scaleA * Math.atan((S * cosCenter + ul * sinCenter) / sc) /
		    exponent;
		if (sc < 0.) u += Math.PI * scaleA / exponent;
	    }
	    else u = scaleA * exponent * lam;
	}
	// `sp` = ±1 makes the log argument 0 or infinite.
	if (Math.abs(Math.abs(sp) - 1.) <= EPS10)
	    throw new IlvToleranceConditionException();                      
	v = .5 * scaleA * Math.log((1. - sp) / (1. + sp)) / exponent;
	// `centralOffset` is 0 unless `zeroOffset` is false; otherwise u is measured from the
	// projection center instead of from the central line's origin.
	u -= centralOffset;
	if (!coordinateRotation) {
	    out_x = u;
	    out_y = v;
	}else {
	    // Rotates (u, v) by the angle chosen in `computeParameters`, which is `azimuth` or
	    // `centerLatitude` depending on `rotationConvention`.
	    out_x = v * cosRotation + u * sinRotation;
	    out_y = u * cosRotation - v * sinRotation;
	}
	in.x = out_x; 
	in.y = out_y;
    }
      
    protected
    void eInverse(IlvCoordinate in) throws IlvToleranceConditionException
    {
	double E = getEllipsoid().getEccentricity();
	double out_lat = 0.;
	double x = in.x;
	double y = in.y;
	double v,u;
	double s, ds, W, S,ts,H,lonz;
	if (!coordinateRotation) {
	    v = y;
	    u = x;
	}else {
	    // Applies the transpose of the forward rotation, which undoes it exactly.
	    v = x * cosRotation - y * sinRotation;
	    u = y * cosRotation + x * sinRotation;
	}
	u += centralOffset;
	W = Math.exp(-exponent * v / scaleA);
	H = 0.5*(W -1/W);

	ts = Math.sin(exponent * u / scaleA);
	S = 2. * (ts * cosCenter + H * sinCenter) / (W + 1/W);

	// S near ±1 means a pole, where longitude is undefined and 0 is returned.
	if (Math.abs(Math.abs(S) - 1.) < EPS10) {
	    lonz = 0.0;
	    out_lat = S < 0 ? - Math.PI / 2 : Math.PI / 2;
	}else{
	    // In the spherical branch, pi/2 - 2*atan(s) inverts `findLinearUnit`. The ellipsoidal
	    // branch raises s to 1/exponent to undo the forward power before calling
	    // `IlvProjectionUtil.inversePhi2`.
	    s = rescaleConstant / Math.sqrt((1 + S) / (1 - S));
	    if (ellipsoidal)
		out_lat = IlvProjectionUtil.inversePhi2(Math.pow(s,1/exponent),E);
	    else out_lat = Math.PI / 2 - 2.0 * Math.atan(s);
	    
	    ds = H * cosCenter - ts * sinCenter;

	    double dst = Math.cos(exponent * u / scaleA);
	    double lam = Math.atan2(ds, dst) / exponent;
	    lonz = -lam;	    
	}
		
	in.y = out_lat;
	in.x = lonz;
    }

    protected
    void sForward(IlvCoordinate in) throws IlvToleranceConditionException
    {
	// `eForward` chooses between `ellipsoidalConformal` and `findLinearUnit` through
	// `ellipsoidal`, so the same code serves the sphere.
	eForward(in);
    }

    protected
    void sInverse(IlvCoordinate in) throws IlvToleranceConditionException
    {
	eInverse(in);
    }

    
     public 
    void setEllipsoid(IlvEllipsoid elp)
    {
	// The exponent, `scaleA` and `rescaleConstant` all depend on the ellipsoid, so they must be
	// rederived.
	super.setEllipsoid(elp);
	try {
	    computeParameters();
	} catch (IlvBadProjectionParameter ex) {
	    throw new IllegalArgumentException("Cannot set ellipsoid");
	}




    }
    

    private
    void computeParameters() throws IlvBadProjectionParameter
    {

	double al;
	double d;
	double f;
	double lamc;
	double la0;
	double phi0 = super.getCentralParallel();
	
	if(usingAzimuthalDefinition){
	    // Rejects an azimuth of 0 or ±90 degrees and a central parallel at a pole, each within
	    // 1e-7.
	    if (Math.abs(this.azimuth) <= EPS7 ||
		(Math.abs(Math.abs(getCentralParallel())
			  - Math.PI / 2) <= EPS7) ||
		(Math.abs(Math.abs(this.azimuth) - Math.PI / 2) <= EPS7))
		throw new IlvBadProjectionParameter(
						    "lat_0 = 0 or 90 or alpha = 90");
	}else{
	    double abs;


	    // `abs` is assigned inside the condition; short-circuit evaluation guarantees it is set
	    // before the third test reads it. This rejects equal latitudes, a first latitude of 0 or
	    // ±90, a second latitude of ±90, and a polar central parallel.
	    if ((Math.abs(latitude1 - latitude2) <= EPS7) ||
		(abs = Math.abs(latitude1)) <= EPS7 ||
		Math.abs(abs - Math.PI / 2) <= EPS7 ||
		(Math.abs(Math.abs(phi0) - Math.PI / 2) <= EPS7) ||
		( Math.abs(Math.abs(latitude2) - Math.PI / 2) <= EPS7))
		throw new IlvBadProjectionParameter("lat_1=lat_2 or lat_1=0 "+
						    "or lat_2=90");
      
	}
	IlvEllipsoid ellpsd = getEllipsoid();
	double one_es = 1. - ellpsd.getES();
	ellipsoidal = !(ellpsd.isSphere());
	double  con = ellipsoidal ? Math.sqrt(one_es) : 1.;
	    double sinph0;
	    // Worked sphere example with a central parallel of 60 degrees: exponent = 1, scaleA = k0,
	    // lamc = 1/cos60 = 2, d = sqrt(3) = 1.732, f = 3.732, and `rescaleConstant` = 3.732 *
	    // tan(15 degrees) = 1.0.
	    if (Math.abs(phi0) > EPS10) {
		sinph0 = Math.sin(phi0);
		double cosph0 = Math.cos(phi0);
		if( ellipsoidal ) {
		    con = 1. - ellpsd.getES() * sinph0 * sinph0;
		    exponent = cosph0 * cosph0;
		    exponent = Math.
			sqrt(1. + ellpsd.getES() * exponent * exponent / one_es);
		
		    scaleA = exponent * scaleFactor *
			Math.sqrt(one_es) / con;
	    
		    lamc = exponent * Math.sqrt(one_es) /
			(cosph0 * Math.sqrt(con));
		}else{
		    exponent = 1.;
		    scaleA = scaleFactor;
		    lamc = 1. / cosph0;
		}
		double dd = lamc * lamc - 1.;
		// Rounding can make lamc slightly below 1, so d is clamped to 0 instead of taking the
		// square root of a negative number. The sign of d follows the hemisphere of the central
		// parallel.
		if (dd <= 0.)
		    d = 0.;
		else{
		    d = Math.sqrt(dd);
		    if (phi0 < 0)
			d = -d;
		}
		f = d + lamc;
		rescaleConstant = f;
		if( ellipsoidal ) {
		    rescaleConstant *= Math.pow(ellipsoidalConformal(phi0, sinph0, ellpsd.getEccentricity()), exponent);
		}
		else {
		    rescaleConstant *= findLinearUnit(phi0);
		}
	    }
	    else{
		// On the equator every constant is 1, except the exponent, which is 1/sqrt(1 - es) on an
		// ellipsoid.
		exponent = 1. / con;
		scaleA = scaleFactor;
		d = f = lamc = rescaleConstant = 1.;
	    }

	    if(usingAzimuthalDefinition){
		al = this.azimuth;
		// Derives the central line's center angle from the azimuth, then shifts the given meridian
		// by asin(((f - 1/f)/2) * tan(center angle))/exponent to obtain the central meridian.
		centerLatitude = Math.asin(Math.sin(al) / lamc);
		double al0 = centerLatitude;
		double taa = 0.5 * (f - 1./f);
		super.setCentralMeridian(azimuthalMeridian - Math.asin(taa * 
							    Math.tan(al0)) / exponent);
	    }else{
		double TS1;
		double T11S;

		if (ellipsoidal) {
		    TS1 = Math.pow(ellipsoidalConformal(latitude1, Math.sin(latitude1), ellpsd.getEccentricity()), exponent);
		    T11S = Math.pow(ellipsoidalConformal(latitude2, Math.sin(latitude2), ellpsd.getEccentricity()), exponent);
		} else {
		    TS1 = findLinearUnit(latitude1);
		    T11S = findLinearUnit(latitude2);       
		}
		// The two points' conformal values t1 and t2 give `HL` = rescaleConstant/t1, `LL` = (t2 -
		// t1)/(t2 + t1) and `TQ` = (E^2 - t1*t2)/(E^2 + t1*t2), where E is `rescaleConstant`.
		// These feed the central meridian and the center angle below.
		double HL = rescaleConstant / TS1;
		double LL = (T11S - TS1) / (T11S + TS1);
		double TQ = (T11S * TS1);  
		T11S = rescaleConstant * rescaleConstant;
		TQ = (T11S - TQ) / (T11S + TQ);
		double dl = longitude1 - longitude2;
		// Bring the second longitude to the same side as the first one
		if (dl < -Math.PI)
		    longitude2 -= 2 * Math.PI;
		else if (dl > Math.PI)
		    longitude2 += 2 * Math.PI;
		double lz = wrapAngle(0.5 *(longitude1 + longitude2) -
				      Math.atan(TQ * Math.tan(0.5 * exponent * (longitude1 - longitude2)) / LL)/ exponent);
		super.setCentralMeridian(lz);
		double drc = Math.atan(2.*Math.sin(exponent * wrapAngle(longitude1 - lz))/(HL-1/HL));
		centerLatitude = drc;
		// In two-point mode the azimuth is an output, so `getAzimuth` reports the derived value.
		azimuth = Math.asin(lamc * Math.sin(drc));
	    }
	    sinCenter = Math.sin(centerLatitude);
	    cosCenter = Math.cos(centerLatitude);
	    // `rotationConvention` false rotates by the azimuth; true rotates by the center angle.
	    la0 = rotationConvention ? centerLatitude : azimuth;
	    sinRotation = Math.sin(la0);
	    cosRotation = Math.cos(la0);


	    centralOffset = zeroOffset ? 0. : Math.abs(scaleA * Math.atan(Math.sqrt(lamc * lamc - 1)/
									  cosRotation) / exponent);

	    // A southern central parallel flips the offset's sign so the center still maps to u = 0.
	    if (super.getCentralParallel() < 0.)
		centralOffset = -centralOffset;






   

    }

    public String toString()
    {
	StringBuffer str = new StringBuffer();
	str.append("+proj=omerc");
	if (!isCoordinateRotation())
	    str.append(" +no_rot");
	// Only the active parameter set is printed, matching the keys the `Properties` constructor
	// reads.
	if (usingAzimuthalDefinition)
	    {
		str.append(" +alpha="+IlvAngularUnit.DEGREE.fromKernel(azimuth));
		str.append(" +lonc="+
			       IlvProjectionUtil.RadianToDMS(azimuthalMeridian,false));
	    }else {
		str.append(" +lat_1="+IlvProjectionUtil.RadianToDMS(latitude1,true)); 
		str.append(" +lon_1="+IlvProjectionUtil.RadianToDMS(longitude1,false)); 
		str.append(" +lat_2="+IlvProjectionUtil.RadianToDMS(latitude2,true)); 
		str.append(" +lon_2="+IlvProjectionUtil.RadianToDMS(longitude2,false)); 
	    }
        
	super.addDescription(str);
	return str.toString();
    }


    // Conformal latitude function on the ellipsoid
    private static
    final
    double ellipsoidalConformal(double phi, double sinPhi, double eccentricity)
    {
	// With eccentricity 0 this equals `findLinearUnit`, which is how the sphere and ellipsoid
	// paths agree.
	double esp = eccentricity * sinPhi;
	return Math.tan(.5 * (Math.PI / 2 - phi)) / Math.pow((1. - esp) / (1. + esp), .5 * eccentricity);
    }

    private static
    final
    double findLinearUnit(double phi)
    {
	// Example: phi = 60 degrees gives tan(15 degrees) = 0.2679.
	return Math.tan(.5 * (Math.PI / 2 - phi));
    }

    // Wraps an angle back into the [-pi, pi] range
    private static
    final
    double wrapAngle(double angle)
    {
	// The bound is slightly larger than Math.PI, so exactly ±pi is left unchanged. Example: 4 rad
	// becomes 4 - 2pi = -2.283.
	while (Math.abs(angle) > PI_APPROX) {
	    angle += (angle < 0. ? 2 * Math.PI
		      : -2 * Math.PI);
	}
	return angle;
    }

    /**
     * Read directly by the forward and inverse methods, so changing it needs no recompute.
     */
    private boolean coordinateRotation = true;
    private boolean usingAzimuthalDefinition;
    private double azimuth;
    private double azimuthalMeridian;
    private double longitude1 ;
    private double latitude1;
    private double longitude2;
    private double latitude2;
    /**
     * The fields from here through `centerLatitude` are outputs of `computeParameters` and are
     * never serialized.
     */
    private double exponent;
    private double rescaleConstant;
    private double scaleA;
    private double sinCenter;
    private double cosCenter;
    private double sinRotation;
    private double cosRotation;
    private double centralOffset;
    private double centerLatitude;
    private double scaleFactor = 1.;
    /**
     * True by default, so `centralOffset` is 0 unless stream input sets it otherwise.
     */
    private boolean zeroOffset = true;
    private boolean rotationConvention = false;

    private boolean ellipsoidal;


    private static
    final
    double EPS10 = 1.e-10;
    private static
    final
    double EPS7 = 1.e-07;

    private static
    final
    double PI_APPROX = 3.14159265359;

    public double getAzimuth() {
        return azimuth;
    }

    public double getAzimuthalMeridian() {
        return azimuthalMeridian;
    }

    public boolean isUsingAzimuthalDefinition() {
        return usingAzimuthalDefinition;
    }

}
