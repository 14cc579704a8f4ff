package ilog.views.maps.format.dem;

import ilog.views.maps.format.IlvMapFormatException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Reads the header file (<code>.HDR</code>) of a GTOPO30 tile, or of any
 * grid in the ESRI BIL layout.
 * <p>
 * The header is made of <code>KEYWORD value</code> lines. The keywords are
 * read without regard to case; the ones this class does not use (LAYOUT,
 * NBANDS, BANDROWBYTES, TOTALROWBYTES, BANDGAPBYTES...) are skipped.
 * NROWS and NCOLS are required. The others default as in the ESRI
 * description of the format: BYTEORDER to <code>M</code> (most significant
 * byte first), NBITS to 8, ULXMAP to 0, ULYMAP to NROWS - 1, XDIM and YDIM
 * to 1, and NODATA, when absent, to -9999 (the value GTOPO30 uses for the
 * ocean).
 */
public class IlvGTopo30HeaderReader
{
    /**
     * Each keyword is padded with spaces so that the indexOf lookup in read matches whole words
     * only. For example, "ROWS" is not found inside "NROWS".
     */
    private static final String KEYWORDS
        = " BYTEORDER NBITS NROWS NCOLS NODATA ULXMAP ULYMAP XDIM YDIM ";

    private String byteOrder = "M";
    private int nBits = 8;
    /**
     * -1 marks an absent NROWS or NCOLS, which is rejected once the whole file has been read.
     */
    private int nRows = -1;
    private int nCols = -1;
    private int noData = -9999;
    private double ulxMap = 0;
    /**
     * NaN marks an absent ULYMAP. Its default, NROWS - 1, is known only after the whole file has
     * been read.
     */
    private double ulyMap = Double.NaN;
    private double xDim = 1;
    private double yDim = 1;

    /**
     * Reads the header file of the specified name.
     * @param fileName The name of the header file.
     * @throws IOException if the file cannot be read.
     * @throws IlvMapFormatException if the file is not a valid header.
     */
    public IlvGTopo30HeaderReader(String fileName)
        throws IOException
    {
        InputStream input = new FileInputStream(fileName);
        try {
            // The stream is closed even when reading fails.
            read(input, fileName);
        } finally {
            input.close();
        }
    }

    /**
     * Reads the header file at the specified URL.
     * @param url The URL of the header file.
     * @throws IOException if the file cannot be read.
     * @throws IlvMapFormatException if the file is not a valid header.
     */
    public IlvGTopo30HeaderReader(URL url)
        throws IOException
    {
        InputStream input = url.openStream();
        try {
            read(input, url.toExternalForm());
        } finally {
            input.close();
        }
    }

    private void read(InputStream input, String name)
        throws IOException
    {
        BufferedReader reader
            = new BufferedReader(new InputStreamReader(input, "ISO-8859-1"));
        String line;
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            // The default delimiters split on spaces and tabs. Lines that are empty or blank are
            // skipped.
            StringTokenizer tokens = new StringTokenizer(line);
            if (!tokens.hasMoreTokens()) {
                continue;
            }
            // Upper-casing the keyword makes "nrows" and "NROWS" the same key.
            String key = tokens.nextToken().toUpperCase();
            if (!tokens.hasMoreTokens()) {
                // A keyword used here must have a value; other lines are skipped.
                if (KEYWORDS.indexOf(" " + key + " ") >= 0) {
                    throw new IlvMapFormatException(name + ", line " + lineNumber
                                                    + ": no value for " + key);
                }
                continue;
            }
            // Any tokens after the value are ignored.
            String value = tokens.nextToken();
            try {
                // A repeated keyword overrides its earlier value.
                if (key.equals("BYTEORDER")) {
                    // The byte order is also read without regard to case and is stored in upper
                    // case.
                    byteOrder = value.toUpperCase();
                    if (!byteOrder.equals("I") && !byteOrder.equals("M")) {
                        throw new IlvMapFormatException(name + ", line " + lineNumber
                                                        + ": unknown byte order " + value);
                    }
                } else if (key.equals("NBITS")) {
                    nBits = Integer.parseInt(value);
                } else if (key.equals("NROWS")) {
                    nRows = Integer.parseInt(value);
                } else if (key.equals("NCOLS")) {
                    nCols = Integer.parseInt(value);
                } else if (key.equals("NODATA")) {
                    // Some writers give the value as a decimal number.
                    noData = (int) Double.parseDouble(value);
                } else if (key.equals("ULXMAP")) {
                    ulxMap = Double.parseDouble(value);
                } else if (key.equals("ULYMAP")) {
                    ulyMap = Double.parseDouble(value);
                } else if (key.equals("XDIM")) {
                    xDim = Double.parseDouble(value);
                } else if (key.equals("YDIM")) {
                    yDim = Double.parseDouble(value);
                }
            } catch (NumberFormatException e) {
                throw new IlvMapFormatException(name + ", line " + lineNumber
                                                + ": bad value for " + key + ": " + value);
            }
        }
        // This check also rejects zero and negative sizes, not only absent keys.
        if (nRows <= 0 || nCols <= 0) {
            throw new IlvMapFormatException(name
                                            + ": not a GTOPO30 header (NROWS and NCOLS are required)");
        }
        // Written with ! and > so that a value of "NaN", which parseDouble accepts, is rejected
        // too.
        if (!(xDim > 0) || !(yDim > 0)) {
            throw new IlvMapFormatException(name + ": XDIM and YDIM must be positive");
        }
        // This runs after the loop because NROWS may follow ULYMAP in the file. For example, NROWS
        // 6000 without ULYMAP gives 5999.
        if (Double.isNaN(ulyMap)) {
            ulyMap = nRows - 1;
        }
    }

    /**
     * Returns the byte order of the values: <code>"I"</code> (least
     * significant byte first) or <code>"M"</code> (most significant byte
     * first).
     */
    public String getByteOrder()
    {
        return byteOrder;
    }

    /**
     * Returns the number of bits of a value.
     */
    public int getNBits()
    {
        return nBits;
    }

    /**
     * Returns the number of rows of the grid.
     */
    public int getNRows()
    {
        return nRows;
    }

    /**
     * Returns the number of columns of the grid.
     */
    public int getNCols()
    {
        return nCols;
    }

    /**
     * Returns the value that marks the cells without data.
     */
    public int getNoData()
    {
        return noData;
    }

    /**
     * Returns the x coordinate of the centre of the upper left cell.
     */
    public double getULXMap()
    {
        return ulxMap;
    }

    /**
     * Returns the y coordinate of the centre of the upper left cell.
     */
    public double getULYMap()
    {
        return ulyMap;
    }

    /**
     * Returns the width of a cell.
     */
    public double getXDim()
    {
        return xDim;
    }

    /**
     * Returns the height of a cell.
     */
    public double getYDim()
    {
        return yDim;
    }
}
