/*
 * Reads a MIF vector file as a sequence of map features. The constructor wraps the input in a
 * MIFTokenizer and parses the whole header at once: version, charset, delimiter, unique and index
 * column lists, coordinate-system and transform clauses, and column definitions. It then skips
 * forward to the data section. After that, each getNextFeature call reads one graphic object,
 * builds its geometry from tokens and stores pen, brush, symbol or text styles from the trailing
 * clauses as feature properties. Most clause parsers peek at a token and put it back when it does
 * not match, so optional clauses can be tried in loops in any order. One IlvMapFeature instance
 * and one coordinate pool are reused across calls, and the header's transform, coordinate system
 * and attribute info are applied to every object read.
 */
package ilog.views.maps.format.midmif;

import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvScaleController;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.geometry.IlvMapArcSegment;
import ilog.views.maps.geometry.IlvMapCurveString;
import ilog.views.maps.geometry.IlvMapEllipse;
import ilog.views.maps.geometry.IlvMapEllipseRing;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapLinearSegment;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.rendering.IlvMapAreaRenderingStyle;
import ilog.views.maps.rendering.IlvMapPointRenderingStyle;
import ilog.views.maps.rendering.IlvMapTextRenderingStyle;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.util.java2d.IlvPattern;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Vector;

/**
 * <code>IlvMapFeatureIterator</code> implementation for the MapInfo ".MIF" format.
 * To read a <code>.MIF</code> file, use the following code:
 * <pre>{@code
 * IlvMIFReader reader = new IlvMIFReader("my.mif");
 * IlvMapFeature feature;
 * while ((feature = reader.getNextFeature()) != null) {
 *     ...;
 * }
 * }</pre>
 * Once a <code>.MIF</code> file is opened, you can get information about its header.
 * <ul>
 * <li>To obtain the MIF file format version:
 *     <pre>{@code
 *     int version = reader.getFileVersion();
 *     }</pre>
 * <li>To get the character set used (normally, <code>"Neutral"</code>,
 *     <code>"MacRoman"</code>,<code>"WindowsLatin1"</code>, <code>"WindowsJapanese"</code>,
 *     <code>"WindowsSimpChinese"</code>):
 *     <pre>{@code
 *     String charset = reader.getCharset();
 *     }</pre>
 * <li>To retrieve the delimiter character used in <code>.MIF</code> file:
 *     <pre>{@code
 *     char delimiter = reader.getDelimiter();
 *     }</pre>
 * <li>To obtain the list of columns that uniquely identify a feature:
 *     <pre>{@code
 *     int[] uniqueIndexes = reader.getUniqueList();
 *     }</pre>
 * <li>If the MIF file contains a <code>CoordSys</code> clause:
 *     <pre>{@code
 *     IlvCoordinateSystem cs = reader.getCoordinateSystem();
 *     }</pre>
 * <li>The upper left and lower right corner coordinates are given by the following code:
 *     <pre>{@code
 *     IlvCoordinate iul = reader.getUpperLeftCorner();
 *     IlvCoordinate ilr = reader.getLowerRightCorner();
 *     }</pre>
 * </ul>
 * <p>
 * In the <code>.MIF</code> format, text labels are defined by two coordinates,
 * corresponding to two corners of a rectangle.
 * By default, the reader attaches the label to the upper left corner of
 * that rectangle and keeps the rectangle on the label.
 * To place the label at the center of the rectangle instead,
 * set the "{@code ilog.views.maps.midmifTextCompatibility}" system property to
 * {@code true}. This can be done on the command line, for example:
 * <pre>
 * java -Dilog.views.maps.midmifTextCompatibility=true ...
 * </pre>
 * See also the {@link #setTextCompatibility} and
 * {@link #getTextCompatibility} methods.
 */
public class IlvMIFReader implements IlvMapFeatureIterator {

    /**
     * Property keys under which parsePen, parseBrush, readText and parseSymbol store the style
     * they build on the current feature; a second clause of the same kind in one object overwrites
     * the value under its key.
     */
    public static final String PEN_STYLE_NAME = "MIFPenStyle";
    public static final String BRUSH_STYLE_NAME = "MIFBrushStyle";
    public static final String TEXT_STYLE_NAME = "MIFTextStyle";
    public static final String SYMBOL_STYLE_NAME = "MIFSymbolStyle";

    /**
     * Token source shared by every parser in this class; created in the constructor and set to
     * null by dispose.
     */
    private MIFTokenizer tokenizer = null;
    private int fileVersion = 0; // File version
    /**
     * Stays "Neutral" unless a charset clause is parsed; getJavaCharset maps it to a Java charset
     * name, which parseColumns uses to decode column names.
     */
    private String charset = new String("Neutral"); // Charset used
    /**
     * Tab until a delimiter clause replaces it.
     */
    private char delimiter = '\t'; // Delimiter character used
    /**
     * Column numbers from the clause with token 3, in file order; indexes holds those of the
     * clause with token 4. Both lists only grow, and a repeated clause appends to them.
     */
    private Vector uniqueIndexes = new Vector(0,0);
    private Vector indexes = new Vector(0,0);
    /**
     * Both corners are filled together by parseBounds: the upper left takes the minimum x and
     * maximum y, the lower right the maximum x and minimum y. They stay null when no bounds clause
     * was read.
     */
    private IlvCoordinate upperLeftCorner = null;
    private IlvCoordinate lowerRightCorner = null;
    private IlvCoordinateSystem coordinateSystem = null;
    /**
     * Set only for readers this class opened itself (file name or URL), so dispose closes those
     * but never a Reader the caller passed in.
     */
    private Reader ownedReader = null;
    /**
     * Built from the six numbers of an affine-units clause, passed in order to the IlvTransformer
     * constructor.
     */
    private IlvTransformer unitTransformer = null;
    /**
     * Unit named in a non-earth coordinate clause; getUnit returns it ahead of any unit derived
     * from the coordinate system.
     */
    private IlvUnit unit = null;
    /**
     * Coefficients of the transform clause, applied in readCoordinate only when hasTransform is
     * true; a scale of 0 in the file is stored as 1.
     */
    private double scaleX;
    private double scaleY;
    private double translateX;
    private double translateY;
    private boolean hasTransform = false;
    /**
     * Column names and attribute classes from the columns clause. It stays null when no such
     * clause was read or its count is 0 or less, and it is set on every returned feature.
     */
    private IlvAttributeInfoProperty attributeInfo;
    /**
     * Consulted only while the constructor parses the header, so replacing it afterwards does not
     * change this reader's coordinate system.
     */
    private IlvMIFCoordinateSystemFactory coordinateSystemFactory =
        new IlvMIFCoordinateSystemFactory();
    /**
     * The 0.5f argument matches the default that setPenFactory builds when given null.
     */
    private IlvMIFPenFactory penFactory =
        new IlvMIFPenFactory(0.5f);
    /**
     * The single feature instance returned by every getNextFeature call. Its properties are
     * cleared and its fields overwritten for each object, so a caller that keeps the returned
     * object across calls sees it change.
     */
    private IlvMapFeature feature = new IlvMapFeature();

    /**
     * Shared scratch storage for region and polyline coordinates, reset at the start of each of
     * those objects.
     */
    private IlvPoolOfCoordinate coordinatePool = new IlvPoolOfCoordinate();

    // text
    private IlvMapTextRenderingStyle textStyle = null;

    // preferences
    private static boolean textCompatibility;

    // cached attribute classes
    static Class stringAttributeClass;
    /**
     * These class fields are filled lazily by parseColumns through classForName and shared by all
     * readers. A failed lookup raises NoClassDefFoundError, which parseHeader catches and turns
     * into a failed header.
     */
    static Class integerAttributeClass;
    static Class doubleAttributeClass;
    static Class booleanAttributeClass;

    static {
        // The text-compatibility flag is static, so the property and setTextCompatibility apply to
        // all readers. A SecurityException while reading the property leaves it false.
        try {
            String prop = System.getProperty("ilog.views.maps.midmifTextCompatibility");
            // equalsIgnoreCase on a null property value gives false, so an unset property also
            // means false.
            textCompatibility = "true".equalsIgnoreCase(prop);
        } catch (SecurityException se) {
            // property access is not allowed: keep the default
        }
    }

    /**
     * Sets the text label positioning mode.
     * @param bool If <code>true</code>, the text labels are placed at the center of their
     * two corners. If <code>false</code>, the text labels are attached to their upper left corner.
     * @see #getTextCompatibility
     */
    public static void setTextCompatibility(boolean bool) {
        // Takes effect for text objects parsed after the call, in any reader, because
        // parseTextStyle and readText read the flag each time.
        textCompatibility = bool;
    }

    /**
     * Returns <code>true</code> if the text labels are placed at the center of their two corners.
     * @see #setTextCompatibility
     */
    public static boolean getTextCompatibility() {
        return textCompatibility;
    }


    /**
     * Constructs a <code>IlvMIFReader</code> object for the specified file.
     * @param filename The name of the file to read.
     * @throws IOException If an I/O error occurs.
     * @throws IlvMapFormatException If the MIF header is invalid.
     */
    public IlvMIFReader(String filename) throws IOException, IlvMapFormatException
    {
        // Readers made here and in the URL constructor are owned: they are closed if the header
        // fails and closed again by dispose. InputStreamReader decodes the bytes with the platform
        // default charset.
        this(new BufferedReader(new InputStreamReader(new FileInputStream(filename))), true);
    }

    /**
     * Constructs an <code>IlvMIFReader</code> object for the specified URL.
     * @param url The <code>URL</code> of the input <code>.MIF</code> file.
     * @throws IOException If an I/O error occurs.
     * @throws IlvMapFormatException If the MIF header is invalid.
     */
    public IlvMIFReader(URL url) throws IOException, IlvMapFormatException
    {
        // Same ownership and default-charset decoding as the file-name constructor.
        this(new BufferedReader(new InputStreamReader(url.openStream())), true);
    }

    /**
     * Constructs an <code>IlvMIFReader</code> object for the specified reader.

     * @param in The <code>java.io.Reader</code> object to be read.
     *
     * @throws IOException If an I/O error occurs.
     * @throws IlvMapFormatException If the MIF header is invalid.
     */
    public IlvMIFReader(Reader in) throws IOException, IlvMapFormatException {
        // The caller keeps ownership: this Reader is left open when the header fails, and dispose
        // does not close it.
        this(in, false);
    }

