package ilog.views.maps.srs.coordsys;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.projection.IlvProjection;

import java.io.IOException;

/**
 * This class represents a projected coordinate system, which is a 2D coordinate system on the ellipsoid or sphere that approximate the dimensions of the surface of the earth. It is based on a GeographicCoordinateSystem and is cartesian with linear units chosen for the projection.
 * It returns the coordinates resulting from the given projection and the datum of the geographic coordinate system
 * and a Meridian with longitude set to 0.
 */
 public class IlvProjectedCoordinateSystem extends IlvCoordinateSystem {

	 IlvGeographicCoordinateSystem geographicCoordinateSystem;
	 IlvProjection projection;

	 /**
	  * Constructs a cartesian coordinate system with axes from the specified projection and specified name. 
	  * @param name the name of the coordinate system
	  * @param projection the projection used as the coordinate system
	  */
	 public IlvProjectedCoordinateSystem(String name,
			 IlvProjection projection) {
		 // Without a datum on the projection, a zero-shift datum is built around the projection's
		 // ellipsoid. Either way the geographic system is 2D with a zero-longitude prime meridian
		 // in radians, so both of its axes are in radians.
		 this(name, 
				 (projection.getDatum() == null) 
				 ? new IlvGeographicCoordinateSystem(
						 new IlvHorizontalShiftDatum("", "",
								 projection.getEllipsoid(),
								 0.0, 0.0, 0.0),
								 new IlvMeridian("", 0.0, IlvAngularUnit.RADIAN))
								 : new IlvGeographicCoordinateSystem(
										 projection.getDatum(),
										 new IlvMeridian("", 0.0, IlvAngularUnit.RADIAN)),
										 projection, 
										 projection.getUnit(), "X", "Y");
	 }

	 /**
	  * Constructs a projected coordinate system from a geographic coordinate system and axis information.
	  * @param name name of the projection
	  * @param geographicCS the geographic coordinate system used by the projection
	  * @param projection the projection (its ellipsoid is replaced when it is not equivalent to the one of the geographic coordinate system)
	  * @param unit the linear unit for this coordinate system
	  * @param xName the name of the x coordinate
	  * @param yName the name of the y coordinate
	  */
	 public IlvProjectedCoordinateSystem(
			 String name, IlvGeographicCoordinateSystem geographicCS,
			 IlvProjection projection, IlvLinearUnit unit,
			 String xName, String yName) {
		 super(name,
				 IlvCoordSysUtil.createUnitArray(2, unit),
				 createAxisNames(xName, yName));
		 // Kept by reference, not copied.
		 this.geographicCoordinateSystem = geographicCS;

		 // Copied so that the ellipsoid adjustment below does not alter the caller's projection.
		 this.projection = projection.copy();
		 // test that the ellipsoids are compatible
		 IlvEllipsoid e1 = geographicCS.getDatum().getEllipsoid();
		 IlvEllipsoid e2 = projection.getEllipsoid();
		 // The geographic system's datum must be non-null, and both ellipsoids are required. e2
		 // comes from the caller's projection, which still matches the copy at this point.
		 if (e1 == null || e2 == null)
			 throw new IllegalArgumentException("Wrong ellipsoid");
		 if (!e1.equivalent(e2)) {
			 // The geographic ellipsoid wins. A projection that cannot use an ellipsoid gets the
			 // sphere derived from e1 instead, unless e1 already is a sphere.
			 if (e1.isSphere() || this.projection.isEllipsoidEnabled())
				 this.projection.setEllipsoid(e1);
			 else 
				 this.projection.setEllipsoid(e1.getASphere());
		 }
	 }

	 /**
	  * Constructs a projected coordinate system identical to the specified coordinate system. 
	  * @param that the coordinate system to copy
	  */
	 public IlvProjectedCoordinateSystem(IlvProjectedCoordinateSystem that) {
		 super(that);
		 geographicCoordinateSystem = that.getGeographicCoordinateSystem();
		 // The geographic system is shared, but the projection is copied so each copy's projection
		 // can be changed independently.
		 projection = that.getProjection().copy();
	 }

	 public IlvProjectedCoordinateSystem(IlvInputStream input)
	 throws IlvReadFileException {
		 super(input);
		 geographicCoordinateSystem = (IlvGeographicCoordinateSystem)input.readPersistentObject("gcs");
		 // The projection is used as stored; the ellipsoid matching in the main constructor is not
		 // redone, since write stores the already adjusted projection.
		 projection = (IlvProjection)input.readPersistentObject("projection");
	 }
	 
	 
	 /**
	  * Keys must match those read by the stream constructor.
	  */
	 public void write(IlvOutputStream output) throws IOException {
		 super.write(output);
		 output.write("gcs", getGeographicCoordinateSystem());
		 output.write("projection", getProjection());
	 }

	 /**
	  * The geographic coordinate system used to compute the projected coordinates.
	  * @return the coordinate system chosen for this projection
	  */
	 public IlvGeographicCoordinateSystem getGeographicCoordinateSystem() {
		 return geographicCoordinateSystem;
	 }

	 /**
	  * The projection used by this coordinate system.
	  * @return the projection used by this coordinate system
	  */
	 public IlvProjection getProjection() {
		 return projection;
	 }

	 public IlvLinearUnit getLinearUnit() {
		 return (IlvLinearUnit)getUnit(0);
	 }

	 /**
	  * Gives the name, the projection and the geographic coordinate system of
	  * the projected coordinate system.
	  * @return the name, the projection and the geographic coordinate system of
	  * the projected coordinate system
	  */
	 public String toString() {
		 return new StringBuffer()
		 .append("IlvProjectedCS(\"")
		 .append(this.getName())
		 .append("\", ")
		 .append(getProjection().toString())
		 .append(", geogcs = ")
		 .append(getGeographicCoordinateSystem().toString())
		 .append(", linear unit = ")
		 .append(getLinearUnit())
		 .append(")")
		 .toString();
	 }

	 /**
	  * 
	  * @return a copy of this IlvProjectedCoordinateSystem
	  * @see IlvCoordinateSystem#copy()
	  */
	 public IlvCoordinateSystem copy() {
		 return new IlvProjectedCoordinateSystem(this);
	 }

	 public boolean equals(Object obj) {
		 if (obj instanceof IlvProjectedCoordinateSystem && super.equals(obj)) {
			 IlvProjectedCoordinateSystem that = (IlvProjectedCoordinateSystem)obj;
			 // Base fields, projection and geographic system must all be equal.
			 if (!this.getProjection().equals(that.getProjection()))
				 return false;
			 if (!this.getGeographicCoordinateSystem().equals(that.getGeographicCoordinateSystem()))
				 return false;
			 return true;
		 } else
			 return false;
	 }

	 // For the  constructor of IlvCoordinateSystem 
	 private static String[] createAxisNames(String xName, String yName) {
		 // A fresh array per instance, unlike the shared static axis-name arrays of the other
		 // coordinate systems.
		 String[] axisNames = new String[2];
		 axisNames[0] = xName;
		 axisNames[1] = yName;
		 return axisNames;
	 }
}
