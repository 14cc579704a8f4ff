/*
 * Parses a CADRG table of contents from a file or URL into an array of coverages, each a grid of
 * frames, and gives each frame the path name stored in the file. The constructors run readToc,
 * whose steps must follow the file order because each read advances one shared IlvMapInput. The
 * header is located, past an optional NITF header. The coverage section then gives each coverage's
 * corners and grid size, and the index section gives frame entries and a name table keyed by file
 * position. linkFrameNames then matches frame offsets to those positions, puts legend and overview
 * frames into their own lists, and drops the name table.
 */
package ilog.views.maps.format.cadrg;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.format.IlvMapInput;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This reads the table of contents used by the <code>IlvCADRGLayer</code>
 */
public class IlvCADRGTocReader {
    /**
     * Single input over the file; each section method reads from where the previous one stopped.
     */
    private IlvMapInput mapInput;
    /**
     * Counts from the index section; frameCount and nameCount bound the entry loops.
     */
    private int   frameCount;
    private short recordCount;
    private short nameCount;
    private IlvCADRGCoverage[] coverages;
    /**
     * Maps the file position of each name record to its path; only needed until linkFrameNames,
     * which sets it to null.
     */
    private Hashtable nameTable = new Hashtable();

    private Vector legendFrames = new Vector();
    private Vector overviewFrames = new Vector();
    /**
     * Path or URL text the reader was opened from; openTocReader in IlvCADRGLayer matches on it,
     * and each coverage is given it.
     */
    String path;

