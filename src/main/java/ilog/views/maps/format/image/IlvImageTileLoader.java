/*
 * Turns each tile's row and column into an image file name through a pattern containing one %c and
 * one %r placeholder, formatting both numbers with DecimalFormat patterns. getFeatureIterator
 * derives the tile's corners from its bounding box, with y negated, and opens an IlvImageReader
 * from a URL or, if the name is not a valid URL, from a file name. The pattern and both formats
 * persist under "pattern", "colFormat" and "rowFormat"; the stream constructor also keeps the
 * document base for resolving relative names.
 */
package ilog.views.maps.format.image;

import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.format.IlvMapTileLoader;
import ilog.views.maps.internalutil.LODResolver;
import ilog.views.maps.rendering.IlvDefaultImageRenderer;
import ilog.views.tiling.IlvTile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class IlvImageTileLoader
    extends IlvMapTileLoader 
{
    private IlvDefaultImageRenderer defaultRenderer;
    private String pattern; 
    /**
     * Reused buffer, refilled from the tile on each getFeatureIterator call.
     */
    private IlvRect tileBounds = new IlvRect();
    private String  colFormat;
    private String  rowFormat;
    private DecimalFormat colFormatter;
    private DecimalFormat rowFormatter;
    /**
     * Stays null with the pattern constructor and is set only from the input stream; getFileName
     * passes it to LODResolver.
     */
    private URL documentBase = null;

    public IlvImageTileLoader(String pattern,
                              String colFormat,
                              String rowFormat) 
    {
        this.pattern = pattern;
        this.colFormat = colFormat;
        this.rowFormat = rowFormat;
        // A format such as "000" turns column 12 into "012".
        colFormatter = new DecimalFormat(this.colFormat);
        rowFormatter = new DecimalFormat(this.rowFormat);
        defaultRenderer = null;
    }

    public IlvImageTileLoader(IlvInputStream input) 
        throws IlvReadFileException 
    {
        super(input);
        documentBase = input.getDocumentBase();
        pattern = input.readString("pattern");
        colFormat = input.readString("colFormat");
        rowFormat = input.readString("rowFormat");
        colFormatter = new DecimalFormat(colFormat);
        rowFormatter = new DecimalFormat(rowFormat);
    }

    /**
     * Returns the image renderer used for this loader, creating it on first use.
     * @return a renderer that's able to render any object within this layer.
     */
    public IlvFeatureRenderer getDefaultFeatureRenderer() 
    {
        if (defaultRenderer == null)
            defaultRenderer = new IlvDefaultImageRenderer();
        return defaultRenderer;
    }
    
    /**
     * Returns an iterator on the features contained in the specified tile.
     * If no image can be found for the tile, the
     * {@link ilog.views.tiling.IlvTile#loadComplete
     * IlvTile.loadComplete} method is called and null is returned.
     * @param tile The tile to populate.
     */    
    public IlvMapFeatureIterator getFeatureIterator(IlvTile tile) 
        throws Exception
    {
        // Tile y is negated: a box with y 30 and height 10 gives upper-left y -30 and lower-right
        // y -40.
        tile.boundingBox(tileBounds);
        IlvCoordinate upperLeft = 
            new IlvCoordinate(tileBounds.x, -tileBounds.y);
        IlvCoordinate lowerRight =
            new IlvCoordinate(tileBounds.x + tileBounds.width,
                              -tileBounds.y - tileBounds.height);
        IlvMapFeatureIterator fit;
        URL url;
        try {
          String fileName = getFileName(tile);
          // A null name, or a FileNotFoundException while opening, marks the tile as loaded and
          // yields no features.
          if (fileName == null) {
              tile.loadComplete();
              return null;
          } else {
              try {
                  // The name is tried as a URL first; MalformedURLException falls back to the
                  // file-name reader.
                  url = new URL(fileName);
                  fit = new IlvImageReader(url, upperLeft, lowerRight);
              }
              catch (MalformedURLException m) {
                  fit = new IlvImageReader(fileName,
                                           upperLeft,
                                           lowerRight);
              }
              return fit;
          }
        } catch (FileNotFoundException fnf) {
            tile.loadComplete();
            return null;
        }
    }
    
    /**
     * Tells whether the data loaded by this loader is persistent or not.
     * @return <code>true</code> if data is persistent; <code>false</code> otherwise.
     */
    public boolean isPersistent()
    {
        return true;
    }

    /**
     * Only the first two '%' signs are placeholders, and they must be one %c and one %r in either
     * order. With pattern "t_%r_%c.png", row format "00" and column format "000", row 3 and column
     * 12 give "t_03_012.png". Names that parse as non-file URLs are returned unchanged; any other
     * name is resolved against documentBase.
     */
    protected String getFileName(IlvTile tile)
        throws ParseException
    {
        int row = tile.getRow();
        int col = tile.getColumn();
        int colPosition = -1;
        int rowPosition = -1;
        String           pat = pattern;
        int              last = 0, j = last;
        char             mode = 'c';
        int              len = pat.length();
        
        try {
            j = pat.indexOf('%');
            if (j == -1)
                throw new ParseException("Bad string : " + pat, len);
            mode = pat.charAt(j + 1);
            if (mode == 'c')
                colPosition = j;
            else if (mode == 'r')
                rowPosition = j;
            else
                throw new ParseException("Bad string : " + pat, j + 1);

            last = j;
            j = pat.indexOf('%', last + 1);
            if (j == -1)
                throw new ParseException("Bad string : " + pat, len);
            
            mode = pat.charAt(j + 1);
            // A second %c after a first %c is rejected; likewise a second %r further down.
            if (mode == 'c')  {
                if (colPosition != -1)
                    throw new ParseException("Bad string : " + pat, j + 1);
                else
                    colPosition = j;
            } else if (mode == 'r')  {
                if (rowPosition == -1)
                    rowPosition = j;
                else
                    throw new ParseException("Bad string : " + pat, j);
            } else
                   throw new ParseException("Bad string : " + pat, j);
            
            if (rowPosition == -1 || colPosition == -1)
                 throw new ParseException("Bad string : " + pat, j);
            NumberFormat colNf = colFormatter;
            NumberFormat rowNf = rowFormatter;
            StringBuffer _result = new StringBuffer(16);
            // Text is copied around whichever placeholder comes first, and the +2 skips the
            // two-character placeholder.
            if (colPosition < rowPosition) {
                _result.append(pat.substring(0, colPosition));
                _result.append(colNf.format(col));
                _result.append(pat.substring(colPosition + 2,rowPosition));
                _result.append(rowNf.format(row));
                _result.append(pat.substring(rowPosition + 2, len));
            } else {
                _result.append(pat.substring(0, rowPosition));
                _result.append(rowNf.format(row));
                _result.append(pat.substring(rowPosition + 2,colPosition));
                _result.append(colNf.format(col));
                _result.append(pat.substring(colPosition + 2, len));
            }
            URL tempURL;
            try {
                 tempURL = new URL(_result.toString());
                 // file: URLs and unparseable names fall through to path resolution against the
                 // document base.
                 if (!tempURL.getProtocol().equals("file"))
                      return tempURL.toString();
            }
            catch(MalformedURLException m) {
                 // nop
            }
            return LODResolver.ResolvePath(documentBase,_result.toString());
        } catch (IndexOutOfBoundsException index) {
            throw new ParseException("Bad string : " + pat, len);
        }
    }

    public void write(IlvOutputStream output) throws IOException
    {
        super.write(output);
        // Keys match those read by the stream constructor.
        output.write("pattern", pattern);
        output.write("colFormat", colFormat);
        output.write("rowFormat", rowFormat);
    }
}
