package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvLookAheadFeatureIterator;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.internalutil.IlvBufferedRandomAccessFile;
import ilog.views.maps.internalutil.IlvRandomAccessURL;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * <code>IlvShapeFileReader</code> is able to read a shape file defined by a
 * couple of files (a file containing geographic records named
 * <code>dataname.shp</code> and file containing attributes named
 * <code>dataname.dbf</code>).
 * <p> Once a <code>IlvShapeFileReader</code> is instantiated with a valid
 * shape file name, one can call the <code>getNextFeature</code> method to
 * retrieve all the map features from this shape file. Each map feature has its
 * attribute set.
 */
public class IlvShapeFileReader
    implements IlvLookAheadFeatureIterator
{

    /**
     * The DBF reader is set to null if no dbf file can be found.
     */
    private IlvDBFReader dbfReader = null;

    private IlvSHPReader shpReader = null;

    private IlvShapeFileIndex index = null;

    private IlvCoordinateSystem coordinateSystem = null;

    private IlvAttributeInfoProperty attributeInfo = null;
    private IlvFeatureAttributeProperty attributes = null;

    private IlvFeatureAttribute[] attributeValues = null;

    /**
     * Constructs a <code>IlvShapeFileReader</code> using two filenames
     * @param shapefileName name of the file containing geographic data
     * (extension .shp)
     * @param dbfFileName name of the databasee file containing attributes
     * @exception IOException If a file cannot be opened.
     */
    public IlvShapeFileReader(String shapefileName,
                              String dbfFileName)
	throws IOException
    {
	// The .shp file is opened first, so a bad shape path fails before the dbf is tried; a dbf
	// failure is rethrown with only the file name, dropping the original message.
	shpReader = new IlvSHPReader(shapefileName);
        // A null dbf name gives a reader with geometry only; getNextFeature then leaves attributes
        // untouched.
        if (dbfFileName != null) {
            try {
                dbfReader = new IlvDBFReader(dbfFileName);    
            } catch (IOException ex) {
                throw new IOException("Cannot open file " +  dbfFileName);
            }
        }
    }

    /**
     * <p> Constructs a <code>IlvShapeFileReader</code> using a shape file
     * name.
     */
    public IlvShapeFileReader(String shapefileName,
			      String dbfFileName,
			      String shxFileName)
	throws IOException
    {
	shpReader = new IlvSHPReader(shapefileName);
	if (dbfFileName != null) {
            // Unlike the two-name constructor, a dbf path that does not exist is accepted silently
            // and attributes are simply not loaded.
            if (new File(dbfFileName).exists()) {
                try {
                    dbfReader = new IlvDBFReader(dbfFileName);
                } catch (IOException ex) {
                    throw new IOException("Cannot open file " +  dbfFileName);
                }
            } else {
                // Ignore missing dbf file
                dbfReader = null;
            }
        }
        // Without a shx index, getFeatureAt throws UnsupportedOperationException, so only this
        // constructor and the index-taking ones allow random access.
        index = new IlvShapeFileIndex(shxFileName);
    }


    /**
     * <p> Constructs a <code>IlvShapeFileReader</code> using a shape file URL.
     */
    public IlvShapeFileReader(URL shp, URL dbfURL, URL shx)
	throws IOException
    {
	shpReader = new IlvSHPReader(shp);
	if (dbfURL != null) {
            try {
                dbfReader = new IlvDBFReader(dbfURL);
            } catch (IOException ex) {
                throw new IOException("Cannot open " +  
                                      dbfURL.toExternalForm());
            }
        } else 
            dbfReader = null;
        
        // A null dbfURL is allowed, but the shp and shx URLs are opened unconditionally.
        index = new IlvShapeFileIndex(shx);
    }
    
    /**
     * Constructs a shape file reader with a specific shp reader and dbf reader.
     */
    public IlvShapeFileReader(IlvSHPReader shpReader, IlvDBFReader dbfReader)
        throws IOException
    {
        // The given readers are used as they are; dispose will later dispose them, so the caller
        // hands over ownership.
        this.shpReader = shpReader;
        this.dbfReader = dbfReader;
    }

    /**
     * Constructs a shape file reader with a specific shp reader, dbf reader and index.
     */
    public IlvShapeFileReader(IlvSHPReader shpReader, IlvDBFReader dbfReader, 
                              IlvShapeFileIndex index)
        throws IOException
    {
        this.shpReader = shpReader;
        this.dbfReader = dbfReader;
        this.index= index;
    }
    
    /**
     * <p> Constructs a map shape file reader using a shape file URL.
     */
    public IlvShapeFileReader(URL shp, URL dbfURL)
	throws IOException
    {
	shpReader = new IlvSHPReader(shp);
	// Here an IOException from the dbf is not rewrapped, unlike the other URL constructor.
	if (dbfURL != null)
	    dbfReader = new IlvDBFReader(dbfURL);
    }

    /**
     * Returns the next map feature contained in the shape file.
     * The feature geometry comes from the .shp file and the attributes from
     * the .dbf file.
     * <p> If the geometry is null, the feature's attributes are not set.
     */
    public IlvMapFeature getNextFeature()
	throws IOException
    {
	// The shp and dbf are read in lockstep: each geometry record consumes exactly one dbf record,
	// so both must be advanced together or attributes shift onto the wrong features.
	IlvMapFeature feature = getSHPReader().getNextFeature();
	if (feature == null)
	    return null;
	else {
	    if (dbfReader != null) {
                // The dbf record is consumed even when the geometry is null, keeping the two files
                // aligned; mergeAttributes then ignores it.
                mergeAttributes(feature, dbfReader.getNextRecord());
	    }
	    return feature;
	}
    }
    
    /**
     * <p> Returns the feature located at the specified index.
     * @param index the index of the feature to retrieve.
     * @return the IlvMapFeature which was successfully read. Returns
     * <code>null</code> if the feature cannot be read.
     * @exception IOException
     * @exception UnsupportedOperationException the file is not a random
     * access file (Not handling .gz files).
     */
    public IlvMapFeature getFeatureAt(int index) throws IOException {
        if (this.index == null)
            throw new UnsupportedOperationException("No index file.");
        // Valid indexes run from 0 to getRecordCount() - 1; the exception text states the upper
        // bound as getRecordCount() itself.
        if (index >= 0 && index < this.index.getRecordCount()) {
            // The shx file gives the byte offset of record index in the .shp, which is what makes
            // the seek below possible.
            long offset = this.index.getRecordOffset(index);
            DataInput src = getSHPReader().getInput().getInput();
            // Only the two seekable input types are supported; compressed or plain streams cannot
            // be repositioned.
            if (src instanceof IlvBufferedRandomAccessFile) {
                ((IlvBufferedRandomAccessFile)src).seek(offset);
            } else if (src instanceof IlvRandomAccessURL) {
                ((IlvRandomAccessURL)src).seek(offset);
            } else 
                throw new UnsupportedOperationException("Not a random " +
                                                        "access file.");
            
            // Make sure next read call will read the correct feature
            getSHPReader().nextFeatureIndex = index;
                
            IlvMapFeature feature = getSHPReader().getNextFeature();
            if (feature == null)
                return null;
            else {
                // The dbf record is read by index rather than sequentially, so random access does
                // not disturb the dbf cursor order assumption of getNextFeature.
                if (dbfReader != null) 
                    mergeAttributes(feature, dbfReader.readRecord(index));
            }
            return feature;
        } else {
            throw new IllegalArgumentException("Index out of range : " +
                                               "index = " + index + 
                                               " and should be between 0" +
                                               " and "+
                                               this.index.getRecordCount());
        }
    }
    
    /**
     * Get the index of the next feature to read.
     * @return the index of the next feature to read.  */
    public int getNextFeatureIndex() {
        return getSHPReader().getNextFeatureIndex();
    }
    
    /**
     * {@inheritDoc}
     */
    public Object getNextFeatureId() throws IOException {
        return getSHPReader().getNextFeatureId();
    }

    // doc comment inherited from IlvLookAheadFeatureIterator
    public void setCoordinateSystem(IlvCoordinateSystem coordinateSystem) {
        getSHPReader().setCoordinateSystem(coordinateSystem);
    }
    
    /**
     * Skips the next map feature.
     * @return whether the map feature was skipped, or false if there is no
     * more features
     */
    public boolean skipNextFeature() throws IOException {
        // Skipping also consumes the matching dbf record so a later getNextFeature stays aligned.
        return skipFeatureRecord(true);
    }
    
    private boolean skipFeatureRecord(boolean checkGeometry) throws IOException
    {
        boolean b = getSHPReader().skipNextFeature();
	// With checkGeometry false only the shp advances, which would desynchronise the dbf; every
	// current caller passes true.
	if (checkGeometry && dbfReader != null)
	    dbfReader.getNextRecord();
        return b;
    }

    /**
     * Merges shp-side attributes (if the shp reader supplies any) with the dbf record. The
     * combined schema is built once, from the first feature with geometry, and reused for every
     * later feature.
     */
    private void mergeAttributes(IlvMapFeature feature, IlvFeatureAttributeProperty dbfAttrs) {
        // Features without geometry keep no attributes, as documented on getNextFeature.
        if (feature.getGeometry() == null)
            return;
        // The schema cache assumes every record has the same attribute layout as the first one
        // seen.
        if (this.attributeInfo == null) {
            if (feature.getAttributeInfo() == null)
                this.attributeInfo = ((IlvAttributeProperty)dbfAttrs).getInfo();
            else {
                IlvAttributeInfoProperty attributeInfo1 = feature.getAttributeInfo();
                int count1 = attributeInfo1.getAttributesCount();
                IlvAttributeInfoProperty attributeInfo2 = ((IlvAttributeProperty)dbfAttrs).getInfo();
                int count2 = attributeInfo2.getAttributesCount();
                // Combined layout puts shp attributes first then dbf ones: with 2 shp and 3 dbf
                // attributes, indexes 0-1 are shp and 2-4 are dbf.
                String[] names = new String[count1 + count2];
                Class[] classes = new Class[count1 + count2];
                boolean[] indexed = new boolean[count1 + count2];
                for (int i = 0; i < count1; i++) {
                    classes[i] = attributeInfo1.getAttributeClass(i);
                    names[i] = attributeInfo1.getAttributeName(i);
                    indexed[i] = true;
                }
                for (int i = 0; i < count2; i++) {
                    int i2 = i + count1;
                    classes[i2] = attributeInfo2.getAttributeClass(i);
                    names[i2] = attributeInfo2.getAttributeName(i);
                    indexed[i2] = true;
                }
                this.attributeInfo = new IlvAttributeInfoProperty(names, classes, indexed);
                // One value array and one property object are shared by all features, so each
                // merge overwrites the values held by earlier features that received
                // this.attributes.
                this.attributeValues = new IlvFeatureAttribute[count1 + count2];
                this.attributes =
                    new IlvFeatureAttributeProperty(this.attributeInfo,
                                                    attributeValues);
            }
        }
        feature.setAttributeInfo(this.attributeInfo);
        // This branch expects attributeValues to exist; it is only created when the first feature
        // carried its own attribute info, and otherwise would be null here.
        if (getSHPReader().getAttributeInfo() != null) {
            int dbfCount = ((IlvAttributeProperty)dbfAttrs).getInfo().getAttributesCount(); 
            IlvFeatureAttributeProperty shpAttributes = feature.getAttributes(); 
            int shpCount = ((IlvAttributeProperty)shpAttributes).getInfo().getAttributesCount();
            for (int i = 0; i < shpCount; i++) {
                attributeValues[i] = shpAttributes.getAttribute(i);
            }
            // The j bound stops writing past the cached array if a record has more dbf attributes
            // than the first one did.
            for (int i = 0, j = shpCount; i < dbfCount && j < attributeValues.length; i++, j++) {
                attributeValues[j] = dbfAttrs.getAttribute(i);
            }
            feature.setAttributes(this.attributes);
        } else 
            feature.setAttributes(dbfAttrs);
    }

    /**
     * Returns whether this reader is loading the associated attributes.
     */
    public boolean isLoadingAttributes() {
        return dbfReader != null;
    }
    
    /**
     * Reports whether the features returned by this reader have coordinates
     * expressed in a proper coordinate system.
     * @return  whether this reader returns georeferenced features, that is
     * to say if the features returned by getNextFeature() can be rendered in a view
     */
    public boolean isGeoreferenced() {
        return getSHPReader().isGeoreferenced();
    }
    
    /**
     * Returns the coordinate system used by this reader.
     * The value returned is usually set to null if isGeoreferenced() returns false.
     * @return the coordinate system of this reader
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return getSHPReader().getCoordinateSystem();
    }
    
    /**
     * Returns the upper left corner of the extent of this reader.
     * @return  the upper left corner of the extent of this reader.
     * Returns null if this information is not available.
     */
    public IlvCoordinate getUpperLeftCorner() {
        return getSHPReader().getUpperLeftCorner();
    }
    
    /**
     * Returns the lower right corner of the extent of this reader.
     * @return  the lower right corner of the extent of this reader.
     * Returns null if this information is not available.
     */
    public IlvCoordinate getLowerRightCorner() {
        return getSHPReader().getLowerRightCorner();
    }
    
    /**
     * Returns a suggested feature renderer to get the best rendering possible.
     * @return  the default renderer of this reader. Can be null.
     * @see ilog.views.maps.IlvFeatureRenderer
     */
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return getSHPReader().getDefaultFeatureRenderer();
    }
    
    /**
     * Closes and disposes the internal readers.
     */
    public void dispose() {
	// Each reader is nulled after disposal so a second call, e.g. from finalize after an explicit
	// dispose, does nothing.
	if (shpReader != null) {
            shpReader.dispose();
            shpReader = null;
        }
        if (dbfReader != null) {
            dbfReader.dispose();
            dbfReader = null;
        }
        if (index != null) {
            index.dispose();
            index = null;
        }
    }

    public IlvSHPReader getSHPReader() {
        return shpReader;
    }

    public IlvDBFReader getDBFReader() {
        return dbfReader;
    }
    
    /**
     * Relies on garbage collection to release file handles when dispose was not called; timing is
     * not guaranteed.
     */
    public void finalize() {
        dispose();
    }

}
