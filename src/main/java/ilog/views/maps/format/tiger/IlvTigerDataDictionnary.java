/*
 * Holds the fixed-column layout of several TIGER/Line record types in static tables and derives
 * attribute schemas from them. A static initializer builds one DictionnaryElement per field,
 * giving its name, nullability, alignment flag, attribute class and character span. It stores the
 * arrays in a table keyed by the record type character ('1', '7', '8', '9' and 'i').
 * getRecordDescription hands back a layout array, and getAttributeInfo reduces that array to
 * parallel name, class and nullability arrays in an IlvAttributeInfoProperty, cached per record
 * type. The readers in this package name the same type characters ('1', '8', '9') when they open
 * and parse records.
 */
package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvAttributeInfoProperty;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class serves as a definition of the column correspondences for each type of TIGER/Line File.
 * <br><br>
 * In order to retrieve the descriptor for a given type of record, use the call:<br>
 * {@link #getAttributeInfo(char)}
 * <br><br>
 * To retrieve the column information for a given attribute, look in the description array.
 *
 */
public class IlvTigerDataDictionnary {

    /**
     * For internal use only.
     */
    public static class DictionnaryElement {
        /**
         * The three int flags are coded, not literal. For leftAligned, zero gives true and any
         * other value false. For atributeClass, 0 selects the string attribute class, 1 the
         * integer class and any other value the double class. The static tables pass new
         * Integer(...) arguments here, and they are unboxed to int. The fieldWidth argument is
         * accepted but not stored.
         */
        DictionnaryElement(String name, 
                           boolean isNullable, 
                           int leftAligned, 
                           int atributeClass, 
                           int startPos, 
                           int endPos, 
                           int fieldWidth, 
                           String description) {
            // The name is the key that getAttributeInfo copies into the schema. It is also the
            // name the record readers use to look values up, such as "CENID", "POLYID" or
            // "FENAME".
            attributeName = name;
            nullable = isNullable;
            // The static tables pass zeroIndex or oneIndex here, so zeroIndex means left aligned.
            // For example FENAME passes zeroIndex and is left aligned, while TLID passes oneIndex
            // and is not.
            if (leftAligned == zeroValue) {
                this.leftAligned = trueFlag;
            } else {
                this.leftAligned = falseFlag;
            }
            // Each attribute class is loaded through classForName only on first need and then kept
            // in a static field. All elements of the same kind therefore share one Class object,
            // and the lookup by name happens at most once per kind.
            if (atributeClass == zeroValue) {
                // The assignment inside the conditional both fills the static cache and yields the
                // class, so later elements with class code 0 take the cached value instead of
                // loading it again.
                this.classType = stringAttributeClass == null ? (stringAttributeClass =
                       classForName("ilog.views.maps.attribute.IlvStringAttribute"))
                      : stringAttributeClass;
            }
            else if (atributeClass == oneValue) {
                // Class code 1 is used for numeric identifiers and codes such as TLID, POLYID,
                // LAND and the FIPS state and county fields.
                this.classType = integerAttributeClass == null ? (integerAttributeClass =
                       classForName("ilog.views.maps.attribute.IlvIntegerAttribute"))
                      : integerAttributeClass;
            }
            else {
                // Every other code lands here. The tables pass twoIndex (2) for the longitude and
                // latitude fields, so FRLONG, FRLAT, TOLONG, TOLAT, LALONG and LALAT become double
                // attributes.
                this.classType = doubleAttributeClass == null ? (doubleAttributeClass =
                       classForName("ilog.views.maps.attribute.IlvDoubleAttribute"))
                      : doubleAttributeClass;
            }
            // Arrays typically start at 0, but the documentation defines the first character's indice to be 1.
            // Substract 1 for the start pos.
            this.startPos = startPos - oneValue;
            // The end position is kept as given. As a 1-based inclusive end it equals the 0-based
            // exclusive end. Worked example for TLID, given 6 to 15: startPos becomes 5 and endPos
            // stays 15, so the span [5, 15) holds 10 characters. That matches the field width of
            // 10 passed alongside.
            this.endPos = endPos;
            this.description = description;
        }

        /**
         * Displays this object as a String.
         *
         * @return This object as a String.
         */
        @Override
        public String toString() {
            // The result is the name followed by the description in parentheses, for example "TLID
            // (TIGER/Line ID, Permanent Record Number)".
            return new StringBuffer().append(getAttributeName()).append(" (").append(getDescription()).append(")").toString();
        }

        /**
         * Retrieves the name of this attribute.
         * 
         * @return The name of this attribute.
         */
        public String getAttributeName() {
            // The name is the one getAttributeInfo places at the same index in the schema's name
            // array.
            return attributeName;
        }

        /**
         * Retrieves the class of this attribute.
         * 
         * @return The class of this attribute.
         */
        public Class getClassType() {
            // The result is one of the three attribute classes chosen in the constructor, and it
            // is shared with every other element of the same class code.
            return classType;
        }

        /**
         * Retrieves the start position of this attribute in a String.
         * 
         * @return The start position of this attribute in a String.
         */
        public int getStartPos() {
            // The value is 0-based because the constructor subtracted one. For example CFCC in
            // record type 1, given as 56, returns 55, which is the CFCC_INDEX the record type 1
            // reader uses when it checks the feature class filter.
            return startPos;
        }

        /**
         * Retrieves the end position of this attribute in a String.
         * 
         * @return The end position of this attribute in a String.
         */
        public int getEndPos() {
            // The value is the 1-based inclusive end as given. Used as a 0-based exclusive bound
            // next to getStartPos, it covers exactly the field's characters.
            return endPos;
        }

        /**
         * Indicates whether this attribute can be nullable or not.
         * 
         * @return true if this attribute is nullable.
         */
        public boolean isNullable() {
            // getAttributeInfo copies this flag into the schema's nullable array at the element's
            // index.
            return nullable;
        }

        /**
         * Indicates whether this attribute should be left aligned or not.
         * 
         * @return true if this attribute is left aligned.
         */
        public boolean isLeftAligned() {
            // The value is true only when the constructor's alignment argument was zero.
            return leftAligned;
        }

        /**
         * Retrieves this attribute's description.
         * 
         * @return This attribute's description.
         */
        protected String getDescription() {
            // The method is protected, so outside the package the description is reachable through
            // toString or through a subclass.
            return description;
        }

        /**
         * All fields are final and set once in the constructor, so an element never changes after
         * the static tables are built and can be shared by every caller of getRecordDescription.
         */
        private final String attributeName;
        private final boolean nullable;
        private final boolean leftAligned;
        private final Class classType;
        /**
         * The start is stored 0-based while the end is stored as given, see the constructor.
         */
        private final int startPos;
        private final int endPos;
        private final String description;
    }

    /**
     * This table maps an Integer built from the record type character to its DictionnaryElement
     * array. It must be declared before the static block, because static initializers run in text
     * order and the block writes into it.
     */
    private static Hashtable recordDescriptions = new Hashtable();

    /**
     * These are lazily filled caches of the three attribute classes, written by the
     * DictionnaryElement constructor on first use.
     */
    static Class stringAttributeClass;
    static Class integerAttributeClass;
    static Class doubleAttributeClass;
    /**
     * These are constants passed to the element constructor; zeroIndex and oneIndex serve as
     * alignment codes and zeroValue, oneValue and twoIndex as class codes.
     */
    static final boolean trueFlag = true;
    static final boolean falseFlag = false;
    static final int zeroValue = 0;
    static final int oneValue = 1;
    /**
     * Being compile-time constants, these values are already set when the static block below runs,
     * even though they are plain static fields.
     */
    static final int zeroIndex = 0;
    static final int oneIndex = 1;
    static final int twoIndex = 2;

    static {
        // Incomplete Chain Dictionary Record

        Vector incompleteChainElements = new Vector();
        // NAME is given -1 for start, end and width, so its stored start is -2 and end -1, which
        // are not a column range in the record. The record type 1 reader fills NAME itself by
        // joining FEDIRP, FENAME, FETYPE and FEDIRS with single blanks.
        incompleteChainElements.add(new DictionnaryElement("NAME",
                                                           trueFlag, zeroIndex,
                                                           zeroValue, -oneValue,
                                                           -oneValue,
                                                           -oneValue,
                                                           "Name"));
        // TLID is the only field of this record not marked nullable apart from the four
        // coordinates. It is an integer attribute over columns 6 to 15 (stored as [5, 15)).
        incompleteChainElements.add(new DictionnaryElement("TLID",
                                                           falseFlag,
                                                           oneIndex,
                                                           oneValue,
                                                           new Integer(6),
                                                           new Integer(15),
                                                           new Integer(10),
                                                           "TIGER/Line ID, Permanent Record Number"));
        // A one-character field gives equal start and end, here 16 and 16, stored as [15, 16).
        incompleteChainElements.add(new DictionnaryElement("SIDE1", trueFlag,
                                                           oneIndex, oneValue,
                                                           new Integer(16),
                                                           new Integer(16),
                                                           oneValue,
                                                           "Single-Side Complete Chain Code"));
        // The four name parts FEDIRP, FENAME, FETYPE and FEDIRS are nullable strings over adjacent
        // column ranges 18 to 55. The record type 1 reader reads exactly these four names to
        // compose NAME.
        incompleteChainElements.add(new DictionnaryElement("FEDIRP", trueFlag,
                                                           zeroIndex,
                                                           zeroValue,
                                                           new Integer(18),
                                                           new Integer(19),
                                                           new Integer(2),
                                                           "Feature Direction, Prefix"));
        incompleteChainElements.add(new DictionnaryElement("FENAME", trueFlag,
                                                           zeroIndex,
                                                           zeroValue,
                                                           new Integer(20),
                                                           new Integer(49),
                                                           new Integer(30),
                                                           "Feature Name"));
        incompleteChainElements.add(new DictionnaryElement("FETYPE", trueFlag,
                                                           zeroIndex,
                                                           zeroValue,
                                                           new Integer(50),
                                                           new Integer(53),
                                                           new Integer(4),
                                                           "Feature Type"));
        incompleteChainElements.add(new DictionnaryElement("FEDIRS", trueFlag,
                                                           zeroIndex,
                                                           zeroValue,
                                                           new Integer(54),
                                                           new Integer(55),
                                                           new Integer(2),
                                                           "Feature Direction, Suffix"));
        // CFCC occupies columns 56 to 58, so its 0-based start of 55 is where the record type 1
        // reader takes the feature class code it compares against its filter.
        incompleteChainElements.add(new DictionnaryElement("CFCC", trueFlag,
                                                           zeroIndex,
                                                           zeroValue,
                                                           new Integer(56),
                                                           new Integer(58),
                                                           new Integer(3),
                                                           "Census Feature Class Code"));
        // The FIPS fields from STATEL to PLACER pass zeroIndex, so they are left aligned, but they
        // are typed as integer attributes through class code 1.
        incompleteChainElements.add(new DictionnaryElement("STATEL", trueFlag,
                                                           zeroIndex,
                                                           oneValue,
                                                           new Integer(131),
                                                           new Integer(132),
                                                           new Integer(2),
                                                           "FIPS State Code, Current Left"));
        incompleteChainElements.add(new DictionnaryElement("STATER", trueFlag,
                                                           zeroIndex,
                                                           oneValue,
                                                           new Integer(133),
                                                           new Integer(134),
                                                           new Integer(2),
                                                           "FIPS State Code, Current Right"));
        incompleteChainElements.add(new DictionnaryElement("COUNTYL", trueFlag,
                                                           zeroIndex,
                                                           oneValue,
                                                           new Integer(135),
                                                           new Integer(137),
                                                           new Integer(3),
                                                           "FIPS County Code, Current Left"));
        incompleteChainElements.add(new DictionnaryElement("COUNTYR", trueFlag,
                                                           zeroIndex,
                                                           oneValue,
                                                           new Integer(138),
                                                           new Integer(140),
                                                           new Integer(3),
                                                           "FIPS County Code, Current Right"));
        incompleteChainElements.add(new DictionnaryElement("COUSUBL", trueFlag,
                                                           zeroIndex,
                                                           oneValue,
                                                           new Integer(141),
                                                           new Integer(145),
                                                           new Integer(5),
                                                           "FIPS 55 Code (County Subdivision), Current Left"));
        incompleteChainElements.add(new DictionnaryElement("COUSUBR", trueFlag,
                                                           zeroIndex,
                                                           oneValue,
                                                           new Integer(146),
                                                           new Integer(150),
                                                           new Integer(5),
                                                           "FIPS 55 Code (County Subdivision), Current Right"));
        incompleteChainElements.add(new DictionnaryElement("SUBMCDL", trueFlag,
                                                           zeroIndex,
                                                           oneValue,
                                                           new Integer(151),
                                                           new Integer(155),
                                                           new Integer(5),
                                                           "FIPS 55 Code (Subbarrio), Current Left"));
        incompleteChainElements.add(new DictionnaryElement("SUBMCDR", trueFlag,
                                                           zeroIndex,
                                                           oneValue,
                                                           new Integer(156),
                                                           new Integer(160),
                                                           new Integer(5),
                                                           "FIPS 55 Code (Subbarrio), Current Right"));
        incompleteChainElements.add(new DictionnaryElement("PLACEL", trueFlag,
                                                           zeroIndex,
                                                           oneValue,
                                                           new Integer(161),
                                                           new Integer(165),
                                                           new Integer(5),
                                                           "FIPS 55 Code (Incorporated Place), Current Left**"));
        incompleteChainElements.add(new DictionnaryElement("PLACER", trueFlag,
                                                           zeroIndex,
                                                           oneValue,
                                                           new Integer(166),
                                                           new Integer(170),
                                                           new Integer(5),
                                                           "FIPS 55 Code (Incorporated Place), Current Right**"));
        // The four endpoint coordinates are the only non-nullable fields after TLID. They pass
        // twoIndex as class code and so are read as doubles, e.g. FRLONG spans columns 191 to 200,
        // stored as [190, 200).
        incompleteChainElements.add(new DictionnaryElement("FRLONG",
                                                           falseFlag,
                                                           oneIndex, twoIndex,
                                                           new Integer(191),
                                                           new Integer(200),
                                                           new Integer(10),
                                                           "Start Longitude"));
        incompleteChainElements.add(new DictionnaryElement("FRLAT", falseFlag,
                                                           oneIndex, twoIndex,
                                                           new Integer(201),
                                                           new Integer(209),
                                                           new Integer(9),
                                                           "Start Latitude"));
        incompleteChainElements.add(new DictionnaryElement("TOLONG",
                                                           falseFlag,
                                                           oneIndex, twoIndex,
                                                           new Integer(210),
                                                           new Integer(219),
                                                           new Integer(10),
                                                           "End Longitude"));
        incompleteChainElements.add(new DictionnaryElement("TOLAT", falseFlag,
                                                           oneIndex, twoIndex,
                                                           new Integer(220),
                                                           new Integer(228),
                                                           new Integer(9),
                                                           "End Latitude"));
        // The key is new Integer('1'), which holds the character's int value. getRecordDescription
        // builds its lookup key the same way from a char, so both produce equal Integers and the
        // Hashtable finds the entry. This record holds 22 elements.
        recordDescriptions.put(new Integer('1'),
                               (DictionnaryElement[])
                               incompleteChainElements.toArray(
                               new DictionnaryElement[0]));

        // Landmark Dictionary Record

        Vector landMarkElements = new Vector();
        // LAND is a non-nullable integer at columns 11 to 20, so [10, 20) after conversion.
        landMarkElements.add(new DictionnaryElement("LAND", falseFlag,
                                                    oneIndex, oneValue,
                                                    new Integer(11),
                                                    new Integer(20),
                                                    new Integer(10),
                                                    "Landmark Identification Number"));
        landMarkElements.add(new DictionnaryElement("SOURCE", trueFlag,
                                                    zeroIndex, zeroValue,
                                                    new Integer(21),
                                                    new Integer(21),
                                                    oneValue,
                                                    "Source or First Source Code to Update"));
        landMarkElements.add(new DictionnaryElement("CFCC", trueFlag,
                                                    zeroIndex, zeroValue,
                                                    new Integer(22),
                                                    new Integer(24),
                                                    new Integer(3),
                                                    "Census Feature Class Code"));
        landMarkElements.add(new DictionnaryElement("LANAME", trueFlag,
                                                    zeroIndex, zeroValue,
                                                    new Integer(25),
                                                    new Integer(54),
                                                    new Integer(30),
                                                    "Landmark Name"));
        // Unlike the chain coordinates, the landmark longitude and latitude are nullable, while
        // still using class code 2 for doubles.
        landMarkElements.add(new DictionnaryElement("LALONG", trueFlag,
                                                    oneIndex, twoIndex,
                                                    new Integer(55),
                                                    new Integer(64),
                                                    new Integer(10),
                                                    "Longitude"));
        landMarkElements.add(new DictionnaryElement("LALAT", trueFlag,
                                                    oneIndex, twoIndex,
                                                    new Integer(65),
                                                    new Integer(73),
                                                    new Integer(9),
                                                    "Latitude"));
        // This array is registered under the character '7'.
        recordDescriptions.put(new Integer('7'),
                               (DictionnaryElement[])
                               landMarkElements.toArray(
                               new DictionnaryElement[0]));

        // Polygon/Landmark Cross-Reference Dictionary Record

        Vector polygonElements = new Vector();
        // CENID is a string while POLYID is an integer. The landmark reader concatenates the CENID
        // string with the POLYID number to form its lookup key.
        polygonElements.add(new DictionnaryElement("CENID", falseFlag,
                                                   zeroIndex, zeroValue,
                                                   new Integer(11),
                                                   new Integer(15),
                                                   new Integer(5),
                                                   "Census File Identification Code"));
        polygonElements.add(new DictionnaryElement("POLYID", falseFlag,
                                                   oneIndex, oneValue,
                                                   new Integer(16),
                                                   new Integer(25),
                                                   new Integer(10),
                                                   "Polygon Identification Code"));
        polygonElements.add(new DictionnaryElement("LAND", falseFlag,
                                                   oneIndex, oneValue,
                                                   new Integer(26),
                                                   new Integer(35),
                                                   new Integer(10),
                                                   "Landmark Identification Number"));
        // This array is registered under the character '8', the record type the landmark reader
        // passes when it opens and parses its file.
        recordDescriptions.put(new Integer('8'),
                               (DictionnaryElement[])
                               polygonElements.toArray(
                               new DictionnaryElement[0]));

        // Key Geographic Location/ZIP Code Record

        Vector keyGeoLocElements = new Vector();
        // These are the same CENID and POLYID columns as in record type 8. The key locations
        // reader builds the same CENID plus POLYID key from them to index the parsed properties.
        keyGeoLocElements.add(new DictionnaryElement("CENID", falseFlag,
                                                     zeroIndex, zeroValue,
                                                     new Integer(11),
                                                     new Integer(15),
                                                     new Integer(5),
                                                     "Census File Identification Code"));
        keyGeoLocElements.add(new DictionnaryElement("POLYID", falseFlag,
                                                     oneIndex, oneValue,
                                                     new Integer(16),
                                                     new Integer(25),
                                                     new Integer(10),
                                                     "Polygon Identification Code"));
        keyGeoLocElements.add(new DictionnaryElement("SOURCE", trueFlag,
                                                     zeroIndex, zeroValue,
                                                     new Integer(26),
                                                     new Integer(26),
                                                     oneValue,
                                                     "Source or First Source Code to Update"));
        keyGeoLocElements.add(new DictionnaryElement("CFCC", trueFlag,
                                                     zeroIndex, zeroValue,
                                                     new Integer(27),
                                                     new Integer(29),
                                                     new Integer(3),
                                                     "Census Feature Class Code"));
        keyGeoLocElements.add(new DictionnaryElement("KGLNAME", trueFlag,
                                                     zeroIndex, zeroValue,
                                                     new Integer(30),
                                                     new Integer(59),
                                                     new Integer(30),
                                                     "Key Geographic Location Name"));
        // KGLADD passes oneIndex for alignment and zeroValue for class, so it is a string that is
        // not left aligned.
        keyGeoLocElements.add(new DictionnaryElement("KGLADD", trueFlag,
                                                     oneIndex,
                                                     zeroValue,
                                                     new Integer(60),
                                                     new Integer(70),
                                                     new Integer(11),
                                                     "Key Geographic Location Address"));
        // KGLZIP and KGLZIP4 are typed as integers through class code 1 while being left aligned.
        keyGeoLocElements.add(new DictionnaryElement("KGLZIP", trueFlag,
                                                     zeroIndex,
                                                     oneValue,
                                                     new Integer(71),
                                                     new Integer(75),
                                                     new Integer(5),
                                                     "Key Geographic Location ZIP Code"));
        keyGeoLocElements.add(new DictionnaryElement("KGLZIP4", trueFlag,
                                                     zeroIndex,
                                                     oneValue,
                                                     new Integer(76),
                                                     new Integer(79),
                                                     new Integer(4),
                                                     "+4 Postal Add-On Code for KGL"));
        keyGeoLocElements.add(new DictionnaryElement("FEAT", trueFlag,
                                                     oneIndex, oneValue,
                                                     new Integer(80),
                                                     new Integer(87),
                                                     new Integer(8),
                                                     "Line Name Identification Number"));
        // This array is registered under the character '9', the record type used by the key
        // locations reader.
        recordDescriptions.put(new Integer('9'),
                    (DictionnaryElement[])
                    keyGeoLocElements.toArray(
                    new DictionnaryElement[0]));


        // TIGER/Line and Zero-Cell ID Crossreference Dictionary Record

        Vector tigerZeroCellElements = new Vector();
        // RT spans only the first character: start 1 and end 1 become [0, 1).
        tigerZeroCellElements.add(new DictionnaryElement("RT", falseFlag,
                                                         zeroIndex, zeroValue,
                                                         oneIndex, oneIndex,
                                                         oneValue,
                                                         "Record Type"));
        // VERSION is given twoIndex as its start position, not as a class code, so it spans
        // columns 2 to 5, stored as [1, 5), four characters.
        tigerZeroCellElements.add(new DictionnaryElement("VERSION", falseFlag,
                                                         zeroIndex, oneValue,
                                                         twoIndex,
                                                         new Integer(5),
                                                         new Integer(4),
                                                         "Version Number"));
        tigerZeroCellElements.add(new DictionnaryElement("FILE", falseFlag,
                                                         zeroIndex, oneValue,
                                                         new Integer(6),
                                                         new Integer(10),
                                                         new Integer(5),
                                                         "File Code"));
        tigerZeroCellElements.add(new DictionnaryElement("TLID", falseFlag,
                                                         oneIndex, oneValue,
                                                         new Integer(11),
                                                         new Integer(20),
                                                         new Integer(10),
                                                         "TIGER/Line ID, Permanent Record Number"));
        tigerZeroCellElements.add(new DictionnaryElement("TZIDS", falseFlag,
                                                         oneIndex, oneValue,
                                                         new Integer(21),
                                                         new Integer(30),
                                                         new Integer(10),
                                                         "TIGER ID, Start, Permanent Zero-Cell Number"));
        tigerZeroCellElements.add(new DictionnaryElement("TZIDE", falseFlag,
                                                         oneIndex, oneValue,
                                                         new Integer(31),
                                                         new Integer(40),
                                                         new Integer(10),
                                                         "TIGER ID, End, Permanent Zero-Cell Number"));
        tigerZeroCellElements.add(new DictionnaryElement("CENIDL", trueFlag,
                                                         zeroIndex, zeroValue,
                                                         new Integer(41),
                                                         new Integer(45),
                                                         new Integer(5),
                                                         "Census File Identification Code, Left"));
        tigerZeroCellElements.add(new DictionnaryElement("POLYIDL", trueFlag,
                                                         oneIndex, oneValue,
                                                         new Integer(46),
                                                         new Integer(55),
                                                         new Integer(10),
                                                         "Polygon Identification Code, Left"));
        tigerZeroCellElements.add(new DictionnaryElement("CENIDR", trueFlag,
                                                         zeroIndex, zeroValue,
                                                         new Integer(56),
                                                         new Integer(60),
                                                         new Integer(5),
                                                         "Census File Identification Code, Right"));
        tigerZeroCellElements.add(new DictionnaryElement("POLYIDR", trueFlag,
                                                         oneIndex, oneValue,
                                                         new Integer(61),
                                                         new Integer(70),
                                                         new Integer(10),
                                                         "Polygon Identification Code, Right"));
        tigerZeroCellElements.add(new DictionnaryElement("SOURCEID", trueFlag,
                                                         zeroIndex, zeroValue,
                                                         new Integer(71),
                                                         new Integer(80),
                                                         new Integer(10),
                                                         "TIGER 1-Cell Source Code"));
        tigerZeroCellElements.add(new DictionnaryElement("FTSEG", trueFlag,
                                                         zeroIndex, zeroValue,
                                                         new Integer(81),
                                                         new Integer(97),
                                                         new Integer(17),
                                                         "FTSeg ID (AAAAA.O.XXXXXXXXX)(Authority-S-ID) FGDC Transportation ID Standard (not filled)"));
        // This array is registered under the lowercase character 'i', so a lookup with 'I' does
        // not find it.
        recordDescriptions.put(new Integer('i'),
                               (DictionnaryElement[])
                               tigerZeroCellElements.toArray(
                               new DictionnaryElement[0]));
    }

    /**
     * This cache maps the same Integer keys as recordDescriptions to built schemas. It is declared
     * after the static block; that is only possible because the block never touches it, since it
     * is still null while the block runs.
     */
    private static Hashtable attributeInfoCache = new Hashtable();

    // Unable to instanciate this class.

    private IlvTigerDataDictionnary() {
    }

    /**
     * Retrieves the atttributes specifications for a given record type.
     *
     * @param recordType The type of record.
     * @return The arributes specifications for a given record type.
     */
    public static IlvAttributeInfoProperty getAttributeInfo(char recordType) {
        // The char is widened to int, giving the same key as the Integer used when the layout was
        // registered.
        Integer key = new Integer(recordType);
        IlvAttributeInfoProperty attributeInfo =
                (IlvAttributeInfoProperty) attributeInfoCache.get(key);
        // The first request for a record type builds the schema and stores it, and later requests
        // return the very same IlvAttributeInfoProperty instance.
        if (attributeInfo == null) {
            // The record type must be one registered in the static block. For any other type this
            // returns null and the length access below throws NullPointerException.
            DictionnaryElement[] record = getRecordDescription(recordType);
            String[] names = new String[record.length];
            Class[] classes = new Class[record.length];
            boolean[] nullable = new boolean[record.length];
            // The three arrays are filled at the same index, so position i in each refers to the
            // same field, in the order the elements were added in the static block.
            for (int i = 0; i < record.length; i++) {
                names[i] = record[i].getAttributeName();
                classes[i] = record[i].getClassType();
                nullable[i] = record[i].isNullable();
            }
            // The schema holds only names, classes and nullability. Start, end and alignment stay
            // available only through getRecordDescription.
            attributeInfo =
                    new IlvAttributeInfoProperty(names, classes, nullable);
            // Hashtable methods are synchronized, but the get and put are separate calls, so two
            // threads may each build a schema for the same type; the later put replaces the
            // earlier one.
            attributeInfoCache.put(key, attributeInfo);
        }
        return attributeInfo;
    }

    /**
     * Retrieves the arributes description for a given record type.
     *
     * @param recordType The type of record.
     * @return The arributes description for a given record type.
     */
    public static DictionnaryElement[] getRecordDescription(
            char recordType) {
        // The shared array itself is returned, not a copy, so every caller sees the same elements
        // for a record type. An unregistered type yields null.
        DictionnaryElement[] element =
                (DictionnaryElement[])
                recordDescriptions.get(new Integer(
                        recordType));
        return element;
    }

    /**
     * Failure to load is turned into an Error instead of a checked exception. This lets the
     * constructor call classForName from within the static initializer without declaring or
     * catching anything.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // initCause keeps the ClassNotFoundException as the cause and returns Throwable, hence
            // the cast. Being an Error, it propagates out of the static initializer as is and
            // causes class initialization to fail.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
