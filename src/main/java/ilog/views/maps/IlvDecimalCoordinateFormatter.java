package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.StringTokenizer;

/** 
 * This class is able to parse latitude and longitude coordinate expressed in 
 * decimal degree format.
 *
 * <p> The precision of the coordinates can be set with the method 
 * {@link ilog.views.maps.IlvAbstractCoordinateFormatter#setCoordinatePrecision(int)}.
 *  
 * @see ilog.views.maps.IlvDMSCoordinateFormatter
 */
public class IlvDecimalCoordinateFormatter
    extends IlvAbstractCoordinateFormatter
{

    private double latitude;
    private double longitude;
    private DecimalFormat format;
        
    /**
     * Lazy, because setupFormatters() may be called from the superclass constructor before this
     * class's fields are initialised.
     */
    private DecimalFormat getFormat(){
        if (format == null)
            format = new DecimalFormat();
        return format;
    }

    /**
     * Constructs a new IlvDecimalCoordinateFormatter.
     */
    public IlvDecimalCoordinateFormatter(){
        // Five fraction digits give about 1e-5°, which is roughly a metre on the ground.
        setCoordinatePrecision(5);
    }

    /**
     * Constructs a new IlvDecimalCoordinateFormatter.
     * @param input The stream from which the IlvDecimalCoordinateFormatter is 
     * read.
     * @throws IlvReadFileException In case of a problem when reading the stream.
     */
    public IlvDecimalCoordinateFormatter(IlvInputStream input)
        throws IlvReadFileException {
        super(input);
    }

    /**
     * Gets the parsed latitude
     */
    public double getLatitude() throws IllegalStateException {
        // No state check is done here. Before any set or parse call, this returns 0.
        return latitude;
    }
  
    /**
     * Returns the latitude coordinate
     * as a string.
     */
    public String getLatitudeString(){
        return getFormat().format(Math.toDegrees(latitude));
    }

    /**
     * Gets the parsed longitude
     */
    public double getLongitude()
        throws IllegalStateException {
    
        return longitude;
    }

    /**
     * Returns the longitude coordinate
     * as a string.
     */
    public String getLongitudeString(){
        return getFormat().format(Math.toDegrees(longitude));

    }

    /**
     * Parses the given string.
     * @param text is the string to parse.
     * @throws java.lang.IllegalArgumentException if an error occurs 
     * during the parsing
     */
    public void parse(String text)
        throws IllegalArgumentException {
    
        try {
            StringTokenizer tk =
                new StringTokenizer(
                    text,
                    getInputSeparator());
            // Tokens after the second one are ignored. An input of "1,2,3" parses as latitude 1
            // and longitude 2.
            if (tk.countTokens() < 2) {
                throw new IllegalArgumentException(
                    " Illegal String " + text);
            }
      
            // The input is in decimal degrees and is stored in radians. Parsing is
            // locale-dependent, and trailing characters in a token are ignored.
            latitude = Math.toRadians(getFormat().parse(tk.nextToken()).doubleValue());

            longitude = Math.toRadians(getFormat().parse(tk.nextToken()).doubleValue());
        } catch (ParseException e) {
            // A null text makes the StringTokenizer throw NullPointerException, which is not
            // caught here.
            throw new IllegalArgumentException(e.getMessage());
        }
    }
  
    /**
     * Sets the latitude and longitude from the arguments.
     * @param lon is the longitude
     * @param lat is the latitude
     */
    public void setLonLat(double lon, double lat) {
        // Both values are expected in radians. No range check is done.
        this.latitude = lat;
        this.longitude = lon;
    }

    /**
     * Returns a representation of the coordinates held by this formatter.
     */
    public String toString() {
        return
            getLatitudeString() +
        getOutputSeparator() +
            getLongitudeString();
    }
  
    // update the format used to compute string representation of
  // latitude and longitude
    protected void setupFormatters() {
    
        // Equal minimum and maximum fraction digits give fixed-width output. With 5, the value 45
        // prints as "45.00000".
        getFormat().setMaximumFractionDigits(getPrecision());
        getFormat().setMinimumFractionDigits(getPrecision());
    }
        
  public String getAngleString(double value) throws UnsupportedOperationException{
    return getFormat().format(Math.toDegrees(value));
  }
  
    public int hashCode () {
        int hashCode = super.hashCode();
        
        DecimalFormat df = getFormat();
        // getFormat() never returns null, so this check always passes.
        if(df != null){
            hashCode += df.hashCode();
        }
        
        return hashCode;
    }
    
    public boolean equals(Object obj) {
        if(this == obj) 
                return true;
        
        if(obj instanceof IlvDecimalCoordinateFormatter){
            if(!super.equals(obj)) 
                return false;
            
            IlvDecimalCoordinateFormatter typedObj =  (IlvDecimalCoordinateFormatter) obj;
            // Both sides are always non-null, and the format is compared with itself, so the
            // result depends only on super.equals.
            if((getFormat() == null) == (typedObj.getFormat() == null)){
                return (getFormat() == null || getFormat().equals(getFormat()));
            }
            return false;
        }
        
        return false;
    }
    
}
