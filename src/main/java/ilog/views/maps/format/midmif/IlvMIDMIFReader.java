package ilog.views.maps.format.midmif;

import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.io.IOException;
import java.net.URL;

/**
 * This class implements MapFeatureIterator functionality for .MIF/.MID files.
 *
 * <p><code>IlvMIDMIFReader</code> enables to construct IlvFeatureTree from
 * shapefiles.  A shape aware IlvFeatureTree corresponding to the shape and the
 * attribute data within a .MIF (and .MID) file can be constructed as follows:
 *
 * <pre>{@code
 * IlvMIDMIFReader mifReader = null; 
 * try {
 *     mifReader= new IlvMIDMIFReader(urlMIF, urlMID);
 *     IlvFeatureTree mifTree = new IlvFeatureTree(manager, mifReader, 
 *                                            IlvFeatureTree.FAST); 
 *     mifTree.initData(); 
 * } finally {
 *     mifReader.dispose(); 
 * }
 * }</pre>
 *
 * <p>The user is responsible to call {@link #dispose}
 * when the shapefile is not used anymore.
 */
public class IlvMIDMIFReader implements IlvMapFeatureIterator {
	private IlvMIFReader mifReader;
	private IlvMIDReader midReader;
	
	/**
	 * Initializes a shapefile reader for MIF/MID files.
	 *
	 * Use this constructor if the shapefile is located on some local file
	 * system and defined by its path.
	 *
	 * @param mifPath The path name of the .MIF.
	 * @param midPath The path name of the .MID.
	 * @exception IlvMapFormatException if invalid map format encountered.
	 * @exception IOException if one of shapefile files is not found.
	 */
    public IlvMIDMIFReader(String mifPath, String midPath)
        throws IOException, IlvMapFormatException {
    	// The MIF reader is built first because the MID reader takes its column layout, delimiter
    	// and charset from the MIF header.
    	mifReader = new IlvMIFReader(mifPath);
        midReader = null;
        // A null MID path is allowed; features are then returned without attributes.
        if (midPath != null) {
        	midReader = new IlvMIDReader(midPath,
        			mifReader.getAttributeInfo(),
        			mifReader.getDelimiter(),
        			mifReader.getJavaCharset());
        }
    }
    
	/**
	 * Initializes a MIF/MID files reader.
	 *
	 * Use this constructor if the MIF file is accessed by a URL.
	 *
	 * @param mifUrl The URL of the .MIF.
	 * @param midUrl The URL of the .MID.
	 * @exception IOException if one of shapefile files is not found.
	 * @exception IlvMapFormatException if invalid map format encountered.
	 */
    public IlvMIDMIFReader(URL mifUrl, URL midUrl)
        throws IOException, IlvMapFormatException {
    	mifReader = new IlvMIFReader(mifUrl);
    	midReader = null;
    	// A null MID URL is allowed; features are then returned without attributes.
    	if (midUrl != null) {
        	midReader = new IlvMIDReader(midUrl,
        			mifReader.getAttributeInfo(),
        			mifReader.getDelimiter(),
        			mifReader.getJavaCharset());
    	}	
    }
 
    /**
     * Make a new reader from a mif reader and a mid reader.
     *<p>
     *The returned reader is using its own for iterating through the feature list.
     *If other opened {@link IlvMIDMIFReader} are using the same IlvMIFReader and
     *IlvMIDReader instances concurrent access problems might occur.
     *
     * @param mifReader The reader on the .MIF file.
     * @param midReader The reader on the .MID file.
     * @exception IllegalArgumentException if the MIF reader is <code>null</code>.
     */
    public IlvMIDMIFReader(IlvMIFReader mifReader, IlvMIDReader midReader) {
        // Only the MID reader may be null; every query below goes straight to the MIF reader.
        if (mifReader == null)
            throw new IllegalArgumentException("null reader not allowed");
        this.mifReader = mifReader;
        this.midReader = midReader;
    }
    
    /**
     * Returns a MIF File reader.
     * <p>You should use the reader carefully because it uses some state information
     * inside and fetching features using both the iterator and the reader can
     * introduces nasty bugs, so prefer {@link #getNextFeature() getNextFeature}
     * whenever possible.
     * <p>Returned value can be <code>null</code> or the reader can already have been
     * {@link #dispose()}d.
     * 
     * @return a valid IlvMIFReader for the given set of files.
     */
    public IlvMIFReader getMIFReader(){
    	return mifReader;
    }
    
    /**
     * Returns a MID File reader.
     * <p>You should use the reader carefully because it uses some state information
     * inside, so prefer {@link #getNextFeature() getNextFeature} whenever
     * possible.
     * <p>Returned value is <code>null</code> if no MIDReader had been given nor created.
     * Returned value can also be <code>null</code> or the reader can already have been
     * {@link #dispose()}d.
     * 
     * @return a valid IlvMIDReader for the given set of files.
     */
    public IlvMIDReader getMIDReader(){
    	return midReader;
    }

    /**
     * Disposes the shapefile readers.
     */	
    public void dispose(){
        // Both fields are set to null after disposing, so a second call, such as the one from
        // finalize, does nothing.
        if (mifReader != null)
            mifReader.dispose();
        mifReader = null;
        if (midReader != null)
        	midReader.dispose();
        midReader = null;
    }
    
    /**
     * Disposes this shapefile reader.
     */	
	public void finalize(){
	    dispose();
	}
    
	/**
	 * Returns the shape minimum coordinates.
	 * @return the point of coordinates (xMin, yMin).
	 */
    @Override
	public IlvCoordinate getUpperLeftCorner(){
    	// Throws NullPointerException once dispose has run, since the MIF reader field is then
    	// null.
    	return mifReader.getUpperLeftCorner();
    }	
    /**
     * Returns the shape maximum coordinates.
     * @return The point of coordinates (xMax, yMax).
     */
    @Override
	public IlvCoordinate getLowerRightCorner(){
    	return mifReader.getLowerRightCorner();
    }	
    /**
     * Returns the default feature renderer instance for the reader.
     */
    @Override
	public IlvFeatureRenderer getDefaultFeatureRenderer(){
    	// A new renderer is made on each call; none is cached.
    	return new IlvMIFFeatureRenderer();
    }
    /**
     * Returns the coordinate system of the MIF reader.
     * @return the MIF reader's coordinate system.
     */
    @Override
	public IlvCoordinateSystem getCoordinateSystem(){
    	return mifReader.getCoordinateSystem();
    }	
    /**
     * Returns whether the MIF reader is georeferenced.
     */
    @Override
	public boolean isGeoreferenced(){
    	return mifReader.isGeoreferenced() ;
    }
    /**
     * Returns the next feature.
     * <p>If a {@link IlvMIDReader} was provided when creating this class, this
     * info is fetched and added to the feature.
     */
    @Override
	public IlvMapFeature getNextFeature() throws IOException, IlvMapFormatException {
    	// The MIF file drives iteration: a null geometry ends it, and the MID file is then not
    	// read further.
    	IlvMapFeature feature = mifReader.getNextFeature();
    	if (feature == null)
    		return null;
    	IlvFeatureAttributeProperty attributes = null;
    	if (midReader != null) {
    		// MID rows are paired with MIF objects by position only, one row per feature; if the
    		// MID runs out first, later features keep no attributes.
    		attributes = midReader.getNextRecord();
    		if (attributes != null) {
    			// The MID reader hands back the same record object on every call, so features
    			// share it and later reads overwrite earlier values.
    			feature.setAttributeInfo(((IlvAttributeProperty) attributes).getInfo());
    			feature.setAttributes(attributes);
    		}
    	}
        return feature;
    }
}
