package ilog.views.maps;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 * An IlvDisplayPreferences stores information about the distance and altitude
 * units, the way coordinates and lengths are displayed on the screen.
 */
public class IlvDisplayPreferences implements IlvPersistentObject {

	private static final String ALTITUDE_FORMAT_KEY = "altitudeFormat"; //$NON-NLS-1$
	private static final String ALTITUDE_UNIT_KEY = "altitudeUnit"; //$NON-NLS-1$
	private static final String COORDINATE_FORMATTER_KEY = "coordinateFormatter"; //$NON-NLS-1$
	private static final String GEODETIC_KEY = "geodetic"; //$NON-NLS-1$
	/**
	 * The altitude and distance formats are this pattern plus a space plus the unit abbreviation,
	 * for example "###,### m".
	 */
	private static final String ALTITUDE_NUMBER_PATTERN = "###,###"; //$NON-NLS-1$
	private static final String DISTANCE_NUMBER_PATTERN = "###,###"; //$NON-NLS-1$
	private static final String DISTANCE_FORMAT_KEY = "distanceFormat"; //$NON-NLS-1$
	private static final String DISTANCE_UNIT_KEY = "distanceUnit"; //$NON-NLS-1$
	private static final String SEPARATOR = " "; //$NON-NLS-1$
	/**
	 * A sample value used to measure the widest usual altitude string; with the default pattern it
	 * formats as "9,000 m", which gives a padding of seven non-breaking spaces.
	 */
	private static final int ALTITUDE_SAMPLE_VALUE = 9000;
	
	private static final String EMPTY_STRING = "";
	/**
	 * Non-breaking spaces keep the right-aligned padding from being collapsed or wrapped when the
	 * text is displayed.
	 */
	private static final String NON_BREAKING_SPACE = "\u00A0";
	// blank string (non-breaking spaces) used to right-align altitude values
	private String altitudePadding;
	// format used to display altitude values
	private String altitudeFormat;
	/**
	 * The formatters are transient and rebuilt lazily from the stored pattern strings, so only the
	 * patterns are written to the stream.
	 */
	private transient DecimalFormat altitudeFormatter;
	private IlvLinearUnit altitudeUnit;
	// formatter used to format longitude and latitude values
	private transient IlvCoordinateFormatter coordinateFormatter;
	private String distanceFormat;
	private transient DecimalFormat distanceFormatter;
	private IlvLinearUnit distanceUnit;
	// indicates whether geodetic computations should be used for
	// distance and angle computations
	private boolean usingGeodeticComputation;

	// warning: do not let the preferences point to a null altitude or
	// distance unit, if you do so formatter will become null and will result
	// in an NPE when displaying the altitude in meters
	/**
	 * Constructs a default IlvDisplayPreferences object.
	 */
	public IlvDisplayPreferences() {
		this(IlvLinearUnit.METER, IlvLinearUnit.METER);
	}

	/**
	 * Constructs an IlvDisplayPreferences that is a copy of the specified one.
	 * @param source The source preferences.
	 */
	public IlvDisplayPreferences(IlvDisplayPreferences source) {
		// Delegating to the unit constructor first builds default formats and formatters; the
		// source's formats then replace them.
		this(source.distanceUnit, source.altitudeUnit);
		this.setAltitudeFormat(source.altitudeFormat);
		this.setDistanceFormat(source.distanceFormat);
		// The coordinate formatter object is shared with the source, not copied, so changing it on
		// one changes it on both.
		this.setCoordinateFormatter(source.getCoordinateFormatter());
		this.setUsingGeodeticComputation(source.isUsingGeodeticComputation());
	}

