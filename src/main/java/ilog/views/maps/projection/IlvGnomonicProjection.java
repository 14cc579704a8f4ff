package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * The Gnomonic projection is a perspective projection on a plane that is 
 * tangent to the sphere.  It is never possible to project the entire sphere
 * using this projection. 
 */
public class IlvGnomonicProjection extends IlvProjection {

	private static int SOUTH_POLE = 0;
	private static int NORTH_POLE = 1;
	private static int OBLIQUE = 2;
	private static int EQUATORIAL = 3;

	private int mode;
	private double sinCenter;
	private double cosCenter;
	
	/**
	 * Default constructor.
	 */
	public IlvGnomonicProjection() {
		super(false, true, 0);
		updateMode();
	}
	
	/**
	 * Copy constructor.
	 * @param source the source.
	 */
	public IlvGnomonicProjection(IlvGnomonicProjection source) {
		super(source);
		mode = source.mode;
		sinCenter = source.sinCenter;
		cosCenter = source.cosCenter;
	}
	
	IlvGnomonicProjection(Properties props) throws  
		IlvBadProjectionParameter {
		super(false, true, 0, props);			
		updateMode();		
	}

	/**
	 * Duplicates this projection object.
	 */
	public IlvProjection copy() {
		return new IlvGnomonicProjection(this);
	}
	
	/**
	 * Creates a new projection object by reading its data from the specified
	 * input stream.                                          
	 * @param input The input stream from which the projection object is read.
     * @throws IlvReadFileException Thrown when something fails while reading
     * from the file. 
	 */
	public IlvGnomonicProjection(IlvInputStream input)
		throws  IlvReadFileException {
		super(input);
		updateMode();
	}

	/**
	 * Writes the projection object to the specified output stream.
	 * @param output The output stream to which the projection object is
	 * written.
     * @throws java.io.IOException Thrown when something fails while writing to
     * the file. 
     */
	public void write(IlvOutputStream output)
		throws IOException {
		super.write(output);
	}

	/**
	 * Sets the longitude and latitude of the center of the projection
	 * and updates the projection mode.
	 * @param lon the longitude.
	 * @param lat the latitude.
	 */
	public void setLLCenter(double lon, double lat) {
		super.setLLCenter(lon, lat);
		updateMode();		
	}
	 
	/**
	 * Projects a point given as longitude and latitude in radians (x, y) onto the tangent plane;
	 * cosz is the cosine of the angular distance from the center, and points 90 degrees or more
	 * away have no image.
	 */
	protected void sForward(IlvCoordinate xyPt) 
		throws IlvToleranceConditionException {
		double lambda = xyPt.x;
		double phi = xyPt.y;
		double sinPhi = Math.sin(phi);
		double cosPhi = Math.cos(phi);
		double coslam = Math.cos(lambda);
		double cosz = 1.0;
		
		switch (mode) {
		// Case values follow the SOUTH_POLE, NORTH_POLE, OBLIQUE and EQUATORIAL constants set by
		// updateMode.
		case 0:
			cosz = -sinPhi;
			break;
		case 1:
			cosz = sinPhi;
			break;
		case 2:
			cosz = sinCenter*sinPhi+cosCenter*cosPhi*coslam;
			break;
		case 3:
			cosz = cosPhi*coslam;
			break;
		default:
			break;
		}
		
		// A tiny positive bound rather than zero keeps 1/cosz finite; points on or beyond the
		// horizon raise the tolerance exception.
		if (cosz <= 1e-10)
			throw new IlvToleranceConditionException();
	
		double ht = 1./cosz;
		double d = ht*cosPhi*Math.sin(lambda);
		
		switch (mode) {
		// Falls through on purpose: the north pole case negates coslam and then shares the south
		// pole formula.
		case 1:
			coslam = -coslam;
		case 0:
			ht *= cosPhi*coslam;
			break;
		case 2:
			ht *= cosCenter*sinPhi-sinCenter*cosPhi*coslam;
			break;
		case 3:
			ht *= sinPhi;
			break;
		default:
			break;
		}

		xyPt.x = d;
		xyPt.y = ht;
	}

	/**
	 * Plane coordinates map back to longitude and latitude; c = atan(rh) is the angular distance
	 * from the center, so rh = 1 gives c = 45 degrees.
	 */
	protected void sInverse(IlvCoordinate xyPt) {
		double xx = xyPt.x;
		double yy = xyPt.y;
		double rh = Math.sqrt(xx*xx+yy*yy);
		double c = Math.atan(rh);
		double sinc = Math.sin(c);
		double cosc = Math.sqrt(1.0-sinc*sinc);
		double lat = 0.0;
		double lon = 0.0;

		// At the center rh is zero and the divisions by rh below would fail, so the center
		// latitude is returned directly.
		if (Math.abs(rh) <= 1e-10) {
			lat = getCentralParallel();
			lon = 0.0;
		}
		else {
			switch (mode) {
			case 0:
				lat = c-Math.PI/2;
				xyPt.y = -yy;
				break;
			case 1:
				lat = Math.PI/2-c;
				yy = -yy;
				break;
			case 2:
				double d0 = cosc*sinCenter+yy*sinc*cosCenter/rh;
				// Rounding can push d0 slightly outside [-1, 1], where asin returns NaN, so such
				// values are clamped to a pole.
				if (Math.abs(d0) >= 1.0)
					lat = d0 > 0.0 ? Math.PI/2 : -Math.PI/2;
				else
					lat = Math.asin(d0);
				yy = (cosc-sinCenter*Math.sin(lat))*rh;
				xx = xx*sinc*cosCenter;
				break;
			case 3:
				double d1 = yy*sinc/rh;
				if (Math.abs(d1) >= 1.0)
					lat = d1 > 0.0 ? Math.PI/2 : -Math.PI/2;
				else
					lat = Math.asin(d1);
				yy = cosc*rh;
				xx = xx*sinc;
				break;
			default:
				break;
			}
			lon = Math.atan2(xx,yy);
		}
		xyPt.x = lon;
		xyPt.y = lat; 
	}

	/**
	 * Must run after any change of the center, since sForward and sInverse branch on mode;
	 * sinCenter and cosCenter are only set, and only read, in the oblique case.
	 */
	private void updateMode() {
		double phi = getCentralParallel();
		// A 1e-10 radian tolerance treats nearly polar or nearly equatorial centers as exact,
		// choosing the simpler formulas.
		if (Math.abs(Math.abs(phi)-Math.PI/2) < 1e-10)
			mode = phi < 0. ? SOUTH_POLE : NORTH_POLE;
		else if (Math.abs(phi) < 1e-10)
			mode = EQUATORIAL;
		else {
			mode = OBLIQUE;
			sinCenter = Math.sin(phi);
			cosCenter = Math.cos(phi);
		}		
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("+proj=gnom  "); 
		super.addDescription(buffer);
		return buffer.toString();
	}
}