    /**
     * Parses the header right away, so a constructed reader is positioned just past token 8 or at
     * the end of input. The ok flag lets the finally block close an owned reader when parseHeader
     * throws or returns false. Close errors are ignored, so the header exception is the one that
     * propagates.
     */
    private IlvMIFReader(Reader in, boolean owned) throws IOException, IlvMapFormatException {
        boolean ok = false;
        try {
            tokenizer = new MIFTokenizer(in);
            if (!parseHeader())
                throw new IlvMapFormatException("Cannot read header");
            ok = true;
        } finally {
            if (owned && !ok) {
                try { in.close(); } catch (IOException e) { }
            }
        }
        // Recorded only after success, because on failure the reader is already closed and no
        // object is returned.
        if (owned)
            ownedReader = in;
    }

    /**
     * Returns the pen factory used by this reader to create pen styles.
     * By default, the factory is set to {@link IlvMIFPenFactory}.
     * @return The pen factory
     * @see  #setPenFactory
     */
    public IlvMIFPenFactory getPenFactory() {
        return penFactory;
    }

    /**
     * Sets the pen factory for this reader.
     * If <code>null</code>, a default pen factory is used.
     * @param factory The new pen factory.
     * @see #getPenFactory
     */
    public void setPenFactory(IlvMIFPenFactory factory) {
        // Null restores a default factory built with 0.5f, so getPenFactory never returns null.
        if (factory != null)
            penFactory = factory;
        else
            penFactory = new IlvMIFPenFactory(0.5f);
    }

    /**
     * Returns the factory for this reader used to read a coordinate system clause from the
     * <code>.MIF</code> file.
     * By default, the factory is set to {@link IlvMIFCoordinateSystemFactory}.
     * @return The coordinate system factory.
     * @see #setCoordinateSystemFactory
     */
    public IlvMIFCoordinateSystemFactory getCoordinateSystemFactory() {
        // Setting a new factory after construction has no effect on this reader, because the
        // header was already parsed in the constructor.
        return coordinateSystemFactory;
    }

    /**
     * Sets the factory for this reader to read a coordinate system clause from the
     * <code>.MIF</code> file.
     * @param factory The new factory.
     * @see #getCoordinateSystemFactory
     */
    public void setCoordinateSystemFactory(IlvMIFCoordinateSystemFactory factory) {
        // Unlike setPenFactory, this setter stores null as given.
        coordinateSystemFactory = factory;
    }

    /* read the header of the file */
    private boolean parseHeader() throws IOException, IlvMapFormatException
    {
        // Returns true once the header has been read up to the data section. An Error thrown while
        // parsing, such as the NoClassDefFoundError from classForName, makes it return false, and
        // the constructor reports that as "Cannot read header". IlvMapFormatException, IOException
        // and a NumberFormatException from bad number text pass through unchanged.
        String versionname;
        try {

            // VERSION fileversion
            if (!tokenizer.matchToken(0) ||
                (versionname = tokenizer.matchStringToken(10)) == null)
                throw new IlvMapFormatException("\"VERSION\" expected at line " +
                                                tokenizer.getCurrentLine());
            // Parsed as a decimal integer; non-integer text throws NumberFormatException.
            fileVersion = Integer.valueOf(versionname).intValue();

            // Loop with an empty body. Each pass tries the clause parsers in order and, through
            // ||, starts again from parseCharset after the first one that matches; the loop ends
            // only when a full pass matches nothing. Clauses may therefore come in any order and
            // more than once: charset, delimiter and columns take the last value, while the unique
            // and index lists accumulate.
            while (parseCharset() ||
                   parseDelimiter() ||
                   parseUnique() ||
                   parseIndex() ||
                   parseCoordSysClause() ||
                   parseTransform() ||
                   parseColumns() );

            // skip everything up to the DATA section
            for (MIFToken token = tokenizer.getNextToken();
                 token != null && token.token != 8;
                 token = tokenizer.getNextToken()) {
            }
            // Reaching the end of input before token 8 also counts as success.
            return true;

        } catch (Error e) {
            return false;
        } catch (NullPointerException e) {
            // The clause parsers use the next token without a null check: the file ended early.
            throw new IlvMapFormatException("Unexpected end of file, line " +
                                            tokenizer.getCurrentLine());
        }
    }


    /**
     * Matches token 6, which the error names TRANSFORM, followed by four comma-separated numbers:
     * x scale, y scale, x offset, y offset. Example: 2, 0, 10, 20 gives scaleX 2, scaleY 1 (a zero
     * scale becomes 1), translateX 10 and translateY 20, after which readCoordinate maps (3, 4) to
     * (16, 24).
     */
    private boolean parseTransform() throws IOException, IlvMapFormatException
    {
        MIFToken token = tokenizer.getNextToken();
        // A token that does not match is put back, so the next parser in parseHeader's loop sees
        // it. The optional clause parsers below follow the same peek-and-put-back shape.
        if (token.token != 6) {
            tokenizer.putBack(token);
            return false;
        } else {
            double[] t = new double[4];

            // With skipComma true a comma must separate the numbers; fewer than four values is an
            // error.
            if (fillDoubles(tokenizer, t, 4, true) != 4)
                throw new IlvMapFormatException(
                    "Missing coefficients in TRANSFORM, line " + tokenizer.getCurrentLine());
            // A later transform clause overwrites all four values.
            hasTransform = true;
            if (t[0] != 0.0)
                scaleX = t[0];
            else
                scaleX = 1.0;
            if (t[1] != 0.0)
                scaleY = t[1];
            else
                scaleY = 1.0;
            translateX = t[2];
            translateY = t[3];
            return true;
        }
    }

    /**
     * After token 5, the next token picks the form. 12 goes to parseCoordSysDefinition, 14 to a
     * non-earth system with bounds, and 18 to a units-only form. 19 and 20 each consume one more
     * token and drop it, and any other token is consumed and dropped on its own. Once token 5 has
     * matched, the method returns true whatever follows, so parseHeader's loop keeps going.
     */
    private boolean parseCoordSysClause() throws IOException, IlvMapFormatException
    {
        MIFToken token = tokenizer.getNextToken();
        if (token.token != 5) {
            tokenizer.putBack(token);
            return false;
        }
        token = tokenizer.getNextToken();
        switch (token.token) {
        case 12:
            return parseCoordSysDefinition();
        case 14:
            return parseNonEarthCoordSys();
        case 18:
            return parseNonEarthUnits();
        case 19:
            token = tokenizer.getNextToken();
            // ignored
            break;
        case 20:
            token = tokenizer.getNextToken();
            // ignored
            break;
        default:
            // ignored
        }
        return true;
    }

    /**
     * Requires token 16, then takes the text of the next token whatever its kind, strips quotes
     * and escapes, and looks up the registered unit by that name. The result goes into unit, which
     * getUnit prefers.
     */
    private boolean parseNonEarthUnits() throws IOException, IlvMapFormatException
    {
        MIFToken t = tokenizer.getNextToken();
        if (t.token != 16) {
            throw new IlvMapFormatException(
                "Missing UNITS in coordsys nonearth, line " + tokenizer.getCurrentLine());
        }
        tokenizer.getNextToken();
        this.unit = IlvUnit.GetRegisteredUnit(parseQuotedString(tokenizer.currentText()));
        return true;
    }

    /**
     * The order is fixed: an optional affine-units clause, the required token 16 with a unit name,
     * then a required bounds clause that sets the corner coordinates. No coordinate system object
     * is created on this path, so isGeoreferenced stays false unless a projection clause sets one.
     */
    private boolean parseNonEarthCoordSys() throws IOException, IlvMapFormatException
    {
        parseAffineUnits();
        MIFToken t = tokenizer.getNextToken();
        if (t.token != 16) {
            throw new IlvMapFormatException(
                "Missing UNITS in coordsys nonearth, line " + tokenizer.getCurrentLine());
        }
        tokenizer.getNextToken();
        this.unit = IlvUnit.GetRegisteredUnit(parseQuotedString(tokenizer.currentText()));
        boolean bounds = parseBounds();
        if (!bounds) {
            throw new IlvMapFormatException(
                "Missing BOUNDS in coordsys nonearth, line " + tokenizer.getCurrentLine());
        }
        return true;
    }



    /**
     * Accepts projection, affine-units and bounds sub-clauses in any order and number, and stops
     * at the first token none of them matches. It returns true even when none matched.
     */
    private boolean parseCoordSysDefinition() throws IOException, IlvMapFormatException {
        while (parseProjection() ||
               parseAffineUnits() ||
               parseBounds());

        return true;
    }

    /**
     * Expects token 17, then two number pairs, each opened by token 30 and closed by token 31: the
     * minimum first, then the maximum. Example: pairs 0, 0 and 100, 50 give upperLeftCorner (0,
     * 50) and lowerRightCorner (100, 0). The pairs are used in the order given, with no sorting.
     */
    private boolean parseBounds() throws IOException, IlvMapFormatException {
        MIFToken token = tokenizer.getNextToken();
        if (token.token != 17) {
            tokenizer.putBack(token);
            return false;
        } else {
            double[] low = new double[2];
            double[] high = new double[2];

            token = tokenizer.getNextToken();
            if (token.token != 30)
                throw new IlvMapFormatException("Incomplete BOUNDS clause, line " + tokenizer.getCurrentLine());
            if (fillDoubles(tokenizer, low, 2, true) != 2)
                throw new IlvMapFormatException("Min coordinates expected, line " + tokenizer.getCurrentLine());
            if ((token = tokenizer.getNextToken()).token != 31)
                throw new IlvMapFormatException("')' expected, line " + tokenizer.getCurrentLine());
            token = tokenizer.getNextToken();
            if (token.token != 30)
                throw new IlvMapFormatException("Incomplete BOUNDS clause, line " + tokenizer.getCurrentLine());

            if (fillDoubles(tokenizer, high, 2, true) != 2)
                throw new IlvMapFormatException("Max coordinates expected, line " + tokenizer.getCurrentLine());
            token = tokenizer.getNextToken();
            if (token.token != 31) 
                throw new IlvMapFormatException("')' expected, line " + tokenizer.getCurrentLine());

            upperLeftCorner = new IlvCoordinate(low[0], high[1]);
            lowerRightCorner = new IlvCoordinate(high[0], low[1]);
            return true;
        }
    }