	/**
	 * Constructs an IlvDisplayPreferences from an input file.
	 * @param stream The input (file) stream.
	 * @exception ilog.views.io.IlvReadFileException If the reading has failed.
	 */
	public IlvDisplayPreferences(IlvInputStream stream)
			throws IlvReadFileException {
		try {
			distanceUnit = (IlvLinearUnit) stream
					.readPersistentObject(DISTANCE_UNIT_KEY);
		} catch (IlvFieldNotFoundException e) {
			distanceUnit = IlvLinearUnit.METER;
		}
		try {
			altitudeUnit = (IlvLinearUnit) stream
					.readPersistentObject(ALTITUDE_UNIT_KEY);
		} catch (IlvFieldNotFoundException e) {
			altitudeUnit = IlvLinearUnit.METER;
		}
		try {
			// A stored format takes priority; only when it is missing is the format rebuilt from
			// the unit that was just read.
			this.setAltitudeFormat(stream.readString(ALTITUDE_FORMAT_KEY));
		} catch (IlvFieldNotFoundException e) {
			// altitudeUnit must already be assigned above, because setAltitudeUnit reads its
			// abbreviation to build the pattern.
			this.setAltitudeUnit(altitudeUnit, true);
		}
		try {
			this.setDistanceFormat(stream.readString(DISTANCE_FORMAT_KEY));
		} catch (IlvFieldNotFoundException e) {
			this.setDistanceUnit(distanceUnit, true);
		}
		try {
			coordinateFormatter = (IlvCoordinateFormatter) stream
					.readPersistentObject(COORDINATE_FORMATTER_KEY);
		} catch (IlvFieldNotFoundException e) {
			// Streams without a coordinate formatter fall back to DMS, which is the same default
			// the constructors use.
			coordinateFormatter = new IlvDMSCoordinateFormatter();
		}
		try {
			this.usingGeodeticComputation = stream.readBoolean(GEODETIC_KEY);
		} catch (IlvFieldNotFoundException e) {
			this.usingGeodeticComputation = false;
		}
	}

	/**
	 * Constructs an IlvDisplayPreferences with the given distance and altitude
	 * unit.
	 * @param distanceUnit The distance unit to be used for the display
	 * preferences.
	 * @param altitudeUnit The altitude unit to be used for the display
	 * preferences.
	 */
	public IlvDisplayPreferences(IlvLinearUnit distanceUnit,
			IlvLinearUnit altitudeUnit) {
		this.altitudeUnit = altitudeUnit;
		this.distanceUnit = distanceUnit;
		// altitudeUnit must be non-null here, because its abbreviation builds the pattern and a
		// null unit throws at this point.
		this.setAltitudeFormat(ALTITUDE_NUMBER_PATTERN + SEPARATOR
				+ altitudeUnit.getAbbreviation());
		this.setDistanceFormat(DISTANCE_NUMBER_PATTERN + SEPARATOR
				+ distanceUnit.getAbbreviation());
		coordinateFormatter = new IlvDMSCoordinateFormatter();
	}

	public IlvDisplayPreferences copy() {
		return new IlvDisplayPreferences(this);
	}

	/**
	 * Formats the given altitude value in meters according to this display
	 * preferences.
	 * @param altitudeInMeters The altitude value in meters.
	 * @return The formatted altitude string according to the display
	 * preferences.
	 * @see IlvDisplayPreferences
	 */
	public String formatAltitude(double altitudeInMeters) {
		String result;
		if (Double.isNaN(altitudeInMeters)) {			
			// NaN becomes a blank field of padding width, so missing values keep the same width as
			// real ones in a column.
			result = altitudePadding;
		} else
			result = getAltitudeFormater().format(
					getAltitudeUnit().fromMeters(altitudeInMeters));
		// Left-pads with non-breaking spaces to the sample width; values wider than the sample,
		// such as "12,000 m", are not cut.
		while(result.length() < altitudePadding.length()) {
			result = NON_BREAKING_SPACE + result;
		}
		return result;
	}

	/**
	 * Formats the specified coordinates according to this display preferences.
	 * @param x The first coordinate.
	 * @param y The second coordinate.
	 * @return The formatted coordinates string according to the display
	 * preferences.
	 * @see IlvDisplayPreferences
	 */
	public String formatCoordinates(double x, double y) {
		// This sets state on the shared formatter and then reads it, so concurrent calls on the
		// same preferences can mix up coordinates.
		getCoordinateFormatter().setLonLat(x, y);
		return getCoordinateFormatter().toString();
	}

