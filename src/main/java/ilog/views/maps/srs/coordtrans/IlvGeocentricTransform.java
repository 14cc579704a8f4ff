package ilog.views.maps.srs.coordtrans;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeocentricCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.io.IOException;

/**
 * Base class for transforms between geographic and geocentric coordinate
 * systems.
 * 
 */
public abstract class IlvGeocentricTransform implements IlvMathTransform,
		IlvPersistentObject {
	/**
	 * The source coordinate system.
	 */
	IlvCoordinateSystem sourceCS;

	/**
	 * The target coordinate system.
	 */
	IlvCoordinateSystem targetCS;

	protected IlvGeocentricTransform(IlvCoordinateSystem source,
			IlvCoordinateSystem target) {
		this.sourceCS = source;
		this.targetCS = target;
	}

	/**
	 * Reads the source coordinate system and the target coordinate system from
	 * the input stream. The input stream contains the following data:
	 * <ul>
	 * <li>The source coordinate system with the label "sourceCS".</li>
	 * <li>The target coordinate system with the label "targetCS".</li>
	 * </ul>
	 * 
	 * @param inputStream
	 *            The input stream.
	 * @exception IlvReadFileException
	 *                if an error occurs during the read operation.
	 */
	protected IlvGeocentricTransform(IlvInputStream inputStream)
			throws IlvReadFileException {
		this.sourceCS = (IlvCoordinateSystem) inputStream
				.readPersistentObject("sourceCS");
		this.targetCS = (IlvCoordinateSystem) inputStream
				.readPersistentObject("targetCS");
	}

	/**
	 * Writes the source coordinate system and the target coordinate system to
	 * the output stream. The output stream contains the following data:
	 * <ul>
	 * <li>The source coordinate system with the label "sourceCS".</li>
	 * <li>The target coordinate system with the label "targetCS".</li>
	 * </ul>
	 * 
	 * @param outputStream
	 *            The output stream.
	 * @exception IOException
	 *                if an error occurs during the write operation.
	 */
	public void write(IlvOutputStream outputStream) throws IOException {
		outputStream.write("sourceCS", this.sourceCS);
		outputStream.write("targetCS", this.targetCS);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ilog.views.maps.srs.coordtrans.IlvMathTransform#transform(IlvCoordinate[],
	 *      IlvCoordinate[])
	 */
	public IlvCoordinate[] transform(IlvCoordinate[] src, IlvCoordinate[] dst)
			throws IlvCoordinateTransformationException {
		// A null dst is allocated with src's length. Each element is passed to the single-point
		// transform, which creates it when null in both subclasses here.
		if (dst == null)
			dst = new IlvCoordinate[src.length];
		for (int i = 0; i < src.length; i++)
			dst[i] = transform(src[i], dst[i]);
		return dst;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ilog.views.maps.srs.coordtrans.IlvMathTransform#getSourceDimension()
	 */
	public int getSourceDimension() {
		return this.sourceCS.getDimension();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ilog.views.maps.srs.coordtrans.IlvMathTransform#getTargetDimension()
	 */
	public int getTargetDimension() {
		return this.targetCS.getDimension();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ilog.views.maps.srs.coordtrans.IlvMathTransform#isIdentity()
	 */
	public boolean isIdentity() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ilog.views.maps.srs.coordtrans.IlvMathTransform#transform(IlvCoordinate,
	 *      IlvCoordinate)
	 */
	public abstract IlvCoordinate transform(IlvCoordinate src, IlvCoordinate dst)
			throws IlvCoordinateTransformationException;

	/**
	 * Returns the source coordinate system from which this transform was
	 * constructed.
	 * 
	 * @return the source coordinate system.
	 */
	public IlvCoordinateSystem getSourceCS() {
		return this.sourceCS;
	}

	/**
	 * Returns the target coordinate system.
	 * 
	 * @return the target coordinate system.
	 */
	public IlvCoordinateSystem getTargetCS() {
		return this.targetCS;
	}

	/**
	 * An implementation of {@link IlvMathTransform} that transforms geographic
	 * coordinates to geocentric coordinates.
	 * 
	 */
	public static class EllipsoidalGeocentric extends IlvGeocentricTransform {
		// Convergence tolerance handed to the inverse transform

		private double epsilon = 0.001;

		/**
		 * Creates a new transform to Geocentric from Ellipsoidal.
		 * 
		 * @param src
		 *            The geographic coordinate system to transform
		 * @param dst
		 *            The geocentric coordinate system to transform
		 */
		public EllipsoidalGeocentric(IlvGeographicCoordinateSystem src,
				IlvGeocentricCoordinateSystem dst) {
			super(src, dst);
		}

		/**
		 * Used by GeocentricEllipsoidal.getInverse so the tolerance survives a round trip. The
		 * forward conversion itself never uses epsilon.
		 */
		EllipsoidalGeocentric(IlvGeographicCoordinateSystem src,
				IlvGeocentricCoordinateSystem dst, double epsilon) {
			super(src, dst);
			this.epsilon = epsilon;
		}

		/**
		 * Reads the transform from an input stream.
		 * 
		 * @param inputStream
		 *            The input stream.
		 * @throws IlvReadFileException
		 *             if an error occurs during the read operation.
		 */
		public EllipsoidalGeocentric(IlvInputStream inputStream)
				throws IlvReadFileException {
			super(inputStream);
			this.epsilon = inputStream.readDouble("epsilon");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * ilog.views.maps.srs.coordtrans.IlvGeocentricTransform#write(ilog.views.io
		 * .IlvOutputStream)
		 */
		@Override
		public void write(IlvOutputStream outputStream) throws IOException {
			super.write(outputStream);
			outputStream.write("epsilon", epsilon);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see ilog.views.maps.srs.coordtrans.IlvMathTransform#getInverse()
		 */
		public IlvMathTransform getInverse() {
			IlvGeocentricTransform me = this;
			// The casts hold because the public constructors require a geographic source and a
			// geocentric target.
			return new IlvGeocentricTransform.GeocentricEllipsoidal(
					(IlvGeocentricCoordinateSystem) me.getTargetCS(),
					(IlvGeographicCoordinateSystem) me.getSourceCS(),
					this.epsilon);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * ilog.views.maps.srs.coordtrans.IlvGeocentricTransform#transform(IlvCoordinate
		 * , IlvCoordinate)
		 */
		public IlvCoordinate transform(IlvCoordinate src, IlvCoordinate dst)
				throws IlvCoordinateTransformationException {
			IlvGeocentricTransform me = this;
			if (dst == null)
				dst = new IlvCoordinate();
			IlvCoordinateSystem srcCS = me.getSourceCS();
			IlvCoordinateSystem dstCS = me.getTargetCS();
			IlvEllipsoid ellipse = ((IlvGeographicCoordinateSystem) srcCS)
					.getDatum().getEllipsoid();

			// Angles go through Math.sin and Math.cos after conversion, so the kernel angle unit
			// is radians. With a 2D source, the height used is zero.
			dst.x = srcCS.getUnit(0).toKernel(src.x);
			dst.y = srcCS.getUnit(1).toKernel(src.y);
			if (srcCS.getDimension() > 2)
				dst.z = srcCS.getUnit(2).toKernel(src.z);
			else
				dst.z = 0;

			double sinLat = Math.sin(dst.y);
			double cosLat = Math.cos(dst.y);
			double sinLon = Math.sin(dst.x);
			double cosLon = Math.cos(dst.x);

			// N is the prime vertical radius a / sqrt(1 - e² sin² lat); at the equator it equals
			// a.
			double N = Math.sqrt(1.0 - (ellipse.getES() * sinLat * sinLat));
			N = ellipse.getA() / N;

			double x = (N + dst.z) * cosLat * cosLon;
			double y = (N + dst.z) * cosLat * sinLon;
			// At a pole, (1 - e²)N = a(1 - e²)/sqrt(1 - e²) = a·sqrt(1 - e²), the semi-minor axis,
			// so z equals that plus the height.
			double z = (((1 - ellipse.getES()) * N) + dst.z) * sinLat;

			dst.x = dstCS.getUnit(0).fromKernel(x);
			dst.y = dstCS.getUnit(1).fromKernel(y);
			// The target must have three axes for getUnit(2).
			dst.z = dstCS.getUnit(2).fromKernel(z);

			return dst;
		}
	}

	/**
	 * An implementation of {@link IlvMathTransform} that transforms geocentric
	 * coordinates to geographic coordinates.
	 * 
	 */
	public static class GeocentricEllipsoidal extends IlvGeocentricTransform {
		/**
		 * epsilon: convergence tolerance of the height iteration.
		 */
		private double epsilon;

		/**
		 * Creates a new transform from Geocentric to ellipsoidal.
		 * 
		 * @param source
		 *            The geocentric coordinate system to transform
		 * @param target
		 *            The geographic coordinate system to transform
		 * @param epsilon
		 *            The convergence tolerance of the height iteration
		 */
		public GeocentricEllipsoidal(IlvGeocentricCoordinateSystem source,
				IlvGeographicCoordinateSystem target, double epsilon) {
			super(source, target);
			this.epsilon = epsilon;
		}

		/**
		 * Reads the transform from an input stream.
		 * 
		 * @param inputStream
		 *            The input stream.
		 * @throws IlvReadFileException
		 *             if an error occurs during the read operation.
		 */
		public GeocentricEllipsoidal(IlvInputStream inputStream)
				throws IlvReadFileException {
			super(inputStream);
			this.epsilon = inputStream.readDouble("epsilon");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * ilog.views.maps.srs.coordtrans.IlvGeocentricTransform#write(ilog.views.io
		 * .IlvOutputStream)
		 */
		@Override
		public void write(IlvOutputStream outputStream) throws IOException {
			super.write(outputStream);
			outputStream.write("epsilon", epsilon);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see ilog.views.maps.srs.coordtrans.IlvMathTransform#getInverse()
		 */
		public IlvMathTransform getInverse() {
			IlvGeocentricTransform me = this;
			return new IlvGeocentricTransform.EllipsoidalGeocentric(
					(IlvGeographicCoordinateSystem) me.getTargetCS(),
					(IlvGeocentricCoordinateSystem) me.getSourceCS(),
					this.epsilon);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * ilog.views.maps.srs.coordtrans.IlvMathTransform#transform(IlvCoordinate,
		 * IlvCoordinate)
		 */
		public IlvCoordinate transform(IlvCoordinate src, IlvCoordinate dst)
				throws IlvCoordinateTransformationException {
			IlvGeocentricTransform me = this;
			if (dst == null)
				dst = new IlvCoordinate();
			IlvCoordinateSystem srcCS = me.getSourceCS();
			IlvCoordinateSystem dstCS = me.getTargetCS();
			IlvEllipsoid ellipse = ((IlvGeographicCoordinateSystem) dstCS)
					.getDatum().getEllipsoid();

			dst.x = srcCS.getUnit(0).toKernel(src.x);
			dst.y = srcCS.getUnit(1).toKernel(src.y);
			// The geocentric source must have three axes.
			dst.z = srcCS.getUnit(2).toKernel(src.z);

			double a = ellipse.getA();
			double es = ellipse.getES();
			double b;
			// p is the distance from the polar axis, and rb = z/p is the first tangent-of-latitude
			// estimate.
			double p = Math.sqrt(dst.x * dst.x + dst.y * dst.y);
			double h1;
			double h0;

			double rb = dst.z / p;

			h1 = h0 = b = 0;
			// The iteration starts from height 0 and radius a.
			b = a;
			double omes = 1.0 - es;

			double tanLat;

			// Iterate on the height until two successive values are within epsilon
			do {
				h0 = h1;
				double bold = b;
				// From p = (N + h) cos lat and z = ((1 - e²) N + h) sin lat, tan lat = (z/p)(N +
				// h)/((1 - e²) N + h). Here b holds N.
				tanLat = rb * (bold + h0) / (omes * bold + h0);
				b = a / Math.sqrt(1.0 - es * (tanLat * tanLat / (1.0 + tanLat * tanLat)));
				// h = p / cos lat - N, where 1 / cos lat = sqrt(1 + tan² lat).
				h1 = p * Math.sqrt(1.0 + tanLat * tanLat) - b;
			} while (Math.abs(h1 - h0) > this.epsilon);

			double lat = Math.atan(tanLat);
			// atan gives latitude in (-π/2, π/2); atan2 gives longitude in (-π, π].
			double lon = Math.atan2(dst.y, dst.x);
			// The height returned is h0, the estimate before the last step, which differs from h1
			// by at most epsilon. The loop has no iteration limit.
			double hgt = h0;

			dst.x = dstCS.getUnit(0).fromKernel(lon);
			dst.y = dstCS.getUnit(1).fromKernel(lat);
			// With a 2D target, dst.z keeps the geocentric Z in kernel units.
			if (dstCS.getDimension() > 2)
				dst.z = dstCS.getUnit(2).fromKernel(hgt);

			return dst;
		}
	}
}