    /**
     * Expects token 15, token 16, a unit name of kind 9, a comma and six comma-separated numbers.
     * Fewer than six numbers is an error.
     */
    private boolean parseAffineUnits() throws IOException, IlvMapFormatException
    {
        MIFToken token = tokenizer.getNextToken();
        if (token.token != 15) {
            tokenizer.putBack(token);
            return false;
        } else {
            double[] parms = new double[6];

            token = tokenizer.getNextToken();
            if (token.token != 16)
                throw new IlvMapFormatException("Incomplete AFFINE UNITS clause, line " + tokenizer.getCurrentLine());

            token = tokenizer.getNextToken();
            if (token.token != 9)
                throw new IlvMapFormatException("Unit name expected, line " + tokenizer.getCurrentLine());
            // the unit name is read but not used
            String unitName = new String(tokenizer.currentText());

            token = tokenizer.getNextToken();
            if (token.token != 32)
                throw new IlvMapFormatException("Comma separator expected, line " + tokenizer.getCurrentLine());

            if (fillDoubles(tokenizer, parms, 6, true) != 6)
                throw new IlvMapFormatException("Missing parameters in AFFINE UNITS clause, line " + tokenizer.getCurrentLine());

            unitTransformer = new IlvTransformer(
                parms[0], parms[1], parms[2], parms[3], parms[4], parms[5]);
            return true;
        }
    }

    /**
     * Reads a projection type and a datum number. Depending on the datum, it then reads custom
     * datum values, a unit name and optional projection parameters, and asks the coordinate system
     * factory for the result. Any factory exception is rethrown as IlvMapFormatException carrying
     * its text.
     */
    private boolean parseProjection() throws IOException, IlvMapFormatException
    {
        int projType;
        int datum;
        double[] dparams = null;
        double[] ellparams = null;
        MIFToken token = tokenizer.getNextToken();
        if (token.token != 13) {
            tokenizer.putBack(token);
            return false;
        }

        token = tokenizer.getNextToken();
        if (token.token != 10)
            throw new IlvMapFormatException("Projection type expected, line " + tokenizer.getCurrentLine());
        // Integer.valueOf throws NumberFormatException when the text is not an integer;
        // parseHeader does not catch that.
        projType = Integer.valueOf(tokenizer.currentText()).intValue();

        token = tokenizer.getNextToken();
        if (token.token != 32)
            throw new IlvMapFormatException("Comma separator expected, line " + tokenizer.getCurrentLine());

        token = tokenizer.getNextToken();
        if (token.token != 10)
            throw new IlvMapFormatException("Datum spec expected, line " + tokenizer.getCurrentLine());
        datum = Integer.valueOf(tokenizer.currentText()).intValue();

        // A datum with no comma after it is complete only for projection type 1 with a datum other
        // than 999 and 9999. Example: type 1 with datum 104 puts the next token back and builds
        // the system from those two numbers alone. Any other type, or a custom datum, needs the
        // comma.
        token = tokenizer.getNextToken();
        if (token.token != 32) {
            if ((projType != 1 || (datum == 999 || datum == 9999))) {
                throw new IlvMapFormatException("Comma separator expected, line " +
                    tokenizer.getCurrentLine());
            }
            tokenizer.putBack(token);

            try {
                coordinateSystem = coordinateSystemFactory.getCSFromMidMIF(
                    null, projType, datum, null, null, null);
                return true;
            } catch (Exception e) {
                throw new IlvMapFormatException(e.toString());
            }
        }

        // Handle custom datum
        if (datum == 999 || datum == 9999) {
            // Datum 999 takes up to 4 values and 9999 up to 9. When a comma follows the last
            // wanted value, readDoubles consumes it, so the unit name is expected right after. A
            // non-numeric value gives null and an error.
            if (datum == 999)
                dparams = readDoubles(tokenizer,4);
            else if (datum == 9999)
                dparams = readDoubles(tokenizer,9);
            if (dparams == null)
                throw new IlvMapFormatException("Wrong custom datum specs, line " + tokenizer.getCurrentLine());

        }

        // For other datums, the comma after the datum was already consumed by the check above, so
        // both paths reach the unit name at the same point.
        token = tokenizer.getNextToken();
        if (token.token != 9)
            throw new IlvMapFormatException("Unit name expected, line " + tokenizer.getCurrentLine());
        String unitName = new String(tokenizer.currentText());

        token = tokenizer.getNextToken();
        // A comma after the unit name starts up to nine projection parameters; without one, the
        // token is put back and ellparams stays null. The unit name reaches the factory with its
        // quotes and escapes removed.
        if (token.token != 32) { // no parameters
            tokenizer.putBack(token);
        } else {
            ellparams = readDoubles(tokenizer,9);
        }
        try {
            coordinateSystem = coordinateSystemFactory.getCSFromMidMIF(
                null, projType, datum, dparams,
                parseQuotedString(unitName), ellparams);
            return true;
        } catch (Exception e) {
            throw new IlvMapFormatException(e.toString());
        }
    }

    /**
     * Reads up to wantedCount comma-separated numbers of kind 10 or 11 and returns an array sized
     * to what was read. Wanting 4 from 1, 2, 3 followed by a word gives [1, 2, 3] and puts the
     * word back. 1, 2, followed by a word gives null, because a non-number right after a comma
     * discards all values. A non-number in first place also gives null.
     */
    static double[] readDoubles(MIFTokenizer tkzr, int wantedCount) throws IOException,
                                                    IlvMapFormatException {
        double[] out = new double[wantedCount];
        MIFToken token;
        int index = 0;
        while (index < wantedCount) {
            token = tkzr.getNextToken();

            if (!(token.token == 10 || token.token == 11))
                return null;
            else if (token.token == 11)
                out[index] = tkzr.currentDoubleValue();
            else if (token.token == 10)
                out[index] = tkzr.currentDoubleValue();
            index++;

            // A comma after a value is consumed even when that value was the last one wanted; any
            // other token is put back and ends the list.
            token = tkzr.getNextToken();
            if (token.token != 32) {
                tkzr.putBack(token);
                break;
            }
        }

        if (index==0) return null;
        else {
            double[] dedans = new double[index];
            System.arraycopy(out, 0, dedans, 0, index);
            return dedans;
        }
    }

