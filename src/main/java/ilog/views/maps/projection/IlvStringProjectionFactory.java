package ilog.views.maps.projection;

import java.io.Serializable;
import java.util.Properties;
import java.util.StringTokenizer;

//---------------------------------------------------------------------------------
// class IlvStringProjectionFactory
//---------------------------------------------------------------------------------

/**
 * This class implements a string projection factory. 
 */
class IlvStringProjectionFactory implements Serializable {

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private IlvStringProjectionFactory() {
    }

    /**
     * Returns a projection created from the specified String: the
     specified String is first converted into a
     set of Properties and then used to create the projection.
     * @param str The String that contains information for creating
     the projection.
     * @return A projection.
     * @exception IlvBadProjectionParameter Thrown when at least one of the parameters of the 
     specified projection is invalid.
     */
    static IlvProjection createProjectionFromString(String str)
    throws IlvBadProjectionParameter {
        return createProjection(makeProperties(str));
    }

    /**
     * Returns a projection created from the specified Properties.
     * @param properties The Properties that contains information for creating
     the projection.
     * @return a projection.
     * @exception IlvBadProjectionParameter Thrown when at least one
     * of the parameters of the specified projection is invalid.
     */
    static IlvProjection createProjection(Properties properties) throws IlvBadProjectionParameter {

        IlvProjection projection = null;
        // "+proj" is required, and its value selects the class in createProjectionByName.
        String projectionDetail = properties.getProperty("+proj");

        if (projectionDetail == null)
            throw new IlvBadProjectionParameter("No projection specified");

        projection = createProjectionByName(projectionDetail,properties);

        // A null result means the name was not recognized.
        if (projection == null)
            throw new IlvBadProjectionParameter("The projection doesn't exist");

        return projection;    
    }

    /**
     * Returns a projection created using the name of the projection.
     * @param projName The projection name 
     * @param properties The Properties used to create the projection.
     * @return a projection, or null if the name is unknown.
     *
     * @exception IlvBadProjectionParameter Thrown when at least one
     * of the parameters of the specified projection is invalid.
     */
    static IlvProjection createProjectionByName(String projName,
                                                Properties properties) throws IlvBadProjectionParameter {
        IlvProjection projection = null;

        // Names are matched exactly and case-sensitively, and unknown names return null rather
        // than throwing. A new projection needs a branch here and a constructor taking Properties.
        if (projName.equals("aea")) {
            projection = new IlvAlbersEqualAreaProjection(properties); 
        } else if (projName.equals("aeqd")) {
            projection = new IlvAzimuthalEquidistantProjection(properties); 
        } else if (projName.equals("eck4")) {
            projection = new IlvEckert4Projection(properties); 
        } else if (projName.equals("eck6")) {
            projection = new IlvEckert6Projection(properties); 
        } else if (projName.equals("eqc")) {
            projection = new IlvEquidistantCylindricalProjection(properties); 
        } else if (projName.equals("cea")) {
            projection = new IlvCylindricalEqualAreaProjection(properties); 
        } else if (projName.equals("laea")) {
            projection = new IlvLambertAzimuthalEqualAreaProjection(properties); 
        } else if (projName.equals("lcc")) {
            projection = new IlvLambertConformalConicProjection(properties); 
        } else if (projName.equals("longlat")) {
            projection = new IlvGeographicProjection(properties); 
        } else if (projName.equals("leac")) {
            projection = new IlvLambertEqualAreaConicProjection(properties); 
        } else if (projName.equals("merc")) {
            projection = new IlvMercatorProjection(properties); 
        } else if (projName.equals("mill")) {
            projection = new IlvMillerCylindricalProjection(properties); 
        } else if (projName.equals("moll")) {
            projection = new IlvMollweideProjection(properties); 
        } else if (projName.equals("omerc")) {
            projection = new IlvObliqueMercatorProjection(properties); 
        } else if (projName.equals("ortho")) {
            projection = new IlvOrthographicProjection(properties); 
        } else if (projName.equals("poly")) {
            projection = new IlvPolyconicProjection(properties); 
        } else if (projName.equals("robin")) {
            projection = new IlvRobinsonProjection(properties); 
        } else if (projName.equals("sinu")) {
            projection = new IlvSinusoidalProjection(properties); 
        } else if (projName.equals("stere")) {
            projection = new IlvStereographicProjection(properties); 
        } else if (projName.equals("tmerc")) {
            projection = new IlvTransverseMercatorProjection(properties); 
        } else if (projName.equals("ups")) {
            projection = new IlvUniversalPolarStereographicProjection(properties); 
        } else if (projName.equals("utm")) {
            projection = new IlvUniversalTransverseMercatorProjection(properties); 
        } else if (projName.equals("wag4")) {
            projection = new IlvWagner4Projection(properties); 
        }

        return projection;
    }

    /**
     * Creates a set of Properties from the specified String.
     * @param str The string containing the parameters for the creation of the projection.
     * @return A set of Properties built from the specified <code>String</code>.
     * @exception IlvBadProjectionParameter Thrown when at least one
     * of the parameters of the specified projection is invalid.
     */
    protected static Properties makeProperties(String str)
    throws IlvBadProjectionParameter {
        Properties properties = new Properties();
        boolean awaitingParamValue = false;
        String  paramValue = new String("");
        String  paramName = null;

        // '=' is a delimiter along with whitespace, so "+proj=stere +k=2" and "+proj stere +k 2"
        // give the same Properties. StringTokenizer returns no empty tokens, so charAt(0) always
        // exists.
        StringTokenizer strtok = new StringTokenizer(str, " \t\n\r=");
        while (strtok.hasMoreElements()) {
            String s = strtok.nextToken();				
            // A token starting with '+' names a parameter. If the previous name got no value, it
            // is stored with paramValue, so flags without values still appear in the result.
            if (s.charAt(0)=='+') {
                if (awaitingParamValue) {
                    properties.put(paramName, paramValue);
                }
                paramName = s;
                awaitingParamValue=true;
            } else {
                // A value before any parameter name is rejected.
                if (paramName==null) {
                    throw new IlvBadProjectionParameter("invalid string: "+str);
                }
                // paramName is kept after storing, so an extra bare value replaces the previous
                // one: "+k 1 2" stores +k as 2.
                properties.put(paramName, s);
                awaitingParamValue=false;
            }
        }			

        // A trailing name without a value is stored the same way as a flag.
        if (awaitingParamValue) {
            properties.put(paramName, paramValue);
        }

        return properties;
    }

    static double parseDouble(String value)
        throws IlvBadProjectionParameter {
        try{
            // Callers check for null first. Only NumberFormatException is converted, and its text
            // becomes the message.
            return (new Double(value)).doubleValue();
        }
        catch(NumberFormatException e) {
            throw new IlvBadProjectionParameter(e.toString());
        }
    }

}
