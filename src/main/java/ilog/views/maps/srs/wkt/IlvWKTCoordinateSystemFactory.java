package ilog.views.maps.srs.wkt;

import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeocentricCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Factory used to create IlvCoordinateSystem objects from WKT
 * description or convert them to WKT.
 * 
 */
public class IlvWKTCoordinateSystemFactory {

    private IlvWKTProjectionFactory projectionFactory = null;
    private IlvWKTDatumFactory datumFactory = null;
    private boolean ignoringUnknownDatums = true;
    
    /**
     * Creates a factory.
     */
    public IlvWKTCoordinateSystemFactory() {
        this(new IlvWKTProjectionFactory(),
             new IlvWKTDatumFactory());
    }
    
    /**
     * Creates a factory.
     * @param projectionFactory the projection factory
     * @param datumFactory the datum factory
     */
    public IlvWKTCoordinateSystemFactory(IlvWKTProjectionFactory projectionFactory,
                                         IlvWKTDatumFactory datumFactory) {
        this.projectionFactory = projectionFactory;
        this.datumFactory      = datumFactory;
    }
    
    /**
     * Returns the projection factory that is used to create projections.
     * @return the projection factory
     */
    public IlvWKTProjectionFactory getProjectionFactory() {
        return projectionFactory;
    }
    
    /**
     * Returns the datum factory that is used to create datums.
     * @return the datum factory
     */
    public IlvWKTDatumFactory getDatumFactory() {
        return datumFactory;
    }

    /**
     * Returns whether the factory ignores unknown datums when creating the coordinate system.
     * Defaults to true.
     * <p>The factory takes as input a name (DATUM in the coordinate system description).
     * If the name is null or empty, this parameter has no effect.<br>
     * If the name is not known by the coordinate factory, then if this parameter is set to true,
     * a datum based on the ellipsoid is created, else an exception is thrown.
     * @return false if an exception is thrown when the datum is unknown.
     */
    public boolean isIgnoringUnknownDatums() {
        return ignoringUnknownDatums;
    }

    /**
     * Sets whether the factory should ignore unknown datums when creating the coordinate system.
     * @param ignoringUnknownDatums pass false if an exception is thrown when the datum is unknown.
     */
    public void setIgnoringUnknownDatums(boolean ignoringUnknownDatums) {
        this.ignoringUnknownDatums = ignoringUnknownDatums;
    }

     /**
     * Creates a coordinate system from its wkt (Well Known Text) definition.
     * @param wkt Coordinate system definition as wkt 
     * @return The coordinate system if defined, else null
     * @exception ilog.views.maps.projection.IlvProjectionException if
     * the coordinate system cannot be created
     */
    public IlvCoordinateSystem fromWKT(String wkt) throws IlvProjectionException {
        StringReader reader = new StringReader(wkt);
        IlvCoordinateSystem result = null;
        WKTNode node = null;
        
        try {
            node = WKTNode.read(reader);
        } catch (IOException e) {
            throw new IllegalArgumentException("Wrong wkt : " + e.getMessage() + ", WKT = " + wkt);
        }

        if (node.matches("GEOGCS")) { // Geographic coordinate system
            result = parseGeographicCoordinateSystem(node);
        } else if (node.matches("GEOCCS")) { // Geocentric coordinate system
            // Not supported !
        } else if (node.matches("PROJCS")) { // Projected coordinate system
            int NODE_PROJCS = 0;
            int NODE_GEOGCS = 1;
            int NODE_PROJECTION = 2;
            // Zero based index for PARAMETER nodes
            int NODE_PARAMETER = 3;
            String projectedCSName = node.subNode(NODE_PROJCS).getText();
            IlvGeographicCoordinateSystem geoCS = parseGeographicCoordinateSystem(node.subNode(NODE_GEOGCS));
            if (geoCS == null) throw new IllegalArgumentException("Null geographic CS !");
            Properties projectionParameters = parseParameters(node, NODE_PARAMETER);
            int idx = NODE_PARAMETER + projectionParameters.size();
            IlvLinearUnit projectionUnit = parseLinearUnit(node.subNode(idx));
            idx++;
            if (node.subNodes() > idx && node.subNode(idx).matches("AXIS"))
                idx += 2;
            if (node.subNodes() > idx && node.subNode(idx).matches("AUTORITY")) {
                // authority is not parsed
            }
            IlvProjection projection = parseProjection(node.subNode(NODE_PROJECTION), geoCS, projectionUnit, projectionParameters);
            
            if (projection != null)
                result = new IlvProjectedCoordinateSystem(projectedCSName, geoCS, projection, projectionUnit, "X", "Y");
            
        }
        return result;        
    }
    
