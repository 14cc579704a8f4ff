package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvStringAttribute;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.NoSuchElementException;

/** 
 * Reads a TIGER/Line record Type 1 file. 
 *
 */
public class IlvTigerRT1BasicDataReader {

    /**
     * Constructs a new instance for reading a local TIGER record type 1 file.
     * @param filePath The path to the data file.
     */
    public IlvTigerRT1BasicDataReader(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Constructs a new instance for reading a remote TIGER record type 1 file. 
     * @param url The URL to the data file.
     */
    public IlvTigerRT1BasicDataReader(URL url) {
        this.url = url;
    }

    /**
     * Sets the filter so that only the specified feature types are read.
     * Set to null to read all shapes.
     * @param featureClass The filter.
     */
    protected void setFeatureClassFilter(IlvTigerFeatureClass featureClass) {
        this.featureClassFilter = featureClass;
    }

    /**
     * Closes the file; the next call to hasNext restarts from the beginning.
     *
     * @exception IOException If an error occurs closing the file.
     * @see #next
     * @see #hasNext
     */
    public void close() throws IOException {
        if (reader != null)
            reader.close();
        reader = null;
    }

    /**
     * Indicates whether there is another TIGER record to read.
     *
     * @exception IOException If an error occurs reading the file.
     * @return true if another TIGER record exists, false otherwise
     * @see #read
     * @see #next
     */
    public boolean hasNext() throws IOException {

        // The reader opens lazily on the first call and again after close, so iteration restarts
        // from the first line.
        if (reader == null) {
            if (filePath != null) {
                reader =
                        IlvTigerReader.openReaderFromPath(filePath, recordType);
            } else {
                reader =
                        IlvTigerReader.openReaderFromUrl(url, recordType);
            }
            currentRecord = null;
            nextLine = null;
        }
        // nextLine is a one-line lookahead, so repeated hasNext calls do not consume records.
        if (nextLine == null) {
            do {
                nextLine = reader.readLine();
            } while ((nextLine != null) && !matchesFeatureClass());
        }

        return nextLine != null;
    }

    /**
     * Moves to the next record that matches the filter.
     * @exception IOException If an error occurs reading the file.
     * @exception NoSuchElementException If there is no more record.
     */
    public void next() throws IOException {
        if (hasNext()) {
            // The lookahead line becomes the current record and is cleared, so the next hasNext
            // reads further.
            currentRecord = nextLine;
            nextLine = null;
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * Checks if the TIGER record line matches the filtering.
     * @return true if filter is null or if the filter match.
     */
    private boolean matchesFeatureClass() {

        if (nextLine == null) {
            return false;
        }
        if (featureClassFilter != null) {
            String fc = featureClassFilter.getCode();
            // Only as many characters as the filter code holds are compared. A shorter code
            // matches every CFCC it prefixes. The line must be at least 55 plus the code length
            // long, or substring throws.
            String record = nextLine.substring(CFCC_INDEX, CFCC_INDEX + fc.length());
            if (record.equals(fc)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the current TIGER record.
     *
     * @exception IOException If a error occurs reading the file, or if there is no current record.
     * @return The attribute property containing TIGER data.
     * @see #hasNext
     */
    public IlvFeatureAttributeProperty read() throws IOException {
        if (currentRecord == null)
            throw new IOException("No data available.");

        IlvFeatureAttributeProperty result =
                IlvTigerReader.parseRecord(currentRecord, recordType);
        String directionPrefixName = "FEDIRP";
        String featureNameName = "FENAME";
        String featureTypeName = "FETYPE";
        String directionSuffixName = "FEDIRS";
        String directionPrefix =
                IlvStringAttribute.StringValue(result, directionPrefixName);
        String featureName =
                IlvStringAttribute.StringValue(result, featureNameName);
        String featureType =
                IlvStringAttribute.StringValue(result, featureTypeName);
        String directionSuffix =
                IlvStringAttribute.StringValue(result, directionSuffixName);
        // NAME is set only when at least one of the four parts is present. Missing parts count as
        // empty strings.
        if (directionPrefix != null || featureName != null
            || featureType != null || directionSuffix != null) {
            String blank = " ";
            String none = "";
            if (directionPrefix == null) {
                directionPrefix = none;
            }
            if (featureName == null) {
                featureName = none;
            }
            if (featureType == null) {
                featureType = none;
            }
            if (directionSuffix == null) {
                directionSuffix = none;
            }
            // Present parts are joined with single spaces. For example, "N", "Main", "St" and an
            // empty suffix give "N Main St".
            String name = new StringBuffer(directionPrefix)
                    .append(directionPrefix.length() != 0 ? blank : none)
                    .append(featureName)
                    .append(featureType.length() != 0 ? blank : none)
                    .append(featureType)
                    .append(directionSuffix.length() != 0 ? blank : none)
                    .append(directionSuffix)
                    .toString();
            ((IlvAttributeProperty) result).setValue("NAME", new IlvStringAttribute(name));

        }

        return result;

    }
    private BufferedReader reader;
    private String currentRecord;
    private String nextLine;
    private String filePath;
    /**
     * This is the 0-based start of CFCC, which the dictionary places at 1-based columns 56..58.
     */
    private final static int CFCC_INDEX = 55;
    private char recordType = '1';
    private IlvTigerFeatureClass featureClassFilter;
    private URL url;
}