	/**
	 * Formats the specified distance according to this display preferences.
	 * @param distanceInMeters The distance (in meters).
	 * @return The formatted distance string according to the display
	 * preferences.
	 * @see IlvDisplayPreferences
	 */
	public String formatDistance(double distanceInMeters) {
		if (Double.isNaN(distanceInMeters)) {			
			// NaN distances give an empty string, with no padding, unlike formatAltitude.
			return EMPTY_STRING;
		} else
			return getDistanceFormater().format(
					getDistanceUnit().fromMeters(distanceInMeters));
	}

	/**
	 * Returns the formatter used to format altitude according to this display
	 * preferences.
	 * @return The formatter.
	 */
	public DecimalFormat getAltitudeFormater() {
		if (altitudeFormatter == null) {
			// Built lazily because the field is transient and is null after reading from a stream.
			altitudeFormatter = new DecimalFormat(altitudeFormat);
		}
		return altitudeFormatter;
	}

	/**
	 * Returns the altitude unit specified in this display preferences.
	 * @return The altitude unit (e.g MILE, METER, INCH...).
	 */
	public IlvLinearUnit getAltitudeUnit() {
		return altitudeUnit;
	}

	/**
	 * Returns the formatter used to format coordinates according to this
	 * display preferences. By default this is an
	 * <code>IlvDMSCoordinateFormatter</code> object; you can create your own
	 * formatter and call <code>setCoordinateFormatter()</code>.
	 * @return The coordinate formatter.
	 * @see IlvDMSCoordinateFormatter
	 */
	public IlvCoordinateFormatter getCoordinateFormatter() {
		return coordinateFormatter;
	}

	/**
	 * Returns the formatter used to format distances according to this display
	 * preferences.
	 * @return The formatter.
	 */
	public DecimalFormat getDistanceFormater() {
		if (distanceFormatter == null) {
			distanceFormatter = new DecimalFormat(distanceFormat);
		}
		return distanceFormatter;
	}

	/**
	 * Returns the distance unit specified in this display preferences.
	 * @return The distance unit (e.g MILE, METER, INCH...).
	 */
	public IlvLinearUnit getDistanceUnit() {
		return distanceUnit;
	}

	/**
	 * Sets the format of the altitude. This format is given to the altitude
	 * formatter.
	 * @param altitudeFormat The altitude format.
	 * @see java.text.DecimalFormat
	 */
	public void setAltitudeFormat(String altitudeFormat) {
		this.altitudeFormat = altitudeFormat;
		// Goes through the getter so the formatter exists before the pattern is applied; the
		// padding below depends on the formatter already holding the new pattern.
		getAltitudeFormater().applyPattern(altitudeFormat);
		altitudePadding = altitudeFormatter.format(ALTITUDE_SAMPLE_VALUE);
		// The regex "." matches every character, so each one becomes a non-breaking space and only
		// the width of the sample is kept.
		altitudePadding = altitudePadding.replaceAll(".", NON_BREAKING_SPACE);
	}

	/**
	 * Sets the altitude unit.
	 * @param altitudeUnit The new altitude unit.
	 * @param updateFormatter Use true if you also want the altitude format to
	 * be modified (as well as the formatter) for the new altitude unit;
	 * otherwise use false.
	 */
	public void setAltitudeUnit(IlvLinearUnit altitudeUnit,
			boolean updateFormatter) {
		this.altitudeUnit = altitudeUnit;
		if (updateFormatter) {
			this.setAltitudeFormat(ALTITUDE_NUMBER_PATTERN + SEPARATOR
					+ altitudeUnit.getAbbreviation());
		}
	}

	/**
	 * Sets the formatter used to format coordinates according to this display
	 * preferences.
	 * @param formatter The new formatter.
	 */
	public void setCoordinateFormatter(IlvCoordinateFormatter formatter) {
		this.coordinateFormatter = formatter;
	}