    /**
     * Writes numbers into out from index 0, returns how many were stored and leaves later slots
     * untouched. With skipComma true a comma must follow each value for reading to continue, and
     * the token that ends the list is put back. With skipComma false the numbers are read one
     * after another with nothing between them.
     */
    private static int fillDoubles(MIFTokenizer tkzr, double[] out, int wantedCount, boolean skipComma)
        throws IOException, IlvMapFormatException
    {
        MIFToken token;
        int index = 0;
        while (index < wantedCount) {
            token = tkzr.getNextToken();
            // A non-numeric token that ends the scan is consumed here, not put back; every caller
            // in this class treats a short count as an error.
            if (!(token.token == 10 || token.token == 11))
                return index;
            else if (token.token == 11)
                out[index] = tkzr.currentDoubleValue();
            else if (token.token == 10)
                out[index] = tkzr.currentDoubleValue();
            index++;
            if (skipComma) {
                token = tkzr.getNextToken();
                if (token.token != 32) {
                    tkzr.putBack(token);
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * Reads the list after token 4: integers separated by commas. Example: 1, 3 followed by
     * another keyword appends 1 and 3 to indexes and puts the keyword back. A comma followed by a
     * non-integer is an error.
     */
    private boolean parseIndex() throws IOException, IlvMapFormatException {
        MIFToken token = tokenizer.getNextToken();
        if (token.token != 4) {
            tokenizer.putBack(token);
            return false;
        }
        /* Parse a set of column numbers on which to create index */
        boolean lastItem = false;
        while (!lastItem) {
            if ((token = tokenizer.getNextToken()).token != 10)
                throw new IlvMapFormatException("Index list expected after INDEX keyword, line " + tokenizer.getCurrentLine());
            Integer I = Integer.valueOf(tokenizer.currentText());
            indexes.addElement(I);

            token = tokenizer.getNextToken();
            if (token.token != 32) {
                lastItem = true;
                tokenizer.putBack(token);
            }
        }
        /* We exit once a number is not followed by a comma;
           that token is put back */
        return true;
    }

    /**
     * Reads a column count, then for each column a name token and a type token, and builds
     * parallel name, class and nullable arrays in which every column is nullable. Type 21 must be
     * followed by token 30, a number and token 31. Type 24 must be followed by token 30, a number,
     * a comma, a number and token 31. Types 22 and 23 map to integers, 25 to doubles, 26 to
     * strings and 27 to booleans, with no further tokens.
     */
    private boolean parseColumns() throws IOException, IlvMapFormatException {
        MIFToken token = tokenizer.getNextToken();
        if (token.token != 7) {
            tokenizer.putBack(token);
            return false;
        }
        if ((token = tokenizer.getNextToken()).token != 10)
            throw new IlvMapFormatException("Number expected after COLUMNS keyword, line " + tokenizer.getCurrentLine());
        int fieldCount = Integer.valueOf(tokenizer.currentText()).intValue();
        // A count of zero or less reads no column lines and leaves attributeInfo as it was.
        if (fieldCount <= 0)
            return true;

        String[] propNames = new String[fieldCount];
        Class[] propTypes = new Class[fieldCount];
        boolean[] propNullable = new boolean[fieldCount];
        String charsetName = getJavaCharset();
        for (int i = 0; i < fieldCount; i++) {
            propNullable[i] = true;
            tokenizer.getNextToken();
            // The name is turned into bytes with the platform default charset and decoded again
            // with the Java name of the file's charset; with an unknown charset the platform
            // default is used both ways. A charset name the JVM does not support raises
            // UnsupportedEncodingException, which is an IOException.
            byte[] bytes = tokenizer.currentText().getBytes();
            if (charsetName != null)
                propNames[i] = new String(bytes, charsetName);
            else
                propNames[i] = new String(bytes);
            token = tokenizer.getNextToken();
            if (token.token == 21) {
                propTypes[i] = stringAttributeClass != null
                    ? stringAttributeClass
                    : (stringAttributeClass = classForName("ilog.views.maps.attribute.IlvStringAttribute"));
                if (!tokenizer.matchToken(30) ||
                    !tokenizer.matchToken(10) ||
                    !tokenizer.matchToken(31))
                    throw new IlvMapFormatException("Wrong CHAR attribute definition, line " + tokenizer.getCurrentLine());
            } else if (token.token == 22 || token.token == 23) {
                propTypes[i] = integerAttributeClass != null
                    ? integerAttributeClass
                    : (integerAttributeClass = classForName("ilog.views.maps.attribute.IlvIntegerAttribute"));
            } else if (token.token == 24) {
                propTypes[i] = doubleAttributeClass != null
                    ? doubleAttributeClass
                    : (doubleAttributeClass = classForName("ilog.views.maps.attribute.IlvDoubleAttribute"));
                if (!tokenizer.matchToken(30) ||
                    !tokenizer.matchToken(10) ||
                    !tokenizer.matchToken(32) ||
                    !tokenizer.matchToken(10) ||
                    !tokenizer.matchToken(31))
                    throw new IlvMapFormatException("Wrong DECIMAL attribute definition, line " + tokenizer.getCurrentLine());
            } else if (token.token == 25) {
                propTypes[i] = doubleAttributeClass != null
                    ? doubleAttributeClass
                    : (doubleAttributeClass = classForName("ilog.views.maps.attribute.IlvDoubleAttribute"));
            } else if (token.token == 26) {
                propTypes[i] = stringAttributeClass != null
                    ? stringAttributeClass
                    : (stringAttributeClass = classForName("ilog.views.maps.attribute.IlvStringAttribute"));
            } else if (token.token == 27) {
                propTypes[i] = booleanAttributeClass != null
                    ? booleanAttributeClass
                    : (booleanAttributeClass = classForName("ilog.views.maps.attribute.IlvBooleanAttribute"));
            }
        }
        // A later columns clause replaces the earlier attribute info entirely.
        attributeInfo = new IlvAttributeInfoProperty(propNames, propTypes, propNullable);
        return true;
    }

    /**
     * Same shape as parseIndex, but for token 3, filling uniqueIndexes, which getUniqueList
     * returns as an int array.
     */
    private boolean parseUnique() throws IOException, IlvMapFormatException {
        MIFToken token = tokenizer.getNextToken();
        if (token.token != 3) {
            tokenizer.putBack(token);
            return false;
        }
        /* Parse a set of column numbers which uniquely identfy
           any row in the file */
        boolean lastItem = false;
        while (!lastItem) {
            if ((token = tokenizer.getNextToken()).token != 10)
                throw new IlvMapFormatException("Index list expected after UNIQUE keyword, line " + tokenizer.getCurrentLine());
            Integer I = Integer.valueOf(tokenizer.currentText());
            uniqueIndexes.addElement(I);

            token = tokenizer.getNextToken();
            if (token.token != 32) {
                lastItem = true;
                tokenizer.putBack(token);
            }
        }
        /* We exit once a number is not followed by a comma;
           that token is put back */
        return true;
    }

    /**
     * The delimiter token keeps its quotes. With three or more characters the second one is taken,
     * so a quoted comma of length 3 gives ','. A single bare character is used as is. Any other
     * length, such as 2, leaves the delimiter unchanged.
     */
    private boolean parseDelimiter() throws IOException, IlvMapFormatException {
        /* Parse the DELIMITER clause of the header */
        MIFToken token = tokenizer.getNextToken();
        if (token.token != 2) {
            tokenizer.putBack(token);
            return false;
        }
        if ((token = tokenizer.getNextToken()).token != 9)
            throw new IlvMapFormatException("Delimiter definition expected after DELIMITER keyword, line "
                                            + tokenizer.getCurrentLine());
        String del = tokenizer.currentText();
        if (del.length() >= 3)
            delimiter = del.charAt(1); // quoted delimiter
        else if (del.length() == 1)
            delimiter = del.charAt(0);
        return true;
    }

    /**
     * The name loses its surrounding quotes and backslash escapes through parseQuotedString, then
     * overwrites the default.
     */
    private boolean parseCharset() throws IOException, IlvMapFormatException {
        MIFToken token = tokenizer.getNextToken();
        if (token.token != 1) {
            tokenizer.putBack(token);
            return false;
        }
        if ((token = tokenizer.getNextToken()).token != 9)
            throw new IlvMapFormatException("Charset name expected after CHARSET keyword, line "
                                            + tokenizer.getCurrentLine());
        charset = parseQuotedString(tokenizer.currentText());
        return true;
    }


    /**
     * Matches token 33 followed by token 30, three integers separated by commas and token 31. The
     * three integers go in order to the pen factory's getLineStyle, and the result is stored under
     * PEN_STYLE_NAME. Any misplaced token throws. If token 33 is absent, the token is put back and
     * false is returned, which ends the trailing-clause loops in the object readers.
     */
    private boolean parsePen(MIFTokenizer tokenizer, IlvMapFeature feature) throws 
        IOException {
        MIFToken token = tokenizer.getNextToken();
        Integer pW;
        Integer pS;
        Integer pC;

        if (token  == null || token.token != 33)
        {
            tokenizer.putBack(token);
            return false;
        }
        if ((token = tokenizer.getNextToken()).token != 30)
            throw new IlvMapFormatException("Wrong PEN definition, line " + tokenizer.getCurrentLine());
        if ((token = tokenizer.getNextToken()).token != 10)
            throw new IlvMapFormatException("Wrong PEN definition, line " + tokenizer.getCurrentLine());
        pW = tokenizer.currentIntValue();
        if ((token = tokenizer.getNextToken()).token != 32)
            throw new IlvMapFormatException("Wrong PEN definition, line " + tokenizer.getCurrentLine());
        if ((token = tokenizer.getNextToken()).token != 10)
            throw new IlvMapFormatException("Wrong PEN definition, line " + tokenizer.getCurrentLine());
        pS = tokenizer.currentIntValue();
        if ((token = tokenizer.getNextToken()).token != 32)
            throw new IlvMapFormatException("Wrong PEN definition, line " + tokenizer.getCurrentLine());
        if ((token=tokenizer.getNextToken()).token != 10)
            throw new IlvMapFormatException("Wrong PEN definition, line " + tokenizer.getCurrentLine());
        pC = tokenizer.currentIntValue();
        if ((token=tokenizer.getNextToken()).token != 31)
            throw new IlvMapFormatException("Wrong PEN definition, line " + tokenizer.getCurrentLine());

        // Goes through getPenFactory, so a factory set with setPenFactory applies to pens read
        // after that call.
        feature.setProperty(PEN_STYLE_NAME, getPenFactory().getLineStyle(pW.intValue(), pS.intValue(), pC.intValue()));
        return true;
    }

    /**
     * Consumes token 39 and two numbers of kind 10 or 11. The numbers are checked and discarded
     * and do not affect the geometry.
     */
    private boolean parseCenter(MIFTokenizer tokenizer) throws IOException {
        MIFToken token = tokenizer.getNextToken();
        if (token  == null || token.token != 39)
        {
            tokenizer.putBack(token);
            return false;
        }
        if ((token=tokenizer.getNextToken()).token != 11 &&
            token.token != 10)
            throw new IlvMapFormatException("X coordinate expected after CENTER keyword " +
                                            ", line " + tokenizer.getCurrentLine());

        if ((token=tokenizer.getNextToken()).token != 11 &&
            token.token != 10)
            throw new IlvMapFormatException("Y coordinate expected after CENTER keyword " +
                                            ", line " + tokenizer.getCurrentLine());
        return true;
    }

    /**
     * Consumes a lone token 36 with nothing after it; readPolyline accepts it among its trailing
     * clauses.
     */
    private boolean parseNullMarker(MIFTokenizer tokenizer) throws IOException {
        MIFToken token = tokenizer.getNextToken();
        if (token  == null || token.token != 36)
        {
            tokenizer.putBack(token);
            return false;
        }
        return true;
    }

    /**
     * Matches token 38, token 30, a pattern number and a fore color, then optionally a comma and a
     * back color, before token 31. Without a back color the area style is built as transparent,
     * with a null background. Example: pattern 2 with color 255 gives a solid fill of new
     * Color(255), which is pure blue.
     */
    private boolean parseBrush(MIFTokenizer tokenizer, IlvMapFeature feature) throws IOException {
        MIFToken token = tokenizer.getNextToken();
        if (token  == null || token.token != 38)
        {
            tokenizer.putBack(token);
            return false;
        }
        String pP = null;
        String fc = null;
        String bc = null;
        if ((token = tokenizer.getNextToken()).token != 30 ||
            (pP = tokenizer.matchStringToken(10)) == null ||
            (token = tokenizer.getNextToken()).token != 32 ||
            (fc = tokenizer.matchStringToken(10)) == null)
            throw new IlvMapFormatException("Wrong BRUSH definition, line " + tokenizer.getCurrentLine());
        token = tokenizer.getNextToken();
        if (token.token == 32) {
            bc = tokenizer.matchStringToken(10);
            if (bc == null)
                throw new IlvMapFormatException("Wrong BRUSH backcolor definition, line " + tokenizer.getCurrentLine());
            token = tokenizer.getNextToken();
        }
        if (token.token != 31)
            throw new IlvMapFormatException("Wrong BRUSH definition, line " + tokenizer.getCurrentLine());
        IlvMapAreaRenderingStyle ast = null;
        if(bc != null){
            ast = createAreaStyle(Integer.valueOf(pP).intValue(),Integer.valueOf(fc).intValue(),Integer.valueOf(bc).intValue(), false);
        }else {
            ast = createAreaStyle(Integer.valueOf(pP).intValue(),Integer.valueOf(fc).intValue(),0, true);
        } 

        feature.setProperty(BRUSH_STYLE_NAME, ast);
        return true;
    }


    /**
     * Optional symbol clause after a point: token 29 and token 30, then one of two forms. If the
     * first value is of kind 9, three comma-number pairs and token 31 are checked and no style is
     * set. Otherwise an integer code, color and size build a point style, and a comma after the
     * size brings a font name, integer style and rotation that replace it with a font-character
     * style.
     */
    private boolean parseSymbol(MIFTokenizer tokenizer, IlvMapFeature feature) throws IOException {
        MIFToken token;
        if (!tokenizer.matchToken(29)) return false;
        if (!tokenizer.matchToken(30))
            throw new IlvMapFormatException("Wrong Symbol definition, line " + tokenizer.getCurrentLine());

        IlvMapPointRenderingStyle pst=null;
        if ((token = tokenizer.getNextToken()).token == 9) {
            // the definition is checked but no style is created
            if ((token = tokenizer.getNextToken()).token != 32 ||
                (token = tokenizer.getNextToken()).token != 10 ||
                (token = tokenizer.getNextToken()).token != 32 ||
                (token = tokenizer.getNextToken()).token != 10 ||
                (token = tokenizer.getNextToken()).token != 32 ||
                (token = tokenizer.getNextToken()).token != 10 ||
                (token = tokenizer.getNextToken()).token != 31)
                throw new IlvMapFormatException("Wrong Symbol definition, line " + tokenizer.getCurrentLine());
        } else if (token.token != 10)
            throw new IlvMapFormatException("Wrong Symbol definition, line " + tokenizer.getCurrentLine());
        else {
            int sCode = tokenizer.currentIntValue();
            String sColor = null,
                sSize = null,
                fontName = null,
                fontStyle = null,
                rotation = null;
            if (!tokenizer.matchToken(32) ||
                (sColor = tokenizer.matchStringToken(10)) == null ||
                !tokenizer.matchToken(32) ||
                (sSize = tokenizer.matchStringToken(10)) == null)
                throw new IlvMapFormatException("Wrong Symbol definition, line " + tokenizer.getCurrentLine());
            // Built first so the short form has a style; the font form below overwrites pst.
            pst = createPointStyle(sCode, Integer.parseInt(sColor), Integer.parseInt(sSize));
            // When no comma follows the size, this token is consumed as the end of the clause.
            if ((token = tokenizer.getNextToken()).token == 32) {
                if (// font name: a string or a quoted string
                    (fontName = tokenizer.matchStringToken(9)) == null ||
                    (token = tokenizer.getNextToken()).token != 32 ||
                    // font style.
                    (fontStyle = tokenizer.matchStringToken(10)) == null ||
                    (token = tokenizer.getNextToken()).token != 32 ||
                    // rotation.
                    (rotation = tokenizer.matchStringToken(10,11)) == null ||
                    // then RP (we haven't match the token yet)
                    (token = tokenizer.getNextToken()).token != 31)
                
                    throw new IlvMapFormatException("Wrong Symbol definition, line " + tokenizer.getCurrentLine());
                pst = createSymbolStyle(sCode, Integer.parseInt(sColor), Integer.parseInt(sSize),
                                      parseQuotedString(fontName), Integer.parseInt(fontStyle), Double.parseDouble(rotation));


            }
        } if(pst != null)
            feature.setProperty(SYMBOL_STYLE_NAME,pst);

        return true;
    }

    /* Read in a region */
    private IlvMapGeometry readRegion(MIFTokenizer tokenizer, IlvMapFeature feature) 
        throws IOException {
        // Reads a region count, then for each region a point count and that many coordinates. Each
        // region becomes one polygon with a single ring, and all of them go into an
        // IlvMapMultiArea. Pen, brush and center clauses may follow in any order.
        int regcount,
            ptcount;

        String s = tokenizer.matchStringToken(10);
        if (s == null)
            throw new IlvMapFormatException("Region count expected after REGION keyword, line "
                                            + tokenizer.getCurrentLine());
        
        IlvMapMultiArea geom = new IlvMapMultiArea();
        regcount = Integer.valueOf(s).intValue();
        
        IlvMapLineString line = null;
        IlvPoolOfCoordinate coordinatePool = this.coordinatePool;
        // The pool is reset once per region object, so the coordinates of all its rings take
        // consecutive slots, and the same IlvCoordinate objects are handed out again for the next
        // region or polyline.
        coordinatePool.reset();
        for (int r = 0; r < regcount; r++) {
            s = tokenizer.matchStringToken(10);
            if (s == null)
                throw new IlvMapFormatException("Point count expected at line " + tokenizer.getCurrentLine());
            // Only the region count is checked; a point count of 0 or less adds a polygon whose
            // ring has no points.
            ptcount = Integer.valueOf(s).intValue();
            line = new IlvMapLineString();
            for (int cpt = 0; cpt < ptcount; cpt++) {
                IlvCoordinate c = coordinatePool.get();
                readCoordinate(tokenizer, c);
                line.addPoint(c);                
            }
            geom.addArea(new IlvMapPolygon(new IlvMapSegmentRing(line)));
        }
        while ((parsePen(tokenizer,feature) || parseBrush(tokenizer,feature) || parseCenter(tokenizer)));
        // A single region is returned as a plain polygon rather than a one-element multi-area.
        if (geom.getCardinal() == 0)
            throw new IlvMapFormatException("Region count expected to be greater than 0, line "
                                            + tokenizer.getCurrentLine());
        // A region count of 1 returns that IlvMapPolygon itself, and a count of 3 returns the
        // multi-area. A count of 0 or less is rejected above, after the trailing clauses have
        // already been read.
        return (geom.getCardinal() > 1) ? geom : geom.getArea(0);
    }


    // Read in a point
    private IlvMapGeometry readPoint(MIFTokenizer tokenizer, IlvMapFeature feature) throws IOException,
                                                   IlvMapFormatException {
        // A point gets its own IlvCoordinate rather than a pool slot; the optional symbol clause
        // adds a style property.
        IlvCoordinate point = new IlvCoordinate();
        readCoordinate(tokenizer, point);
        parseSymbol(tokenizer, feature);
        return new IlvMapPoint(point);
    }

    // Multiple and plain polylines
    private IlvMapGeometry readPolyline(MIFTokenizer tokenizer, IlvMapFeature feature)
        throws IOException, IlvMapFormatException {
        // Reads an optional token 35 with a part count (1 when absent), then for each part a
        // positive point count and its coordinates. All coordinates of the object fill consecutive
        // pool slots, and each part becomes a line string over its slice of the pool array.
        // Example: two parts with 3 and 2 points use slots 0 to 2 and 3 to 4, giving strings at
        // offset 0 with count 3 and at offset 3 with count 2.
        String s;
        int
            partCount = 1,
            ptCount = 0;

        if (tokenizer.matchToken(35)) {
            s = tokenizer.matchStringToken(10);
            if (s == null)
                throw new IlvMapFormatException("Count expected after MULTIPLE keyword, line "
                                                + tokenizer.getCurrentLine());
            partCount = Integer.valueOf(s).intValue();
        }
        IlvMapMultiCurve geom = new IlvMapMultiCurve();
        IlvPoolOfCoordinate coordinatePool = this.coordinatePool;
        coordinatePool.reset();
        // Is 0 right after reset and marks where the current part's slice starts.
        int lastIndex = coordinatePool.getCount();

        for (int r = 0; r < partCount; r++) {

            if (tokenizer.getNextToken().token != 10)
                throw new IlvMapFormatException("Point count expected at line " + tokenizer.getCurrentLine());
            ptCount = tokenizer.currentIntValue();
            if (ptCount <= 0)
                throw new IlvMapFormatException("Point count expected to be greater that 0 at line "
                                                + tokenizer.getCurrentLine());
            for (int i = 0; i < ptCount; i++) {
                IlvCoordinate c = coordinatePool.get();
                readCoordinate(tokenizer, c);
            }
            int nextIndex = coordinatePool.getCount();
            // getArray is read only after the part's points were taken, so the array passed in
            // already holds every slot of this slice, even if get had to grow the pool.
            geom.addCurve(new IlvMapLineString(lastIndex, nextIndex - lastIndex, coordinatePool.getArray()));
            lastIndex = nextIndex;
        }

        while (parsePen(tokenizer, feature) || parseNullMarker(tokenizer));

        // A single part comes back as its IlvMapLineString and several parts as the multi-curve;
        // pen clauses and token 36 are consumed first, in any order.
        return (geom.getCardinal() > 1) ? geom : geom.getCurve(0);
    }

    private IlvMapGeometry readLine(MIFTokenizer tokenizer, IlvMapFeature feature)
        throws IOException, IlvMapFormatException
    {
        // start point
        IlvCoordinate startCoord = new IlvCoordinate();
        // The two coordinates give a one-segment line string, and pen clauses may follow.
        readCoordinate(tokenizer, startCoord);
        // end point
        IlvCoordinate endCoord = new IlvCoordinate();
        readCoordinate(tokenizer, endCoord);
        
        IlvMapLineString line = new IlvMapLineString(startCoord);
        line.lineTo(endCoord);
        
        while (parsePen(tokenizer, feature));
        return line;
    }

    private IlvMapGeometry readRectangle(MIFTokenizer tokenizer, IlvMapFeature feature)
        throws IOException, IlvMapFormatException
    {
        // read coordinates of rectangle
        IlvCoordinate startCoord = new IlvCoordinate();
        // The two coordinates read are opposite corners; the other two corners are made by
        // swapping their x and y values, and the ring closes by returning to the start. Example:
        // (0, 0) and (4, 2) give the path (0, 0), (4, 0), (4, 2), (0, 2), (0, 0).
        readCoordinate(tokenizer, startCoord);
        IlvCoordinate endCoord = new IlvCoordinate();
        readCoordinate(tokenizer, endCoord);
        
        IlvCoordinate coord1 = new IlvCoordinate();
        coord1.x = endCoord.x;
        coord1.y = startCoord.y;
        
        IlvCoordinate coord2 = new IlvCoordinate();
        coord2.x = startCoord.x;
        coord2.y = endCoord.y;
        
        IlvMapLineString line = new IlvMapLineString(startCoord);
        line.lineTo(coord1);
        line.lineTo(endCoord);
        line.lineTo(coord2);
        line.lineTo(startCoord);
        
        // Pen and brush clauses may follow in any order and are stored on the feature.
        while (parsePen(tokenizer, feature) ||
               parseBrush(tokenizer, feature));
        
        IlvMapSegmentRing regArea = new IlvMapSegmentRing(line);
        IlvMapPolygon polygon = new IlvMapPolygon(regArea);
        return polygon;
    }


    /**
     * Matches token 54 and token 30, then a font name, comma, style, comma, size, comma and fore
     * color, then an optional comma and back color, and token 31. Any shorter or misordered list
     * throws "Wrong FONT definition". The font name is unquoted and unescaped. Colors go through
     * java.awt.Color(int), which reads the low 24 bits as RGB, so 16711680 is red.
     */
    private boolean parseFont(MIFTokenizer tokenizer) throws IOException {
        MIFToken token = tokenizer.getNextToken();
        String fontname = null;
        
        if (token != null && token.token == 54) {
            if (tokenizer.matchToken(30) &&
                ((fontname = tokenizer.matchStringToken(9)) != null) &&
                tokenizer.matchToken(32)) {
                String fontstyle = null;
                String fontcolor = null;
                String fontbackcolor = null;
                String fontsize = null;
                fontstyle = tokenizer.matchStringToken(10);
                if (fontstyle != null &&
                    tokenizer.matchToken(32) &&
                    (fontsize = tokenizer.matchStringToken(10)) != null &&
                    tokenizer.matchToken(32) && 
                    (fontcolor=tokenizer.matchStringToken(10)) != null) {
                    if(tokenizer.matchToken(32)){
                        fontbackcolor=tokenizer.matchStringToken(10);
                    }
                    // the font size is parsed but not applied
                    Double.parseDouble(fontsize);
                    int italic = 0;
                    int bold = 0;
                    Font font = new Font(parseQuotedString(fontname), italic | bold, 12);
                    // Writes into textStyle, so parseTextStyle must have created it before this
                    // runs.
                    textStyle.setFont(font);
                    textStyle.setFillPaint(new Color(Integer.parseInt(fontcolor)));
                    // Without a back color the background paint is set to null.
                    if(fontbackcolor != null)
                        textStyle.setBackgroundPaint(new Color(Integer.parseInt(fontbackcolor)));
                    else
                        textStyle.setBackgroundPaint( null);
                    if(!tokenizer.matchToken(31)) {
                        throw new IlvMapFormatException("'(' expected at line " + tokenizer.getCurrentLine());
                    }
                    return true;

                }
            }
            throw new IlvMapFormatException("Wrong FONT definition line " + tokenizer.getCurrentLine());
        } else {
            tokenizer.putBack(token);
            return false;
        }
    }

    /**
     * Token 42 followed by one number of kind 10 or 11 sets the style's interline spacing,
     * narrowed to float.
     */
    private boolean parseTextSpacing(MIFTokenizer tokenizer) throws IOException {
        MIFToken token = tokenizer.getNextToken();
        if (token != null && token.token == 42) {
            double interline;
            token = tokenizer.getNextToken();
            if (token != null &&
                (token.token == 11 || token.token == 10)) {
                interline = tokenizer.currentDoubleValue();
                textStyle.setInterline((float) interline);
            } else {
                throw new IlvMapFormatException("Wrong text spacing definition, line " +
                                                tokenizer.getCurrentLine());
            }

            return true;
        } else {
            tokenizer.putBack(token);
            return false;
        }
    }

    /**
     * Token 43 followed by token 44, 45 or 39 sets alignment 2, 4 or 0 respectively; any other
     * token after 43 is an error. Token 39 is the same code that parseCenter matches.
     */
    private boolean parseTextJustify(MIFTokenizer tokenizer) throws IOException {
        MIFToken token = tokenizer.getNextToken();
        if (token != null && token.token == 43) {
            token = tokenizer.getNextToken();
            if (token != null &&
                (token.token == 44 ||
                 token.token == 39 ||
                 token.token == 45)) {
                switch (token.token) {
                case 44:
                    textStyle.setAlignment(2);
                    break;
                case 45:
                    textStyle.setAlignment(4);
                    break;
                case 39:
                    textStyle.setAlignment(0);
                    break;
                default:
                }
            } else {
                throw new IlvMapFormatException("Wrong text justify definition, line " +
                                                tokenizer.getCurrentLine());
            }
            return true;
        } else {
            tokenizer.putBack(token);
            return false;
        }
    }

    /**
     * Token 46 followed by a number sets the style angle with its sign reversed, so 30 in the file
     * becomes -30.
     */
    private boolean parseTextAngle(MIFTokenizer tokenizer) throws IOException {
        MIFToken token = tokenizer.getNextToken();
        if (token != null && token.token == 46) {
            double angle;
            token = tokenizer.getNextToken();
            if (token != null &&
                (token.token == 11 || token.token == 10)) {
                angle = tokenizer.currentDoubleValue();
                textStyle.setAngle(-angle);
            } else {
                throw new IlvMapFormatException("Wrong text angle definition, line " +
                                                tokenizer.getCurrentLine());
            }
            return true;
        } else {
            tokenizer.putBack(token);
            return false;
        }
    }

    /**
     * Matches token 47, then 48, then 49 or 50, then one coordinate. The coordinate is read,
     * passing through any transform, and discarded.
     */
    private boolean parseTextLine(MIFTokenizer tokenizer) throws IOException {
        MIFToken token = tokenizer.getNextToken();

        if (token != null && token.token == 47) {
            token = tokenizer.getNextToken();
            if (token != null && token.token == 48) {
                token = tokenizer.getNextToken();
                if (token != null &&
                    (token.token == 49 ||
                     token.token == 50)) {
                    // the label line end point is read but not used
                    IlvCoordinate fromPt = new IlvCoordinate();
                    readCoordinate(tokenizer, fromPt);
                    return true;
                } else {
                    throw new IlvMapFormatException("Line style expected, line " +
                                                    tokenizer.getCurrentLine());
                }
            } else {
                throw new IlvMapFormatException("Expected LINE keyword after label, line " +
                                                tokenizer.getCurrentLine());
            }
        } else {
            tokenizer.putBack(token);
            return false;
        }
    }

    /**
     * Lets the font, spacing, justify, angle and line sub-parsers run in any order until none
     * matches. Returns true if at least one matched, so readText attaches the style only when the
     * file gave a text clause.
     */
    private boolean parseTextStyle(MIFTokenizer tokenizer, IlvMapFeature feature) throws IOException {
        boolean matched = false;
        // A fresh style for each text object replaces the field, so a style already stored on an
        // earlier feature is not changed by later text objects. Attachment 5 is set only when text
        // compatibility is off.
        textStyle = new IlvMapTextRenderingStyle();
        if(!textCompatibility)
        	textStyle.setAttachment(5);
        while (true) {
            if (parseFont(tokenizer) ||
                parseTextSpacing(tokenizer) ||
                parseTextJustify(tokenizer) ||
                parseTextAngle(tokenizer) ||
                parseTextLine(tokenizer))
                matched = true;
            else
                break;
        }
        return matched;
    }

    private IlvMapGeometry readText(MIFTokenizer tokenizer, IlvMapFeature feature) 
        throws IOException {
        // The text comes first as a kind 9 token with quotes and escapes removed, followed by two
        // corner coordinates and the optional style clauses.
        String txt = tokenizer.matchStringToken(9);

        if (txt == null)
            throw new IlvMapFormatException("Text expected after TEXT keyword, line "
                                            + tokenizer.getCurrentLine());
        
        txt = parseQuotedString(txt);
        IlvCoordinate p1 = new IlvCoordinate();
        readCoordinate(tokenizer, p1);        
        IlvCoordinate p2 = new IlvCoordinate();
        readCoordinate(tokenizer, p2);

        
        if(parseTextStyle(tokenizer,feature))
            feature.setProperty(TEXT_STYLE_NAME, textStyle);

        // The two corners may come in any order; they are sorted into an upper left with the
        // smaller x and larger y and a lower right with the larger x and smaller y. Example: p1
        // (10, 5) and p2 (2, 9) give upper left (2, 9), lower right (10, 5), width 8 and height 4.
        double width = Math.abs(p1.x-p2.x);
        double height = Math.abs(p1.y-p2.y);

        IlvCoordinate upLeftTxt = new IlvCoordinate(p1);
        if(p2.x < p1.x)
            upLeftTxt.x = p2.x;
        if(p2.y > p1.y)
            upLeftTxt.y = p2.y;

        IlvCoordinate botRightTxt = new IlvCoordinate(p2);
        if(p1.x > p2.x)
            botRightTxt.x = p1.x;
        if(p1.y < p2.y)
            botRightTxt.y = p1.y;

        
        IlvMapText textLabel;
        // In compatibility mode the label sits at the rectangle's center, (6, 7) in the example
        // above, and keeps no rectangle. Otherwise it is anchored at the upper-left corner and
        // carries an IlvRect of that width and height, narrowed to float.
        if (textCompatibility) {
            IlvCoordinate c = new IlvCoordinate((upLeftTxt.x + botRightTxt.x) / 2, (upLeftTxt.y + botRightTxt.y) / 2);
         	textLabel = new IlvMapText(c, txt);
        } else {
            IlvCoordinate pt=new IlvCoordinate(upLeftTxt.x, upLeftTxt.y);
            textLabel = new IlvMapText(pt, txt);
         	textLabel.setPoint(pt);
         	textLabel.setRectangle(new IlvRect((float)upLeftTxt.x,(float)upLeftTxt.y,(float)width,(float)height));
        }
        return textLabel;
    }


    /**
     * Reads two corner coordinates, then two angles one after another with no comma (fillDoubles
     * with skipComma false), then optional pens. Corners and angles go to IlvMapEllipse in the
     * order read.
     */
    private IlvMapGeometry readArc(MIFTokenizer tokenizer, IlvMapFeature feature) throws IOException {

        // Read in the two bounding points
        IlvCoordinate upLeftArc = new IlvCoordinate();
        readCoordinate(tokenizer, upLeftArc);

        IlvCoordinate botRightArc = new IlvCoordinate();
        readCoordinate(tokenizer, botRightArc);

        // Read in starting and ending angles
        double[] angles = new double[2];
        
        if (fillDoubles(tokenizer, angles, 2, false) != 2)
            throw new IlvMapFormatException("Beginning and ending angle expected, line " + tokenizer.getCurrentLine());
        IlvMapEllipse ellipse = new IlvMapEllipse(upLeftArc, botRightArc, angles[0], angles[1]);
        while(parsePen(tokenizer, feature));
        return ellipse;
    }

    /**
     * Builds an ellipse with both angles 0 and wraps it in an IlvMapEllipseRing and an
     * IlvMapPolygon; pen and brush clauses may follow in any order.
     */
    private IlvMapGeometry readEllipse(MIFTokenizer tokenizer, IlvMapFeature feature) throws IOException {
        IlvCoordinate upLeftEl = new IlvCoordinate();
        readCoordinate(tokenizer,  upLeftEl);

        IlvCoordinate botRightEl = new IlvCoordinate();
        readCoordinate(tokenizer, botRightEl);
        IlvMapEllipse geo = new IlvMapEllipse(upLeftEl, botRightEl, 0., 0.);
        IlvMapEllipseRing area = new IlvMapEllipseRing(geo);
        while(parsePen(tokenizer, feature) ||
              parseBrush(tokenizer, feature));
        return new IlvMapPolygon(area);
    }

   /**
    * Builds a closed outline in this order: upper-left arc, top side, upper-right arc, right side,
    * lower-right arc, bottom side, lower-left arc, left side. The rounding radius is capped at
    * half the smaller side. Example: corners (0, 10) and (20, 0) with rounding 8 give width 20 and
    * height 10, so the cap is 5 and rounding becomes 5.
    */
   private IlvMapGeometry readRoundRect(MIFTokenizer tokenizer, IlvMapFeature feature) throws IOException {
        // Read in the two bounding points
        IlvCoordinate upLeftRR = new IlvCoordinate();
        readCoordinate(tokenizer, upLeftRR);
        IlvCoordinate botRightRR = new IlvCoordinate();
        readCoordinate(tokenizer, botRightRR);
        MIFToken t = tokenizer.getNextToken();
        if (t == null || (t.token != 11 && t.token != 10))
            throw new IlvMapFormatException("Wrong rounding definition, line " + tokenizer.getCurrentLine());
        double rounding = tokenizer.currentDoubleValue();
        double width = Math.abs(upLeftRR.x-botRightRR.x);
        double height = Math.abs(upLeftRR.y-botRightRR.y);
        double maxRay=width/2;
        if(height/2 < maxRay)
            maxRay=height/2;
        if(rounding>maxRay)
            rounding=maxRay;

        // Corners are sorted the same way as in readText, so the two points may come in any order.
        IlvCoordinate upLeftArea = new IlvCoordinate(upLeftRR);
        if(botRightRR.x < upLeftRR.x)
            upLeftArea.x = botRightRR.x;
        if(botRightRR.y > upLeftRR.y)
            upLeftArea.y = botRightRR.y;

        IlvCoordinate botRightArea = new IlvCoordinate(botRightRR);
        if(upLeftRR.x > botRightRR.x)
            botRightArea.x=upLeftRR.x;
        if(upLeftRR.y<botRightRR.y)
            botRightArea.y=upLeftRR.y;

        IlvCoordinate fromP,toP,upLeftP;
   
        IlvMapCurveString area = new IlvMapCurveString(); 
        // Each arc is given by its two ends and a middle point on the corner circle of radius
        // rounding, placed at 45 degrees using cos(pi/4). For the upper-left arc in the example
        // above, the ends are (0, 5) and (5, 10), and the middle is (5 - 3.536, 5 + 3.536) =
        // (1.464, 8.536) on the circle centred at (5, 5).
        double cste = Math.cos(Math.PI/4);

        // upLeft corner
        fromP = new IlvCoordinate(upLeftArea.x,upLeftArea.y - rounding);
        toP = new IlvCoordinate(upLeftArea.x + rounding,upLeftArea.y);
        upLeftP = new IlvCoordinate(fromP.x + (rounding - rounding*cste), fromP.y + (rounding*cste));
        area.joinSegment( new IlvMapArcSegment(fromP, upLeftP, toP));
        // upper line
        fromP = new IlvCoordinate(upLeftArea.x + rounding,upLeftArea.y);
        toP = new IlvCoordinate(botRightArea.x-rounding,upLeftArea.y);
        area.joinSegment( new IlvMapLinearSegment(fromP, toP));

        // upRight corner
        fromP = new IlvCoordinate(botRightArea.x - rounding, upLeftArea.y);
        toP = new IlvCoordinate(botRightArea.x,upLeftArea.y - rounding);
        upLeftP = new IlvCoordinate(botRightArea.x - rounding + (rounding*cste), upLeftArea.y - rounding + (rounding*cste));
        area.joinSegment( new IlvMapArcSegment(fromP, upLeftP, toP));

        // right line
        fromP=new IlvCoordinate(botRightArea.x, upLeftArea.y - rounding);
        toP=new IlvCoordinate(botRightArea.x,botRightArea.y + rounding);
        area.joinSegment( new IlvMapLinearSegment(fromP, toP));

        // botRight corner
        fromP = new IlvCoordinate(botRightArea.x, botRightArea.y + rounding);
        toP = new IlvCoordinate(botRightArea.x - rounding, botRightArea.y);
        upLeftP = new IlvCoordinate(botRightArea.x - rounding + (rounding*cste), botRightArea.y + rounding - (rounding*cste));
        area.joinSegment( new IlvMapArcSegment(fromP, upLeftP, toP));

        // inferior line
        fromP=new IlvCoordinate(botRightArea.x - rounding, botRightArea.y);
        toP=new IlvCoordinate(upLeftArea.x + rounding, botRightArea.y);
        area.joinSegment( new IlvMapLinearSegment(fromP, toP));
        
        // botLeft Corner
        fromP = new IlvCoordinate(upLeftArea.x + rounding, botRightArea.y);
        toP = new IlvCoordinate(upLeftArea.x, botRightArea.y + rounding);
        upLeftP = new IlvCoordinate(upLeftArea.x + rounding - (rounding*cste), botRightArea.y + rounding - (rounding*cste));
        area.joinSegment( new IlvMapArcSegment(fromP, upLeftP, toP));

        //left line
        fromP = new IlvCoordinate(upLeftArea.x, botRightArea.y + rounding);
        toP = new IlvCoordinate(upLeftArea.x, upLeftArea.y - rounding);
        area.joinSegment( new IlvMapLinearSegment(fromP, toP));
        // Pen and brush clauses may follow in any order and are stored on the feature.
        while (parsePen(tokenizer, feature) ||
               parseBrush(tokenizer, feature)) ;
        return  new IlvMapPolygon(new IlvMapSegmentRing(area));
    }


    /** 
     * Returns the next graphical feature. Successive calls to {@code getNextFeature} 
     * return new features until no more features are available. To check if the reader contains more
     * features, manually call {@code getNextFeature} until it returns
     * {@code null}, and reset the stream if necessary.
     * @return An {@link IlvMapFeature} object or {@code null}.
     * @throws IOException If an I/O error occurs.
     * @throws IlvMapFormatException If the input MIF stream contains invalid data.
     * @see #dispose
     */
    public IlvMapFeature getNextFeature() throws IOException, IlvMapFormatException {
        // Returns null when no token remains at the start of an object.
        try {
            return readNextFeature();
        } catch (NullPointerException e) {
            // The object readers use the next token without a null check: the file ended early.
            throw new IlvMapFormatException("Unexpected end of file, line " +
                                            tokenizer.getCurrentLine());
        }
    }

    /**
     * Reads one object token and dispatches on it: 37 to readRegion, 48 to readLine, 28 to
     * readPoint, 34 to readPolyline, 51 to readRectangle, 41 to readText, 40 to readArc, 53 to
     * readEllipse and 52 to readRoundRect. Any token not listed throws.
     */
    private IlvMapFeature readNextFeature() throws IOException, IlvMapFormatException {        
        IlvMapGeometry geometry = null;
        // Local copy of the field, passed to each reader method as its tokenizer parameter.
        MIFTokenizer tokenizer = this.tokenizer;
        MIFToken token = tokenizer.getNextToken();

        if (token == null)
            return null;

        // Properties from the previous object are cleared before the readers add pen, brush,
        // symbol or text styles.
        feature.removeAllProperties();
        switch (token.token) {
        case 37:
            geometry = readRegion(tokenizer, feature);
            break;
        case 48:
            geometry = readLine(tokenizer, feature);
            break;
        case 28:
            geometry = readPoint(tokenizer, feature);
            break;
        case 34:
            geometry = readPolyline(tokenizer, feature);
            break;
        case 51:
            geometry = readRectangle(tokenizer, feature);
            break;
        case 41:
            geometry = readText(tokenizer, feature);
            break;
        case 40:
            geometry = readArc(tokenizer, feature);
            break;
        case 53:
            geometry = readEllipse(tokenizer, feature);
            break;
        case 52:
            geometry = readRoundRect(tokenizer, feature);
            break;
        // This object type is consumed with no geometry; the feature is returned without one, so
        // that reading goes on and the MID record of the object stays paired with it.
        case 55:
            // ignored
            break;
        default:
             throw new IlvMapFormatException("unknown type " + token +
                                             " at line " + tokenizer.getCurrentLine());
        }
        // The header's coordinate system and attribute info are attached to each feature, while
        // attributes and id are set to null, so attribute values are not filled in here. Token 55
        // yields a feature with null geometry.
        if (geometry != null || token.token == 55) {
            feature.setGeometry(geometry);
            feature.setCoordinateSystem(getCoordinateSystem());
            feature.setAttributeInfo(attributeInfo);
            feature.setAttributes(null);
            feature.setId(null);
            return feature;
        }
        return null;
    }

    /**
     * Releases the tokenizer used by this reader.
     */
    public void dispose() {
        // Closes only a reader this class opened, ignoring close errors. Afterwards tokenizer is
        // null, so getNextFeature must not be called again.
        if (ownedReader != null) {
            try { ownedReader.close(); } catch (IOException e) { }
            ownedReader = null;
        }
        tokenizer = null;
    }

    /**
     * Returns the upper left coordinate.
     * @return An {@link IlvCoordinate}, or null if there is no MIF bounds clause.
     */
    public IlvCoordinate getUpperLeftCorner() {
        // Returns a copy, so callers cannot change the stored corner; getLowerRightCorner does the
        // same.
        if (upperLeftCorner != null)
            return new IlvCoordinate(upperLeftCorner);
        else
            return null;
    }

    /**
     * Returns the lower right coordinate.
     * @return An {@link IlvCoordinate}, or null if there is no MIF bounds clause.
     */
    public IlvCoordinate getLowerRightCorner() {
        if (lowerRightCorner != null)
            return new IlvCoordinate(lowerRightCorner);
        else
            return null;
    }
    /**
     * Returns the default feature renderer used.
     * @return An instance of IlvMIFFeatureRenderer.
     */
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
	// Returns a new renderer on each call.
	return new IlvMIFFeatureRenderer();
    }

    /**
     * @return Returns the coordinateSystem.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * Returns <code>true</code> if the MIF file has a coordinate system.
     * @return <code>true</code> if the MIF file has a coordinate system
     */
    public boolean isGeoreferenced() {
        // True only when parseProjection built a system; non-earth clauses set bounds and units
        // but leave coordinateSystem null.
        return coordinateSystem != null;
    }

    /**
     * Returns the file version.
     */
    public int getFileVersion() {
        return fileVersion;
    }

    /**
     * Returns the charset defined with the <code>Charset</code> keyword
     * in the MIF file.
     * @return The charset.
     */
    public String getCharset() {
        return charset;
    }

    /**
     * Returns the Java charset corresponding to the
     * charset defined with the <code>Charset</code> clause
     * in the MIF file.
     * @return The charset or null if the charset is not known.
     */
    public String getJavaCharset() {
        // Maps the five known names, ignoring case, to Java charset names; any other name gives
        // null, and parseColumns then falls back to the platform default.
        String charsetName = getCharset();
        if (charsetName.equalsIgnoreCase("WindowsLatin1"))
            return "Cp1252";
        else if (charsetName.equalsIgnoreCase("MacRoman"))
            return "MacRoman";
        else if (charsetName.equalsIgnoreCase("Neutral"))
            return "ASCII";
        else if (charsetName.equalsIgnoreCase("WindowsSimpChinese"))
            return "MS936";
        else if (charsetName.equalsIgnoreCase("WindowsJapanese"))
            return "MS932";
        else
            return null;
    }

    /**
     * Returns the delimiter character used in the MIF file.
     * The default is tab ('\t').
     * @return The delimiter character.
     */
    public char getDelimiter() {
        return delimiter;
    }

    /**
     * Returns a list of columns that uniquely identify a feature
     * in the MIF file.
     * @return The list of unique indexes, or null.
     */
    public int[] getUniqueList() {
        // An empty list gives null rather than an empty array.
        if (uniqueIndexes != null && uniqueIndexes.size() != 0) {
            int[] list = new int[uniqueIndexes.size()];
            for (int i = 0; i < uniqueIndexes.size(); i++)
                list[i] = ((Integer) uniqueIndexes.elementAt(i)).intValue();
            return list;
        }
        return null;
    }


    /**
     * Prefers the unit from a non-earth clause. Otherwise it returns the geographic system's
     * equivalent linear unit, the projected system's linear unit, or the first unit of any other
     * system cast to IlvLinearUnit. It returns null when neither a unit nor a coordinate system is
     * set.
     */
    public IlvUnit getUnit() {
        if (unit != null)
            return unit;
        if (coordinateSystem != null) {
            if (coordinateSystem instanceof IlvGeographicCoordinateSystem)
                return ((IlvGeographicCoordinateSystem)
                        coordinateSystem).equivalentLinearUnit();
            else if (coordinateSystem instanceof IlvProjectedCoordinateSystem)
                return ((IlvProjectedCoordinateSystem) coordinateSystem)
                    .getLinearUnit();
            else
                return (IlvLinearUnit) coordinateSystem.getUnit(0);
        }
        return null;
    }


    /**
     * Null when no columns clause was read; the same object is set on every feature returned.
     */
    public IlvAttributeInfoProperty getAttributeInfo() {
        return attributeInfo;
    }

    /**
     * Strips one pair of double quotes when the string is at least two characters long and both
     * starts and ends with one, then unescapes. Example: x wrapped in quotes becomes x. A lone
     * double quote, of length 1, is kept and only unescaped.
     */
    static String parseQuotedString(String s) {
        int length = s.length();
        if (length < 1)
            return s;
        if (length > 1 && s.charAt(0) == '"' && s.charAt(length - 1) == '"') {
            s = unescape(s.substring(1, length - 1));
        } else
            s = unescape(s);
        return s;
    }

    /**
     * Drops each backslash and keeps the character after it as is, so backslash-quote becomes a
     * quote and a double backslash becomes one backslash. A trailing lone backslash is dropped.
     * The work is done on bytes in the platform default charset, which is also used to decode them
     * back.
     */
    private static String unescape(String s) {
        byte[] b = s.getBytes();
        byte[] a = new byte[b.length];
        int index = 0;
        for (int i = 0; i < b.length; i++) {
            byte by = b[i];
            if (by == '\\') {
                if (i + 1 < b.length) {
                    by = b[++i];
                    a[index++] = by;
                }
            } else
                a[index++] = by;
        }
        return new String(a, 0, index);
    }

    /**
     * Reads an x token and then a y token, each of kind 10 or 11, applies the header transform
     * when present, and overwrites the passed object, so pool slots are filled in place.
     */
    private final void readCoordinate(MIFTokenizer tokenizer, IlvCoordinate coord) throws IOException,
    IlvMapFormatException {
        MIFToken token;
        double x = 0, y = 0;
        if ((token = tokenizer.getNextToken()).token == 11 ||
            token.token == 10)
            x = tokenizer.currentDoubleValue();
        else
            throw new IlvMapFormatException("X coordinate expected at line " + tokenizer.getCurrentLine());
        if ((token = tokenizer.getNextToken()).token == 11 ||
            token.token == 10)
            y = tokenizer.currentDoubleValue();
        else
            throw new IlvMapFormatException("Y coordinate expected at line " + tokenizer.getCurrentLine());
        if (hasTransform) {
            x = (x * scaleX) + translateX;
            y = (y * scaleY) + translateY;
        }
        coord.x = x;
        coord.y = y;
    }


    /**
     * Maps the symbol code to a marker type through the switch; codes not listed keep 1, the same
     * as code 38. The size is treated as points: multiplying by 25.4/72 gives millimetres, and
     * dividing by the screen pixel size in millimetres gives pixels, truncated. Example: size 12
     * is 4.233 mm, which on a 0.25 mm pixel is 16.93 and is stored as 16.
     */
    private static IlvMapPointRenderingStyle createPointStyle(int sCode, int sColor, int sSize)
    {
        IlvMapPointRenderingStyle pst = new IlvMapPointRenderingStyle();
        // map MapInfo symbol codes to marker types
        int markerType = 1;
        switch (sCode)
        {
        case 34 :
            markerType = 64;
                break;
        case 35 :
            markerType = 512;
            break;
        case 38 :
            markerType = 1;
                break;
        case 39 :
            markerType = 2;
                break;
        case 40 :
            markerType = 4;
                break;
        case 32 :
            markerType = 32;
                break;
        case 33 :
            markerType = 128;
                break;
        case 42 :
            markerType = 256;
                break;
        case 51 :
        case 59 :
            markerType = 0;
                break;
        case 49 :
            markerType = 16;
                break;
        case 50 :
            markerType = 8;
                break;
        default :
        }
        pst.setMarkerType(markerType);
        pst.setMarkerColor(new Color(sColor));
        pst.setMarkerSize((int) (sSize * 25.4f / 72.0f / IlvScaleController.GetScreenPixelSizeMM()));
        pst.setFont(null);
        return pst;     
    }

    /**
     * The symbol code becomes the character drawn, in the given font at the symbol size and
     * rotated by the given angle. Style bit 0x10 gives a black outline, and only when it is clear
     * does bit 0x100 give a white one; for example 0x110 gives black and 0 gives no outline.
     */
    private static IlvMapPointRenderingStyle createSymbolStyle(int sCode, int sColor, int sSize, String fontName,
                                                     int fontStyle, double angPoint) {
        IlvMapPointRenderingStyle pst = new IlvMapPointRenderingStyle();
        pst.setFillPaint(new Color(sColor));
        pst.setChar((char)(sCode));
        Color linecolor = null;
        if ((fontStyle & 0x10) != 0)
            linecolor = Color.black;
        else if ((fontStyle & 0x100) != 0)
            linecolor = Color.white;
        pst.setStrokePaint(linecolor);
        int italic = 0;
        int bold = 0;
        if ((italic & 1) != 0) {
            bold = Font.BOLD;
        }
        pst.setFont(new Font(fontName, italic | bold, sSize));
        pst.setRotation(angPoint);
        return pst;
    }

    /**
     * Outline drawing is turned off on every path. Pattern 1 gives no fill and 2 a solid fore
     * color. Patterns 3 to 71 look up patternCodes and give an IlvPattern of fore and back colors
     * (back is null when transparent), falling back to a solid fore color when the code is -1 or
     * outside that range. Example: pattern 3 maps to code 26, while pattern 10 maps to -1 and
     * fills solid.
     */
    private static IlvMapAreaRenderingStyle createAreaStyle(int penStyle, int fc, int bc, boolean transparent) {
        IlvMapAreaRenderingStyle pst = new IlvMapAreaRenderingStyle();
        pst.setDrawingStroke(false);
        if(penStyle == 1){
            pst.setFillingObject(false);
            return pst;
        }
        if(penStyle == 2){
            Color c = new Color(fc);
            pst.setPaint(c);
            pst.setFillingObject(true);
            return pst;
        }
        else {
            Color fc2 = new Color(fc);
            Color bc2 = null;
            if(!transparent)
                bc2 = new Color(bc);
            int patternCode = -1;
            if (penStyle > 2 && penStyle < patternCodes.length)
                patternCode = patternCodes[penStyle];
            if (patternCode != -1)
                pst.setPaint(new IlvPattern(patternCode, fc2, bc2));
            else {
                pst.setPaint(fc2);
            }
            pst.setFillingObject(true);
            return pst;
        }
    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError and keeps the cause; because it is an
     * Error, parseHeader catches it and treats the header as failed.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException  exc) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exc);
        }
    }