    /**
     * Kept open only for URL readers until dispose; file readers close their stream when
     * construction ends.
     */
    private InputStream stream = null;
    private boolean fromUrl = false;
    /**
     * Construct a reader for a CADRG Table Of Contents stored on
     * disk at the location specified by <code>path</code>.
     * 
     * @throws IOException
     * @throws IlvMapFormatException
     * 
     */
    public IlvCADRGTocReader(String path) throws FileNotFoundException,IOException,IlvMapFormatException {
        // The stream is closed whether parsing succeeds or throws.
        FileInputStream fis = new FileInputStream(path);
        DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));
        mapInput = new IlvMapInput(dis);
        this.path = path;
        try {
            readToc();
            linkFrameNames();
        } finally {
            dis.close();
        }
    }
    public IlvCADRGTocReader(URL url) throws IOException, IlvMapFormatException {
        fromUrl = true;
        stream = url.openStream();

        DataInputStream dis = new DataInputStream(stream);
        mapInput = new IlvMapInput(dis);
        this.path = url.toString();
        // The URL stream stays open after parsing; dispose or finalization closes it.
        readToc();
        linkFrameNames();
    }
    private void readToc() throws IOException, IlvMapFormatException {
        try {
            readFileHeader();
            skipHeaderSection();
            readCoverageHeader();
            readIndexHeader();
        } catch (EOFException e) {
            throw new IlvMapFormatException("truncated CADRG table of contents");
        }
    }


    /**
     * Returns true when the data starts with a NITF header and leaves the input just past its
     * fixed part; returns false on another tag or an I/O error. The 9 tag bytes are consumed
     * either way, so the signature search that follows starts after them.
     */
    private boolean checkNitfHeader() {
        try {
            byte[] info = new byte[100];

            mapInput.read(info, 0, 9);
            String  nitfTag = new String (info,0,9);
            if (!nitfTag.startsWith("NITF"))
                return false;
            
            // skip the fixed-size header fields
            mapInput.read(info, 0, 2);
            mapInput.read(info, 0, 4);
            mapInput.read(info, 0, 10);
            mapInput.read(info, 0, 14);
            mapInput.read(info, 0, 80);
            mapInput.read(info, 0, 1);
            mapInput.read(info, 0, 2);
            mapInput.read(info, 0, 11);
            mapInput.read(info, 0, 2);
            mapInput.read(info, 0, 20);
            mapInput.read(info, 0, 2);
            mapInput.read(info, 0, 8);
            mapInput.read(info, 0, 4);
            mapInput.read(info, 0, 1);
            mapInput.read(info, 0, 8);
            mapInput.read(info, 0, 43);
            mapInput.read(info, 0, 1);
            mapInput.read(info, 0, 40);
            mapInput.read(info, 0, 1);
            mapInput.read(info, 0, 8);
            mapInput.read(info, 0, 15);
            mapInput.read(info, 0, 5);
            mapInput.read(info, 0, 5);
            mapInput.read(info, 0, 1);
            mapInput.read(info, 0, 3);
            mapInput.read(info, 0, 24);
            mapInput.read(info, 0, 18);
            mapInput.read(info, 0, 12);
            mapInput.read(info, 0, 6);
            // each counted group is followed by its entries
            mapInput.read(info, 0, 3);
            // Group counts are three ASCII decimal digits; a count of 2 here makes the loop skip
            // two 16-byte entries.
            int hframe = Integer.parseInt(new String(info,0,3));
            for (int i=0;i<hframe;i++) {
                mapInput.read(info, 0, 6);
                mapInput.read(info, 0, 10); 
            }
            mapInput.read(info, 0, 3);
            int polyValDef = Integer.parseInt(new String(info,0,3));
            for (int i=0 ; i<polyValDef ; i++) {
                mapInput.read(info, 0, 4);
                mapInput.read(info, 0, 6);
            }
            // This 3-byte field is skipped without being used as a count.
            mapInput. read(info, 0, 3);
            mapInput.read(info, 0, 3);
            int geoInfoGroup = Integer.parseInt(new String(info,0,3));
            for (int i=0 ; i< geoInfoGroup; i++) {
                mapInput.read(info, 0, 4);
                mapInput.read(info, 0, 5);
            }
            
            mapInput.read(info, 0, 3);
            int latLonDensRec1 = Integer.parseInt(new String(info,0,3));
            for (int i=0 ; i < latLonDensRec1; i++) {
                mapInput.read(info, 0, 4);
                mapInput.read(info, 0, 9);
            }

            mapInput.read(info, 0, 3);
            int latLonDensRec2 = Integer.parseInt(new String(info,0,3));
            for (int i=0 ; i < latLonDensRec2; i++) {
                mapInput.read(info, 0, 4);
                mapInput.read(info, 0, 9);
            }
            mapInput.read(info, 0, 5);
            mapInput.read(info, 0, 3);
            mapInput.read(info, 0, 11);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    

    /**
     * Positions the input at the next section: after a NITF header it either skips a fixed set of
     * fields or searches for the signature, and otherwise it searches directly; the 4-byte value
     * read last is then passed to setLocation.
     */
    private void readFileHeader() throws IOException, IlvMapFormatException {
        //check if Nitf header
        if (checkNitfHeader()) {
            mapInput.skipBytes(1);
            // Only the value 0x0030 selects the fixed layout; any other value falls back to the
            // signature search.
            if (mapInput.readBigShort() == 0x0030) { 
                byte[] buffer = new byte[100];
                mapInput.read(buffer,0,12);
                mapInput.skipBytes(1); // skip separator
                mapInput.read(buffer,0,15);
                mapInput.read(buffer,0,8);
                mapInput.skipBytes(1); // skip separator
                mapInput.skipBytes(2);
                mapInput.skipBytes(2);
            } else {
                seekSignature();
                // The 16 bytes after the signature are skipped to reach the section location.
                mapInput.skipBytes(16);
            }

        } else {
            //else find signature
            seekSignature();
            mapInput.skipBytes(16);        
        }
        //location of the next section
        int secLocation = mapInput.readBigInt();
        mapInput.setLocation(secLocation);
    }
    
    private void skipHeaderSection() throws IOException {
        //skip header section
        short secLength = mapInput.readBigShort();
        mapInput.skipBytes(secLength - 2);
    }
    
    private void readCoverageHeader() throws IOException {
        readCoverages();
    }

    private void readIndexHeader() throws IOException {
        readIndexCounts();
        readIndexTables();
    }

    private void readIndexTables() throws IOException {
        readFrameEntries();
        readNameTable();
    }
    
    private void readNameTable() throws IOException {
        // Each record is a 2-byte length followed by that many bytes of path; its key is the
        // position of the length field, which is what frame entries point to.
        for (int i =0;i<nameCount;i++) {
            long offset = mapInput.getIndex();
            short nameLen = mapInput.readBigShort();
            if (nameLen < 0)
                throw new IOException("invalid name length in CADRG table of contents");
            byte[] filePath = new byte [nameLen];
            mapInput.read(filePath,0,nameLen);
            nameTable.put(new Long(offset),new String(filePath));
        }
    }

    private void readFrameEntries() throws IOException {
        // Position of the start of the frame table; each entry's offset is relative to it.
        long offset = mapInput.getIndex();
        //read frame entries
        byte[] buffer = new byte[12];
        // Each entry takes 33 bytes: scale index, row and column (2 each), offset (4), a 12-byte
        // name and 11 skipped bytes.
        for (int i=0;i<frameCount;i++) {
            short scaleIndex = mapInput.readBigShort();
            short row = mapInput.readBigShort();
            short col = mapInput.readBigShort();
            int fOffset = mapInput.readBigInt();
            mapInput.read(buffer,0,12);
            String frameName = new String(buffer,0,12);
            mapInput.skipBytes(11);
            // Scale index, row and column are checked against the coverages already read, so
            // readCoverages must run first.
            if (scaleIndex < 0 || scaleIndex >= coverages.length)
                throw new IOException("invalid scale index in CADRG table of contents");
            IlvCADRGCoverage coverage = coverages[scaleIndex];
            if (row < 0 || row >= coverage.getRows() ||
                col < 0 || col >= coverage.getColumns())
                throw new IOException("invalid frame position in CADRG table of contents");
            // Offsets are made absolute: a table starting at 1000 with an entry offset of 660
            // refers to the name record at 1660.
            IlvCADRGFrame frame = new IlvCADRGFrame(frameName,offset+fOffset,(int)row,(int)col);
            //store in the scale
            coverages[scaleIndex].setFrame(row,col,frame);
        }
    }

    private void readIndexCounts() throws IOException {
        // The 5 leading bytes are skipped before the three counts.
        mapInput.skipBytes(5);
        frameCount = mapInput.readBigInt();
        nameCount = mapInput.readBigShort();
        recordCount = mapInput.readBigShort();
    }

    private void readCoverages() throws IOException {
        // Each coverage record holds 10 skipped bytes, a 12-byte scale description, 6 skipped
        // bytes, four corners as latitude then longitude doubles, four more doubles and the row
        // and column counts.
        mapInput.skipBytes(4);

        short scaleCount = mapInput.readBigShort();
        if (scaleCount < 0)
            throw new IOException("invalid scale count in CADRG table of contents");
        mapInput.skipBytes(2);
        coverages = new IlvCADRGCoverage[scaleCount];

        // The four corner objects are created once and refilled for each coverage.
        IlvCoordinate ul = new IlvCoordinate();
        IlvCoordinate ur = new IlvCoordinate();
        IlvCoordinate lr = new IlvCoordinate();
        IlvCoordinate ll = new IlvCoordinate();

        for (short i = 0; i< scaleCount;i++) {
            byte[] buffer = new byte[12];
            mapInput.skipBytes(5);
            mapInput.skipBytes(5);
            mapInput.read(buffer,0,12);
            String scaleDescription = new String(buffer,0,12);
            mapInput.skipBytes(1);
            mapInput.skipBytes(5);

            //corner coordinates
            ul.y = mapInput.readBigDouble();
            ul.x = mapInput.readBigDouble();
            ur.y = mapInput.readBigDouble();
            ur.x = mapInput.readBigDouble();
            lr.y = mapInput.readBigDouble();
            lr.x = mapInput.readBigDouble();
            ll.y = mapInput.readBigDouble();
            ll.x = mapInput.readBigDouble();

            double rn_rs = mapInput.readBigDouble();
            double ce_rs = mapInput.readBigDouble();
            double rs_is = mapInput.readBigDouble();
            double cs_is = mapInput.readBigDouble();

            int rowCount = mapInput.readBigInt();
            int colCount = mapInput.readBigInt();
            // When lr's latitude lies outside -90..90, or is NaN because the test is negated, the
            // coverage gets only its grid size and no corners.
            if (!(Math.abs(lr.y) <= 90.0)) {
                coverages[i] = new IlvCADRGCoverage(i,rowCount,colCount,path,fromUrl);
            } else {
                // The file's corner order is NW, SW, NE, SE, so ur holds the south-west corner, lr
                // the north-east one and ll the south-east one: the constructor takes them in that
                // order (it compares ul with the second corner's longitude and the third's latitude).
                coverages[i] = new IlvCADRGCoverage(i,ul,ur,lr,ll,rn_rs,ce_rs,rs_is,cs_is,
                                                    rowCount,colCount,path,fromUrl);
            }

            coverages[i].setScaleDescription(scaleDescription);
        }
    }
    
    /**
     * Reads byte by byte until the 12-character signature has been read, leaving the input right
     * after it; reaching the end first means the data is not a CADRG file.
     */
    private void seekSignature() throws IOException, IlvMapFormatException {
        try {
            while (!(mapInput.readByte() == 'M' &&
                     mapInput.readByte() == 'I' &&
                     mapInput.readByte() == 'L' &&
                     mapInput.readByte() == '-' &&
                     mapInput.readByte() == 'S' &&
                     mapInput.readByte() == 'T' &&
                     mapInput.readByte() == 'D' &&
                     mapInput.readByte() == '-' &&
                     mapInput.readByte() == '2' &&
                     mapInput.readByte() == '4' &&
                     mapInput.readByte() == '1' &&
                     mapInput.readByte() == '1'))
                continue;
        } catch (EOFException e) {
            throw new IlvMapFormatException("not a CADRG file");
        }
    }
    
    /**
     * Every non-null frame of every coverage looks up its absolute offset in the name table;
     * frames whose path is exactly ./LEGEND/ or ./ also go into the legend or overview list.
     */
    private void linkFrameNames() {
        int c = coverages.length;
        IlvCADRGCoverage sc;
        
        for (int k=0;k<c;k++) {
            sc = coverages[k];
            int rowCount = sc.getRows();
            int colCount = sc.getColumns();
            for (int i=0;i<rowCount;i++) {
                for (int j=0;j<colCount;j++) {
                    IlvCADRGFrame frame = sc.getFrame(i,j);
                    if (frame != null) {
                        long offset = frame.getOffset();
                        String pathName = (String)nameTable.get(new Long(offset));
                        frame.setPathName(pathName);
                        //Legend & Roadmap frames
                        if (pathName.equals("./LEGEND/")) {
                            legendFrames.addElement(frame);
                        } else if (pathName.equals("./")) {
                            overviewFrames.addElement(frame);
                        }
                    }
                }
            }
        }

        // The name table is released once linked, since nothing reads it after construction.
        nameTable = null;
    }

    /**
     * Enumerates the legend frames.
     * 
     * @return The legend frames.
     * 
     */
    public Enumeration getLegendFrames() {
        // The enumerations walk the vectors filled during construction.
        return legendFrames.elements();
    }
    
    /**
     * Enumerates the overview frames.
     * 
     * @return The overview frames.
     * 
     */
    public Enumeration getOverviewFrames() {
        return overviewFrames.elements();
    }
    
    /**
     * Gets all the coverages defined in this reader.
     * 
     * @return The complete CADRG coverages.
     * 
     */
    public IlvCADRGCoverage[] getCoverages() {
        return coverages;
    }

    /**
     * Disposes this reader.
     * 
     */
    public void dispose() {
        // Only URL readers hold a stream here; a second call does nothing because the field is
        // cleared.
        if (stream != null) {
            try{
                stream.close();
            } catch (java.io.IOException ioe) {}
            stream = null;
        }
    }
    
    /**
     * Closes a URL stream left open when the reader is collected without a call to dispose.
     */
    public void finalize() {
        dispose();
    }
}