    /**
     * Creates the wkt representation of the specified coordinate system.
     * @param cs A coordinate system
     * @return The wkt representation, or null is the coordinate system type is not supported.
     */
    public String toWKT(IlvCoordinateSystem cs) {
        if (cs instanceof IlvProjectedCoordinateSystem) {
            return toWKT((IlvProjectedCoordinateSystem) cs);
        }
        if (cs instanceof IlvGeographicCoordinateSystem) {
            return toWKT((IlvGeographicCoordinateSystem) cs);
        }
        if (cs instanceof IlvGeocentricCoordinateSystem) {
            return toWKT((IlvGeocentricCoordinateSystem) cs);
        }
        return null;
    }

    /**
     * Creates the wkt representation of the specified projected coordinate system.
     * @param cs A projected coordinate system
     * @return The wkt representation
     */
    public String toWKT(IlvProjectedCoordinateSystem cs) {
        StringBuffer result = new StringBuffer("PROJCS[\"");
        if (cs.getName() != null) result.append(cs.getName());
        result.append("\" ,");

        // geographic coordinate system (GEOGCS)
        result.append(toWKT(cs.getGeographicCoordinateSystem()));
        result.append(", ");

        // add projection to PROJCS
        String projectionWKT = getProjectionFactory().toWKT(cs.getProjection(), true,
                             (IlvLinearUnit) cs.getUnit(0),
                             (IlvAngularUnit) cs.getGeographicCoordinateSystem().getUnit(0));
        if (projectionWKT == null) {
            throw new IllegalArgumentException("Cannot convert projection to WKT");
        }
        result.append(projectionWKT);
        result.append(", ");
        
        // linear unit
        result.append(toWKT(cs.getLinearUnit()));
        result.append("]");

        return result.toString();
    }

    /**
     * Creates the wkt representation of the specified geographic coordinate system.
     * @param cs A geographic coordinate system
     * @return The wkt representation
     */
    public String toWKT(IlvGeographicCoordinateSystem cs) {        
        StringBuffer result = new StringBuffer("GEOGCS[\"");
        if (cs.getName() != null) result.append(cs.getName());
        result.append("\", ");

        // add datum to GEOGCS
        result.append(getDatumFactory().toWKT(cs.getDatum()));
        result.append(", ");

        // add primem to GEOGCS
        result.append(toWKT(cs.getPrimeMeridian(), (IlvAngularUnit) cs.getUnit(0)));
        result.append(", ");

        result.append(toWKT(cs.getUnit(0)));
        result.append("]");
        return result.toString();
    }

    /**
     * Creates the wkt representation of the specified geocentric coordinate system.
     * @param cs A geocentric coordinate system
     * @return The wkt representation
     */
    public String toWKT(IlvGeocentricCoordinateSystem cs) {        
        StringBuffer result = new StringBuffer("GEOCCS[\"");
        if (cs.getName() != null) result.append(cs.getName());
        result.append("\" ,");

        // add datum to GEOCCS
        result.append(getDatumFactory().toWKT(cs.getHorizontalDatum()));
        result.append(", ");

        // add prime meridian, always Greenwich for geocentric projection
        result.append(toWKT(IlvMeridian.GREENWICH, IlvAngularUnit.DEGREE));
        result.append(", ");

        result.append(toWKT(cs.getLinearUnit()));
        result.append("]");
        return result.toString();
    }

    /**
     * Creates a wkt prime meridian definition from the specified prime meridian.
     * @param primem The prime meridian and its angular unit. 
     * The longitude is expressed according to the angular unit.
     * @param angularUnit The angular unit in which the longitude representation in WKT should 
     * be expressed. 
     * @return The wkt expression
     */
    public String toWKT(IlvMeridian primem, IlvAngularUnit angularUnit) {
        StringBuffer result = new StringBuffer("PRIMEM[\"");
        if (primem.getName() != null) result.append(primem.getName());
        result.append("\", ");
        result.append(angularUnit.fromKernel(primem.getUnit().toKernel(primem.getLongitude())));
        result.append("]");
        return result.toString();
    }
    
