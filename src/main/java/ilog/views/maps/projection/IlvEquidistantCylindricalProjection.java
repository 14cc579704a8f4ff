package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * IlvEquidistantCylindricalProjection
 * <p>
 * This class defines a cylindrical projection.
 * <p>
 * A cylindrical projection maps geographic points to a cylinder tangent to the
 * globe.
 * <p>
 * The generic string representation of this projection is "<code>eqc</code>".
 * 
 * @see IlvProjection
 * @see IlvAllProjections
 */
public class IlvEquidistantCylindricalProjection extends IlvProjection {

	/**
	 * Constructs a default IlvEquidistantCylindricalProjection.
	 */
	public IlvEquidistantCylindricalProjection() {
		// Keeps the current latitudeOfTrueScale in line with scaleFactor. Every constructor and
		// setter must do this.
		super(false, true, 0);
		updateScale();
	}

	IlvEquidistantCylindricalProjection(Properties properties)
			throws IlvBadProjectionParameter {
		super(false, true, 0, properties);
		// +lat_ts is given in DMS form and converted to radians.
		String val = properties.getProperty("+lat_ts");
		if (val != null) {
			latitudeOfTrueScale = IlvProjectionUtil.DMSToRadian(val);
		}
		updateScale();
	}

	/**
	 * Constructs an IlvEquidistantCylindricalProjection that is a copy of the
	 * argument.
	 * 
	 * @param proj the equidistant cylindrical projection to copy
	 */
	public IlvEquidistantCylindricalProjection(
			IlvEquidistantCylindricalProjection proj) {
		super(proj);
		latitudeOfTrueScale = proj.latitudeOfTrueScale;
		updateScale();
	}

	/**
	 * Constructor for an IlvEquidistantCylindricalProjection created from an
	 * input stream of a map file.
	 * 
	 * @param desc An input stream corresponding to a map file.
	 * @exception IlvReadFileException If an error occurs reading from the input
	 *                stream.
	 */
	public IlvEquidistantCylindricalProjection(IlvInputStream desc)
			throws IlvReadFileException {
		super(desc);
		latitudeOfTrueScale = desc.readDouble("latitudeOfTrueScale");
		updateScale();
	}

	public IlvProjection copy() {
		return new IlvEquidistantCylindricalProjection(this);
	}

	protected void sForward(IlvCoordinate dst) {
		// Scales only x, by cos(lat_ts). For example lat_ts = 60° gives a factor of 0.5. At ±90°
		// the factor is about 0, and the inverse divides by it.
		dst.x *= scaleFactor;
	}

	protected void sInverse(IlvCoordinate dst) {
		dst.x /= scaleFactor;
	}

	private void updateScale() {
		scaleFactor = Math.cos(latitudeOfTrueScale);
	}

	/**
	 * Specifies the latitude within the projection.
	 * <p>
	 * The scale along the projection is correct at this latitude.
	 * 
	 * @param lats Angle in radians.
	 */
	public void setLatitudeOfTrueScale(double lats) {
		latitudeOfTrueScale = lats;
		updateScale();
	}

	/**
	 * Gets the latitude within the projection.
	 * <p>
	 * The scale along the projection is correct at this latitude.
	 * 
	 * @return Angle in radians.
	 */
	public final double getLatitudeOfTrueScale() {
		return latitudeOfTrueScale;
	}

	public void write(IlvOutputStream os) throws IOException {
		super.write(os);
		os.write("latitudeOfTrueScale", latitudeOfTrueScale);
	}

	public String toString() {
		StringBuffer proj = new StringBuffer();
		proj.append("+proj=eqc");
		// The default of 0 is left out, so the string matches the +proj parameters it was built
		// from.
		if (latitudeOfTrueScale != 0.)
			proj
					.append(" +lat_ts="
							+ IlvProjectionUtil.RadianToDMS(
									latitudeOfTrueScale, true));
		super.addDescription(proj);
		return proj.toString();
	}

	private double           scaleFactor;
	private double latitudeOfTrueScale = 0.;
}