	/**
	 * Sets the format of the distance. This format is given to the distance
	 * formatter.
	 * @param distanceFormat The distance format.
	 * @see java.text.DecimalFormat
	 */
	public void setDistanceFormat(String distanceFormat) {
		this.distanceFormat = distanceFormat;
		// Unlike setAltitudeFormat, an unbuilt formatter is not created here; it picks up
		// distanceFormat when first requested.
		if (this.distanceFormatter != null) {
			getDistanceFormater().applyPattern(distanceFormat);
		}
	}

	/**
	 * Sets the distance unit.
	 * @param distanceUnit The new distance unit.
	 * @param updateFormatter Use true if you also want the distance format to
	 * be modified (as well as the formatter) for the new distance unit;
	 * otherwise use false.
	 */
	public void setDistanceUnit(IlvLinearUnit distanceUnit,
			boolean updateFormatter) {
		this.distanceUnit = distanceUnit;
		if (updateFormatter) {
			this.setDistanceFormat(DISTANCE_NUMBER_PATTERN + SEPARATOR
					+ distanceUnit.getAbbreviation());
		}
	}

	/**
	 * Units and pattern strings are written, not the transient DecimalFormat objects; the read
	 * constructor rebuilds the formatters from the patterns.
	 */
	public void write(IlvOutputStream stream) throws IOException {
		stream.write(DISTANCE_UNIT_KEY, distanceUnit);
		stream.write(ALTITUDE_UNIT_KEY, altitudeUnit);
		stream.write(ALTITUDE_FORMAT_KEY, altitudeFormat);
		stream.write(DISTANCE_FORMAT_KEY, distanceFormat);
		stream.write(COORDINATE_FORMATTER_KEY, coordinateFormatter);
		stream.write(GEODETIC_KEY, usingGeodeticComputation);
	}

	/**
	 * Formats an angle.
	 * @param theta The angle value.
	 * @return The formatted angle.
	 */
	public String formatAngle(double theta) {
		try {
			return getCoordinateFormatter().getAngleString(theta);
		} catch (UnsupportedOperationException e) {
			// the current formatter cannot format angles: fall back to DMS
			return new IlvDMSCoordinateFormatter().getAngleString(theta);
		}
	}

	/**
	 * Returns a boolean indicating whether geodetic calculations should be used
	 * to compute distances between points and to perform other such
	 * calculations.
	 * @return <code>true</code> if this display preferences uses geodetic
	 * calculations.
	 * @see #setUsingGeodeticComputation(boolean)
	 */
	public boolean isUsingGeodeticComputation() {
		return usingGeodeticComputation;
	}

	/**
	 * Sets whether geodetic calculations should be used to compute distances
	 * between points, and to perform other such calculations.
	 * @param usingGeodeticComputation <code>true</code> to make this display
	 * preferences do geodetic computation.
	 * @see #isUsingGeodeticComputation()
	 */
	public void setUsingGeodeticComputation(boolean usingGeodeticComputation) {
		this.usingGeodeticComputation = usingGeodeticComputation;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof IlvDisplayPreferences) {
			IlvDisplayPreferences other = (IlvDisplayPreferences) obj;
			// Equality compares formatters, coordinate formatter and geodetic flag, not the unit
			// fields; calling the getters can also create the lazy formatters as a side effect.
			if ((this.getAltitudeFormater() == null) == (other
					.getAltitudeFormater() == null)) {
				if (this.getAltitudeFormater() == null
						|| this.getAltitudeFormater()
								.equals(other.getAltitudeFormater())) {
					if ((this.getCoordinateFormatter() == null) == (other
							.getCoordinateFormatter() == null)) {
						if (this.getCoordinateFormatter() == null
								|| this.getCoordinateFormatter()
										.equals(other.getCoordinateFormatter())) {
							if ((this.getDistanceFormater() == null) == (other
									.getDistanceFormater() == null)) {
								if (this.getDistanceFormater() == null
										|| this.getDistanceFormater()
												.equals(other
														.getDistanceFormater())) {
									if (this.isUsingGeodeticComputation() != other
											.isUsingGeodeticComputation()) {
										return false;
									}
									return true;
								} else {
									return false;
								}
							} else {
								return false;
							}
						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