    /**
     * Creates a wkt unit definition from the specified unit.
     * @param unit A unit
     * @return The wkt expression
     */
    public String toWKT(IlvUnit unit) {
        StringBuffer result = new StringBuffer("UNIT[\"");
        if (unit.getName() != null) result.append(unit.getName());
        result.append("\", ");
        result.append(unit.toKernel(1));
        result.append("]");
        return result.toString();
    }
    
    final IlvProjection parseProjection(WKTNode node, 
                                        IlvGeographicCoordinateSystem geocs,
                                        IlvLinearUnit projunit,
                                        Properties params) throws IlvProjectionException {
        IlvProjection projection = null;
        try {
            if (!node.matches("PROJECTION")) {
                throw new IllegalArgumentException("Wrong PROJECTION definition");
            }
            String name = node.subNode(0).getText();
            name = name.replace('_', ' ');
            
            int idx = 1;
            if (node.subNodes() > idx && node.subNode(idx).matches("AUTORITY")) {
                // authority is not parsed
            }
            if (projectionFactory == null) projectionFactory = new IlvWKTProjectionFactory();
            projection = projectionFactory.fromName(name, geocs, projunit, params);
        } catch (IllegalArgumentException e) {
            // something wrong happens
        }
        return projection;
    }

    /*
     * This function must parse the PARAMETER node and return a properties object, 
     * with lowercase parameter names
     */
    final Properties parseParameters(WKTNode startNode, int index) {
        Properties result = new Properties();
        int idx = index;
        while (idx < startNode.subNodes() && startNode.subNode(idx).matches("PARAMETER")) {
            WKTNode child = startNode.subNode(idx);
            result.setProperty(child.subNode(0).getText().toLowerCase(), child.subNode(1).getText());
            idx++;
        }
        return result;
    }
    
    final IlvGeographicCoordinateSystem parseGeographicCoordinateSystem(WKTNode geocsNode) {
        if (!geocsNode.matches("GEOGCS")) {
            throw new IllegalArgumentException("Wrong GEOGCS definition");
        }
        if (geocsNode.subNodes() < 4) {
            throw new IllegalArgumentException("Not enough parameters for a geocs");
        }
        String name = geocsNode.subNode(0).getText();
        IlvHorizontalDatum datum = parseDatum(geocsNode.subNode(1));
        if (datum == null)
            datum = IlvHorizontalShiftDatum.WGS84;
        IlvAngularUnit unit = parseAngularUnit(geocsNode.subNode(3));
        IlvMeridian primeMeridian = parseMeridian(geocsNode.subNode(2), unit);
        int idx = 4;
        if (geocsNode.subNodes() > idx && geocsNode.subNode(idx).matches("AXIS"))
            idx += 2;
        if (geocsNode.subNodes() > idx && geocsNode.subNode(idx).matches("AUTORITY")) {
            // authority is not parsed
        }
        return new IlvGeographicCoordinateSystem(name, datum, primeMeridian, unit, null);
    }
    
    final IlvLinearUnit parseLinearUnit(WKTNode unitNode) {
        if (!unitNode.matches("UNIT")) {
            throw new IllegalArgumentException("Wrong unit definition");
        }
        if (unitNode.subNodes() < 2) {
            throw new IllegalArgumentException("Not enough parameters for a unit");
        }
        String name = unitNode.subNode(0).getText();
        double coeffFactor = 0;
        try {
            coeffFactor = unitNode.subNode(1).doubleValue();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
               "Unit conversion factor expected in \"" + unitNode.toString() + "\"");
        }

        int idx = 2;
        if (unitNode.subNodes() > idx) {
            // authority is not parsed
        }
        
