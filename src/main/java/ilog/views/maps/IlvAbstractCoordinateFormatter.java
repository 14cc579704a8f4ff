package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.projection.IlvEllipsoid;

import java.io.IOException;

/**
 * An abstract implementation of ilog.views.maps.IlvCoordinateFormatter that you can reuse to create new implementations of coordinate formatters.
 * <br>
 * <p>This abstract class manages a coordinate formatter's parse and output separators and precision. It also take care of the formatter's persistence.
 */
public abstract class IlvAbstractCoordinateFormatter
    implements IlvCoordinateFormatter {

    // For persistence
    private static final String INPUT_SEPARATOR_KEY = "inputSeparator";

    private static final String OUTPUT_SEPARATOR_KEY = "outputSeparator";

    private static final String PRECISION_KEY = "precision";

    // Members
    private String inputSeparator;

    private String outputSeparator;

    /**
     * -1 until a precision is set or read back from a stream.
     */
    private int precision = -1;

    protected int getPrecision() {
        return precision;
    }

    protected void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * Stays null until setEllipsoid is called; only setEllipsoid maps null to SPHERE.
     */
    private IlvEllipsoid ellipsoid;

    /**
     * Constructor. The method [[ilog.views.maps.IlvAbstractCoordinateFormatter#setParseSeparator(char)]] is called with a space as argument. The
     * method [[ilog.views.maps.IlvAbstractCoordinateFormatter#setOutputSeparator(java.lang.String)]] is called with a space as well.
     */
    public IlvAbstractCoordinateFormatter() {
        setParseSeparator(' ');
        setOutputSeparator(" ");
    }

    /**
     * Constructor. This constructor is used to restore a persistent coordinate formatter. It is not intended to be used directly.
     * @param is The input stream to the data.
     * @exception ilog.views.io.IlvReadFileException
     *
     */
    public IlvAbstractCoordinateFormatter(IlvInputStream is)
        throws IlvReadFileException {
        // Fields are assigned directly here, so a persisted separator is used as written and is
        // not rebuilt from a single character.
        inputSeparator = is.readString(INPUT_SEPARATOR_KEY);
        outputSeparator = is.readString(OUTPUT_SEPARATOR_KEY);
        // Goes through setCoordinatePrecision so that subclasses get setupFormatters called once
        // precision is restored.
        setCoordinatePrecision(is.readInt(PRECISION_KEY));
    }

    /**
     * Sets the parse precision of this formatter.
     * @param precision The parse precision.
     */
    public final void setCoordinatePrecision(int precision) {
        this.precision = precision;
        // Called from the reading constructor before any subclass fields exist, so a
        // setupFormatters override must cope with an object whose subclass state is not yet built.
        setupFormatters();
    }

    /**
     * Sets the ellipsoid used in this class. A <code>null</code> value selects IlvEllipsoid.SPHERE.
     * @param ellipsoid The ellipsoid.
     */
    public void setEllipsoid(IlvEllipsoid ellipsoid) {
        if (ellipsoid == null) {
            this.ellipsoid = IlvEllipsoid.SPHERE;
        } else {
            this.ellipsoid = ellipsoid;
        }
    }

    /**
     * Sets the output separator.
     * @param newSeparator The output separator.
     */
    public final void setOutputSeparator(String newSeparator) {
        outputSeparator = newSeparator;
    }

    /**
     * Sets the input separator for a parsed coordinate.
     * @param newSeparator The parse separator.
     */
    public final void setParseSeparator(char newSeparator) {
        // Stores the char as a one-character String, for example ';' becomes ";".
        inputSeparator = "" + newSeparator;
    }

    /**
     * Writes the object to the output stream.
     * @param stream The stream to which you write the data.
     * @exception java.io.IOException
     *
     */
    public void write(IlvOutputStream stream) throws IOException {
        stream.write(INPUT_SEPARATOR_KEY, inputSeparator);
        stream.write(OUTPUT_SEPARATOR_KEY, outputSeparator);
        // The write order and keys must match the reading constructor.
        stream.write(PRECISION_KEY, precision);
    }

    /**
     * Return the current ellipsoid.
     * @return The ellipsoid.
     */
    protected IlvEllipsoid getEllipsoid() {
        return ellipsoid;
    }

    /**
     * Returns the input separator, which is a <code>String</code> that equals the separator character appended to an empty String.
     * @return The input separator represented as a <code>String</code>.
     */
    public String getInputSeparator() {
        return inputSeparator;
    }

    /**
     * Returns the output separator string.
     * @return The output separator.
     */
    public String getOutputSeparator() {
        return outputSeparator;
    }

    /**
     * Sets up the coordinate formatter used to read and write coordinates. This method is called when the coordinate precision is
     * changed.
     */
    protected abstract void setupFormatters();

    /**
     * Uses the same fields as equals, with null separators adding nothing, so equal formatters
     * give equal hash codes.
     */
    public int hashCode() {
        int code = 0;
        if (getInputSeparator() != null) {
            code = getInputSeparator().hashCode();
        }
        if (getOutputSeparator() != null) {
            code += getOutputSeparator().hashCode();
        }
        return code + precision;
    }

    /**
     * The ellipsoid is left out of the comparison; two formatters that differ only by ellipsoid
     * are equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof IlvAbstractCoordinateFormatter) {
            IlvAbstractCoordinateFormatter formatter = (IlvAbstractCoordinateFormatter) obj;
            // Two null separators compare equal, but one null and one not do not.
            if (((getInputSeparator() == null) ? true : false) != ((formatter.getInputSeparator() == null) ? true
                    : false)) {
                return false;
            }
            if (getInputSeparator() != null
                    && !getInputSeparator().equals(formatter.getInputSeparator())) {
                return false;
            }
            if (((getOutputSeparator() == null) ? true : false) != ((formatter
                    .getOutputSeparator() == null) ? true : false)) {
                return false;
            }
            if (getOutputSeparator() != null
                    && !getOutputSeparator().equals(formatter.getOutputSeparator())) {
                return false;
            }
            if (precision != formatter.precision) {
                return false;
            }
            return true;
        }
        return false;
    }
}