    /* MapInfo brush pattern index to IlvPattern code; -1 means no pattern */
    private static final int[] patternCodes = new int[] {
        -1, -1, -1, 26, 29, 32, 34, 24, 40, -1, -1, -1, 10, 9, 8, 6, 3, 2, 1, 26, 27, 19, 28, 18, 29, 30,
        17, 31, 16, 32, 33, 14, 15, 44, 34, 35, 12, 43, 43, 25, 36, 24, 37, 39, 40, 41, 42, 66, 58, 59, 45, 64,
        0, 47, 65, 55, 67, 48, 49, 50, 53, 52, 63, 57, 62, 60, 61, 54, 56, 68, 38, 51
    };

    /**
     * Growable array of reusable IlvCoordinate objects. get hands out the next slot and creates a
     * coordinate only the first time that slot is used. reset rewinds to slot 0 without clearing,
     * so the same objects are handed out again.
     */
    private static class IlvPoolOfCoordinate {
        IlvCoordinate[] _points;
        int _count;
        
        public IlvPoolOfCoordinate() {
            // Starts with 64 empty slots.
            _points = new IlvCoordinate[64];
            _count = 0;
        }

        public final void reset() {
            _count = 0;
        }

        public final IlvCoordinate get() {
            final int i = _count;
            // When full, the array doubles (64 to 128, and so on) and the existing coordinates are
            // copied over; getArray then returns the new array.
            if (i >= _points.length) {
                IlvCoordinate[] tmp = new IlvCoordinate[i * 2];
                System.arraycopy(_points, 0, tmp, 0, i);
                _points = tmp;
            }
            if (_points[i] == null) 
                _points[i] = new IlvCoordinate();
            _count++;
            return _points[i];
        }

        /**
         * Returns the backing array itself, including slots at and beyond getCount.
         */
        public final IlvCoordinate[] getArray() {
            return _points;
        }

        public final int getCount() {
            return _count;
        }
    }
}