        // lookup the unit in the Kernel list. If not found, the name is used as symbol
        String symbol = null;
        for (Enumeration e = IlvUnit.GetRegisteredUnits();
             e.hasMoreElements(); ) {
            IlvUnit unit = (IlvUnit) e.nextElement();
            if (unit.getName().equalsIgnoreCase(name)) {
                symbol = unit.getAbbreviation();
                break;
            }
        }
        if (symbol == null) symbol = name;
        return new IlvLinearUnit(coeffFactor, symbol, name);
    }

    final IlvAngularUnit parseAngularUnit(WKTNode unitNode) {
        if (!unitNode.matches("UNIT")) {
            throw new IllegalArgumentException("Wrong unit definition");
        }
        if (unitNode.subNodes() < 2) {
            throw new IllegalArgumentException("Not enough parameters for a unit");
        }
        String name = unitNode.subNode(0).getText();
        double coeffFactor = 0;
        try {
            coeffFactor = unitNode.subNode(1).doubleValue();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
               "Unit conversion factor expected in \"" + unitNode.toString() + "\"");
        }

        int idx = 2;
        if (unitNode.subNodes() > idx) {
            // authority is not parsed
        }
        
        return new IlvAngularUnit(coeffFactor, null, name);
    }

    final IlvMeridian parseMeridian(WKTNode meridianNode, IlvUnit unit) {
        if (!meridianNode.matches("PRIMEM")) {
            throw new IllegalArgumentException("Wrong prime meridian definition");
        }
        if (meridianNode.subNodes() < 2) {
            throw new IllegalArgumentException("Not enough parameter for a meridian");
        }
        String name = meridianNode.subNode(0).getText();
        double longitude = 0;
        try {
            longitude = meridianNode.subNode(1).doubleValue();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                "Longitude expected in \"" + meridianNode.toString() + "\"");
        }

        int idx = 2;
        if (meridianNode.subNodes() > idx) {
            // authority is not parsed
        }
        if (unit instanceof IlvAngularUnit)
            return new IlvMeridian(name, longitude, (IlvAngularUnit) unit);
        return new IlvMeridian(name, longitude, IlvAngularUnit.DEGREE);
    }

    final IlvHorizontalDatum parseDatum(WKTNode datumNode) {
        if (!datumNode.matches("DATUM")) {
            throw new IllegalArgumentException("Wrong datum definition");
        }
        if (datumNode.subNodes() < 2) {
            throw new IllegalArgumentException("Not enough parameter for a datum");
        }

        String name = datumNode.subNode(0).getText();
        name = name.replace('_', ' ');
        
        IlvEllipsoid ellipsoid = parseEllipsoid(datumNode.subNode(1));
        
        int idx = 2;
        double[] toWGS84 = null;
        if (datumNode.subNodes() > idx) {
            if (datumNode.subNode(idx).matches("TOWGS84")) {
                toWGS84 = parseTowgs84Parameters(datumNode.subNode(idx));
                idx++;
            }
            else if (datumNode.subNode(idx).matches("AUTORITY")) {    
            }
            else if (datumNode.subNodes() >= 9) {
                toWGS84 = new double[7];
                for (int i = 0; i < 7; i++) {
                    try {
                        toWGS84[i] = datumNode.subNode(idx+i).doubleValue();
                    }
                    catch (NumberFormatException e) {
                        throw new IllegalArgumentException("To WGS84 conversion parameter expected");
                    }
                }
                idx += 7;
            }
        }
        if (datumNode.subNodes() > idx) {
            // authority is not parsed
        }

        IlvHorizontalDatum knownDatum = null;
        if (toWGS84 != null) {
            knownDatum = new IlvHorizontalShiftDatum(name,
                                                     null,
                                                     ellipsoid,
                                                     toWGS84[0],
                                                     toWGS84[1],
                                                     toWGS84[2]);
        } else {
            if (name.length() == 0) {
                if (ellipsoid == null)
                    return null;
                // Do not lookup the datums list when the name is empty.
                return new IlvHorizontalShiftDatum(null,
                                                   null,
                                                   ellipsoid,
                                                   0.0, 0.0, 0.0);
            } else {
                if (datumFactory == null)
                    datumFactory = new IlvWKTDatumFactory();
                knownDatum = datumFactory.fromName(name, ellipsoid);
                if (knownDatum == null) {
                    if (!ignoringUnknownDatums) {
                        throw new IllegalArgumentException("datum \"" + name + "\"" + " is unknown.");
                    } else if (ellipsoid != null) {
                        knownDatum = new IlvHorizontalShiftDatum(name, null, ellipsoid, 0.0, 0.0, 0.0);
                    }
                }
            }
        }
        return knownDatum;
    }

    final double[] parseTowgs84Parameters(WKTNode towgs84Node) {
        if (!towgs84Node.matches("TOWGS84")) {
            throw new IllegalArgumentException("Wrong datum parameters");
        }
        if (towgs84Node.subNodes() != 7) {
            throw new IllegalArgumentException("Wrong number of datum parameters");
        }
        double[] toWGS84 = new double[7];
        for (int i = 0; i < 7; i++) {
            try {
                toWGS84[i] = towgs84Node.subNode(i).doubleValue();
            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException("Datum conversion parameter expected");
            }
        }
        return toWGS84;
    }
    
    final IlvEllipsoid parseEllipsoid(WKTNode ellipsoidNode) {
        if (!ellipsoidNode.matches("SPHEROID")) {
            throw new IllegalArgumentException("Wrong ellipsoid definition");
        }
        if (ellipsoidNode.subNodes() < 3) {
            throw new IllegalArgumentException("Not enough parameter for an ellipsoid");
        }
        double a  = 0;
        double rf = 0;
        String name = ellipsoidNode.subNode(0).getText();
        name = name.replace('_', ' ');
        try {
            a = ellipsoidNode.subNode(1).doubleValue();
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Semi-major axis expected after name");
        }
        try {
            rf = ellipsoidNode.subNode(2).doubleValue();
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException(
               "Inverse flattening expected semi-major axis");
        }

        int idx = 3;
        if (ellipsoidNode.subNodes() > idx) {
            // authority is not parsed
        }
        if (a == 0) return null;
        if (rf == 0) return new IlvEllipsoid(a, 0, name, null);
        return new IlvEllipsoid(a, IlvEllipsoid.ESFromFlattening(1/rf), name, null);
    }

    /**
     * @exclude
     */
    static class WKTNode {
        
        String text = null;
        Vector children = new Vector();

        public WKTNode(String text) {
            this.text = text;            
        }

        public String toString() {
            String prefix = "";
            String result = "";
            if (children.size() == 0) {
                result = prefix + "\"" + text + "\"";
            }
            else {
                result = prefix + text + " ";
            }
            if (children.size() != 0) {
                result += "[";

                for (int i = 0; i < children.size(); i ++) {
                    result += subNode(i).toString();
                    if (i < children.size()-1) 
                        result += ", ";
                }
                result += "]";
            }
            return result;
        }

        public void addNode(WKTNode child) {
            children.add(child);
        }

        public int subNodes() {
            return children.size();
        }

        public String getText() {
            return text;
        }

        public double doubleValue() throws NumberFormatException {
            return Double.parseDouble(text);
        }

        public WKTNode subNode(int idx) {
            return (WKTNode) children.get(idx);
        }

        public boolean matches(String text) {
            return (this.text != null) ? text.equalsIgnoreCase(this.text) : false;
        }
        
        public static WKTNode read(Reader reader) throws IOException {
            StreamTokenizer st = new StreamTokenizer(reader);
            st.resetSyntax();
            st.quoteChar('"');
            st.eolIsSignificant(false);
            st.wordChars('A', 'Z');
            st.wordChars('a', 'z');
            st.wordChars('\240','\377');
            st.wordChars('1', '9');
            st.wordChars('0', '0');
            st.wordChars('.', '.');
            st.wordChars('-', '-');
            st.whitespaceChars('\u0000', '\u0020');

            WKTNode node = parseNode(st);
            return node;
        }

        static WKTNode parseNode(StreamTokenizer st) throws IOException {
            WKTNode result = null;
            int token = st.nextToken();
            switch (token) {
                case StreamTokenizer.TT_WORD:
                    result = new WKTNode(st.sval);
                    token = st.nextToken();
                    if (token == '[' || token == '(') {
                        WKTNode node = parseNode(st);
                        while (node != null) {
                            result.addNode(node);
                            node = null;
                            token = st.nextToken();
                            if (token == ',') {
                                node = parseNode(st);
                            }
                        }
                        if (token != ']' && token != ')') {
                        throw new IOException("']' expected, " + token + " found instead");
                        }
                    }
                    else {
                        st.pushBack();
                    }
                    break;
                case '"':
                    result = new WKTNode(st.sval);
                    break;
                default:
                    String error = null;
                    if (token > 0) 
                        error = "Unexpected character '" + (char) token + "'";
                    if (error == null) {
                        error = "WKT syntax error";
                    }
                    throw new IOException(error);
            }
            return result;
        }
    }

    private static class ProjectionParameter {
        public String name;
        public double value;
    }
}
