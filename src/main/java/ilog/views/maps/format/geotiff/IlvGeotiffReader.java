package ilog.views.maps.format.geotiff;

import ilog.views.IlvRect;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvJCoordinateSystemEditorPanel;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.projection.IlvUniversalTransverseMercatorProjection;
import ilog.views.maps.rendering.IlvDefaultImageRenderer;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeocentricCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.wkt.IlvWKTCoordinateSystemDictionary;
import ilog.views.maps.srs.wkt.IlvWKTProjectionFactory;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.batik.ext.awt.image.codec.MemoryCacheSeekableStream;
import org.apache.batik.ext.awt.image.codec.SeekableStream;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFDecodeParam;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFImage;

public class IlvGeotiffReader
	implements IlvMapFeatureIterator {
    /**
     * The WKT coordinate system dictionary used to associate a GeoTIFF code to a coordinate system definition.
     */
    private IlvWKTCoordinateSystemDictionary coordinateSystemDictionary;


    private IlvGeotiffTagDictionnary tagDictionary ;

    private Point tileLocation;
    private SampleModel sampleModel;
    private ColorModel colorModel;
    private String sourceName;
    private SeekableStream stream;
    private boolean featureReturned = false;
    private IlvFeatureRenderer renderer;
    private IlvMapFeature feature;
    private IlvProjection projection;
    private IlvCoordinateSystem coordinateSystem;

    private IlvCoordinate upperLeftCorner;
    private IlvCoordinate lowerRightCorner;

    private TIFFImage image;
    private boolean interactiveProjectionInputEnabled = true;

    static final String EPSG_PREFIX = "EPSG=";
    static final int EPSG_PREFIX_LENGTH = 5;


    
    public IlvGeotiffReader(String filename, String WKTDictionaryFile) throws IOException{
	this(filename, new IlvWKTCoordinateSystemDictionary(new java.io.FileInputStream(WKTDictionaryFile)));
    }

    public IlvGeotiffReader(String filename, IlvWKTCoordinateSystemDictionary cd) throws IOException {
	feature = new IlvMapFeature();
	this.sourceName = filename;
	java.io.FileInputStream fis= new java.io.FileInputStream(sourceName);
	stream = new MemoryCacheSeekableStream(fis); 
	TIFFDecodeParam param = new TIFFDecodeParam();
	image = openImage(stream, param);
	coordinateSystemDictionary = cd;
	tagDictionary = new IlvGeotiffTagDictionnary(image);
    }
    public IlvGeotiffReader(URL url, IlvWKTCoordinateSystemDictionary cd) throws IOException {
	feature = new IlvMapFeature();
	sourceName= url.toExternalForm();
	InputStream is= url.openStream();
	stream = new MemoryCacheSeekableStream(is); 
	TIFFDecodeParam param = new TIFFDecodeParam();
	image = openImage(stream, param);
	coordinateSystemDictionary = cd;
	tagDictionary = new IlvGeotiffTagDictionnary(image);

    }

    /**
     * Decodes the first TIFF image: a file that is not a TIFF, or one cut short, is a format error.
     */
    private TIFFImage openImage(SeekableStream stream, TIFFDecodeParam param) throws IOException {
	try {
	    return new TIFFImage(stream, param, 0);
	} catch (IllegalArgumentException e) {
	    throw new IlvMapFormatException(sourceName + ": not a TIFF file");
	} catch (EOFException e) {
	    throw new IlvMapFormatException(sourceName + ": truncated TIFF file");
	}
    }

    public IlvGeotiffReader(URL url) throws IOException {
	this(url, getDefaultDictionary());
    }


    public IlvGeotiffReader(String filename) throws IOException {
	this(filename, getDefaultDictionary());
    }


    /**
     * Shared lazily across readers; creation is not synchronized.
     */
    private static IlvWKTCoordinateSystemDictionary defaultDictionary = null;
    
    private static IlvWKTCoordinateSystemDictionary getDefaultDictionary() {
	if(defaultDictionary == null){
	    defaultDictionary = new IlvWKTCoordinateSystemDictionary();
	}
	return defaultDictionary;
    }


    /**
     *Get the upper left corner of the upper left tile in the GeoTiff file.
     *The width and the height of the returned rectangle are the size of a tile,
     *scaled by the pixel scale of the file.
     *
     * @exception Exception if the file is not a tiled geotiff.
     */
    public IlvRect getTileOrigin() throws Exception{
	// Any failure to locate the corners or the coordinate system is reported as an untiled file.
	try{			
	    computeCorners();
	    initCoordinateSystem();
	} catch (Exception e) {
	    throw new IllegalArgumentException(sourceName + " : File not tiled");
	}
	long[] tileSize = tagDictionary.getTileSize();
	if (tileSize == null){
	    throw new IllegalArgumentException(sourceName + " : File not tiled");
	}

	float width, height;

	double[] pixelScale = tagDictionary.getPixelScale();
	double xScale = 1.d;
	double yScale = 1.d;

	if ((pixelScale != null)){
	    xScale = pixelScale[0];
	    yScale = pixelScale[1];
	} 
	// Tile extent in model units is tile size in pixels times pixel scale. Example: 256 pixels at
	// scale 30 gives 7680.
	width =(float)( tileSize[0] * xScale) ;
	height = (float)(tileSize[1] * yScale) ;
	return new IlvRect((float)upperLeftCorner.x, (float)upperLeftCorner.y,
			   width, height);
    }

    /**
     * Get the tile corresponding to the column and the line parameters.
     * Column and line parameter: position of the tile in the matrix of tiles describing the image.
     * The returned image shares the data buffer of the tile and has its origin at the top left pixel.
     * Returns null if the tile cannot be read.
     */
    public RenderedImage getTile(int x, int y) {
	WritableRaster raster;
	RenderedImage result = null;

	java.awt.image.Raster tileRaster;
	try{
	    tileRaster = image.getTile(x, y);
	}catch (Exception e) {
	    return null;
	}
	if (tileRaster != null){
	    DataBuffer dataBuffer = tileRaster.getDataBuffer();
	    // The returned tile is always positioned at (0,0), whatever its place in the tile grid.
	    if (tileLocation == null)
		tileLocation = new Point (0, 0);
	    

	    if (sampleModel == null)
		sampleModel = image.getSampleModel();
	    // The raster wraps the tile's own data buffer, so writes to the result change the decoded
	    // tile.
	    raster = Raster.createWritableRaster(sampleModel, dataBuffer, tileLocation);
	    if (colorModel == null){
		colorModel = image.getColorModel();
		// Without a color model no BufferedImage can be built, so this throws instead of returning
		// null.
		if (colorModel == null){
		    throw new IllegalArgumentException("Unable to deliver tile");
		}
	    }
	    
	    result = new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
	} // end if (tileRaster != null)	
	return result;
    }
    
    private void computeCorners(){
	double[] tiePoints = tagDictionary.getTiePoints();
	double[] pixelScale = tagDictionary.getPixelScale();
	double xPixel = 1.;
	double yPixel = 1.;
	if (pixelScale != null){
	    xPixel = pixelScale[0];
	    yPixel = pixelScale[1];
	}
	// Without a pixel scale tag, one pixel counts as one model unit.
	double width = image.getWidth() * xPixel;
	double height = image.getHeight() * yPixel;
	// Fewer than six tie point values cannot hold one raster/model pair, so the image is placed
	// with its upper left at the origin and extends in positive X and Y.
	if (tiePoints == null || tiePoints.length < 6){
	    upperLeftCorner = new IlvCoordinate(0., 0.);
	    lowerRightCorner = new IlvCoordinate(width, height);
	}else{
	    // The tie point maps raster (I,J) at indices 0,1 to model (X,Y) at 3,4; backing off by
	    // pixel offset times scale (Y growing upward) gives the model position of pixel (0,0).
	    // Example: tie (10,20)->(1000,5000), scale 2 gives corner (980,5040).
	    upperLeftCorner = new IlvCoordinate(tiePoints[3] - tiePoints[0] * xPixel,
						tiePoints[4] + tiePoints[1] * yPixel);
	    // Model Y decreases downward, so the lower right Y is the upper left Y minus the scaled
	    // height while X grows by the scaled width.
	    lowerRightCorner = new IlvCoordinate(upperLeftCorner.x + width,
						 upperLeftCorner.y - height);
	}
    }



  
    private void initCoordinateSystem() throws IOException,
	IlvProjectionException {
      
	// Once a coordinate system exists, whether set by the caller or inferred earlier, the tags are
	// not read again; it is only attached to the feature.
	if (coordinateSystem != null) {
	    feature.setCoordinateSystem(coordinateSystem);
	    return; // already initialized
	}
	// model type geo key
	int modelType = tagDictionary.getGeoValue(1024);

	// A value of -1 means the key is absent; without a model type the file carries no GeoTIFF keys
	// at all.
	if (modelType == -1) {
	    throw new IOException("No Tiff dictionnary in Geotiff file - Use basic image reader");
	} 

	IlvProjectedCoordinateSystem projectedCoordinateSystem;
	// GeoTIFF "user defined" code
	int definedCode= 32767;
	int projectedCode  = tagDictionary.getGeoValue(3072);
	// Projected model type with a user defined projected code: the projection is assembled from
	// individual keys instead of looked up by code.
	if (modelType == 1
	    && projectedCode == definedCode) {
	    int projectionCode = tagDictionary.getGeoValue(3074);
	    IlvGeographicCoordinateSystem geoCoordSys = IlvGeographicCoordinateSystem.KERNEL;

	    IlvProjection proj = null;
	    String projectionName = null; 
	    Properties projectionParameters = new Properties();
	    IlvWKTProjectionFactory factory = new IlvWKTProjectionFactory();
	    // A user defined projection code means the transformation key names the projection method;
	    // other codes outside the UTM range leave the name null.
	    if(projectionCode == definedCode){
		projectionCode = tagDictionary.getGeoValue(3075);
		projectionName = GeotiffProjectionCodeDictionnary.getProjectionLiteral(projectionCode);
	    } else if ((projectionCode >= 10000) && (projectionCode < 20000)){ // UTM zone codes
		// Codes 16000 to 16099 are northern UTM zones, zone number being the offset from 16000;
		// 16100 to 16199 are the southern zones. Example: 16132 gives south zone 32.
		if ((projectionCode >= 16000) && (projectionCode < 16100)){
		    proj = new IlvUniversalTransverseMercatorProjection();
		    ((IlvUniversalTransverseMercatorProjection)proj).setZone(projectionCode - 16000);
		    ((IlvUniversalTransverseMercatorProjection)proj).setSouth(false);
		    projectionName = factory.wktName(proj,projectionParameters,IlvLinearUnit.METER,IlvAngularUnit.RADIAN);
		    
		} else if  ((projectionCode >= 16100) && (projectionCode < 16200)){
		    proj = new IlvUniversalTransverseMercatorProjection();
		    ((IlvUniversalTransverseMercatorProjection)proj).setZone(projectionCode - 16100);
		    ((IlvUniversalTransverseMercatorProjection)proj).setSouth(true);
		    projectionName = factory.wktName(proj,projectionParameters,IlvLinearUnit.METER,IlvAngularUnit.RADIAN);
		} else {
		    // Any other code in the 10000 to 19999 range is rejected rather than guessed.
		    throw new RuntimeException("Unknown projection code "+ projectionCode);
		}
	    }
	    
	    int code = tagDictionary.getGeoValue(2054);
	    IlvAngularUnit angUnit;
	    // Angular unit: a user defined code takes its factor from the following key, an absent key
	    // defaults to degrees. Angular parameters below are read through this unit.
	    if(code == definedCode){
		double factor = tagDictionary.getGeoDoubleValue(2055);
		angUnit =  new IlvAngularUnit(factor, "?", "User Defined");
	    }else if (code != -1){
		angUnit = IlvGeotiffUnitDictionnary.getAngularUnit(code);
	    }else {
		angUnit = IlvAngularUnit.DEGREE;
	    }
	    
	    code = tagDictionary.getGeoValue(3076);
	    IlvLinearUnit linearUnit;
	    // Linear unit, resolved the same way with meters as default; used for false easting and
	    // northing and then set on the projection.
	    if(code == definedCode){
		double factor = tagDictionary.getGeoDoubleValue(3077);
		linearUnit =  new IlvLinearUnit(factor, "?", "User Defined");
	    }else if (code != -1){
		linearUnit = IlvGeotiffUnitDictionnary.getLinearUnit(code);
	    }else {
		linearUnit = IlvLinearUnit.METER;
	    }
	    
	    // Each parameter is stored only when present; NaN marks an absent key so the factory keeps
	    // its own default.
	    int keyCode = 3078; 
	    double value = tagDictionary.getGeoUnitValue(angUnit,keyCode);
	    if(!Double.isNaN(value))
		projectionParameters.setProperty("standard_parallel_1",""+value);
	    
	    
	    keyCode = 3079; 
	    value = tagDictionary.getGeoUnitValue(angUnit,keyCode);
	    if(!Double.isNaN(value))
		projectionParameters.setProperty("standard_parallel_2",""+value);
	    
	    keyCode = 3082; 
	    value = tagDictionary.getGeoUnitValue(linearUnit,keyCode);
	    if(!Double.isNaN(value))
		projectionParameters.setProperty("false_easting",""+value);
	    
	    keyCode = 3083; 
	    value = tagDictionary.getGeoUnitValue(linearUnit,keyCode);
	    if(!Double.isNaN(value))
		projectionParameters.setProperty("false_northing",""+value);
	    
	    // The central meridian may be given under either of two keys; the first one found wins.
	    keyCode = 3080; 
	    value = tagDictionary.getGeoUnitValue(angUnit,keyCode);
	    if (Double.isNaN(value)) // fall back on another key
		value = tagDictionary.getGeoUnitValue(angUnit,3088);
	    if (!Double.isNaN(value))
		projectionParameters.setProperty("central_meridian",""+value);
	    
	    keyCode = 3081; 
	    value = tagDictionary.getGeoUnitValue(angUnit,keyCode);
	    if (Double.isNaN(value)) // fall back on another key
		value = tagDictionary.getGeoUnitValue(angUnit,3089);
	    if (!Double.isNaN(value))
		projectionParameters.setProperty("latitude_of_origin",""+value);
	    
	    // Scale factor and azimuth are unitless or read raw, so no unit conversion is applied.
	    keyCode = 3093; 
	    value = tagDictionary.getGeoDoubleValue(keyCode);
	    if (!Double.isNaN(value))
		projectionParameters.setProperty("scale_factor",""+value);
	    
	    keyCode = 3094; 
	    value = tagDictionary.getGeoDoubleValue(keyCode);
	    if (!Double.isNaN(value))
		projectionParameters.setProperty("azimuth",""+value);
	    
	    // The factory is given meters and the chosen linear unit is applied afterward through
	    // setUnit.
	    proj = factory.fromName(projectionName, geoCoordSys,IlvLinearUnit.METER, projectionParameters);
	    proj.setUnit(linearUnit);
	    projectedCoordinateSystem =new IlvProjectedCoordinateSystem("USER_DEFINED", proj);
	    feature.setCoordinateSystem(projectedCoordinateSystem);
	    setCoordinateSystem(projectedCoordinateSystem);
	    
	} else if ((modelType == 1)
		   && (projectedCode != -1)) {
	    // Projected code found in the dictionary; its linear unit is overridden only when the file
	    // names one.
	    IlvCoordinateSystem cs = getCoordinateSystemByCode(projectedCode);
	    if (cs != null){
		int code = tagDictionary.getGeoValue(3076);
		IlvLinearUnit linearUnit;
		if(code == definedCode){
		    double factor = tagDictionary.getGeoDoubleValue(3077);
		    linearUnit =  new IlvLinearUnit(factor, "?", "User Defined");
		    ((IlvProjectedCoordinateSystem)cs).getProjection().setUnit(linearUnit);
		}else if (code != -1){
		    linearUnit = IlvGeotiffUnitDictionnary.getLinearUnit(code);
		    ((IlvProjectedCoordinateSystem)cs).getProjection().setUnit(linearUnit);
		}
		feature.setCoordinateSystem(cs);
		setCoordinateSystem(cs);
	    } else { 
		// With no known system and no dialog allowed, reading fails rather than returning an
		// ungeoreferenced feature.
		if (!isInteractiveProjectionInputEnabled()){
		    throw new IOException(
		        IlvMapUtil.getString(IlvGeotiffReader.class,
		    	    "IlvGeotiffReader.UnknownProjectionError"));
		} else {
		    // Blocks on a modal dialog until the user closes it; the system entered in the panel,
		    // possibly null, is used as is.
		    IlvJCoordinateSystemEditorPanel panel = new IlvJCoordinateSystemEditorPanel();
		    javax.swing.JFrame frame = new javax.swing.JFrame();
		    javax.swing.JOptionPane.showMessageDialog(frame,
		      panel,
		      IlvMapUtil.getString(IlvGeotiffReader.class,"IlvGeotiffReader.NoProjectionTitle"),
		      javax.swing.JOptionPane.WARNING_MESSAGE);
		    IlvCoordinateSystem coordinateSystem = panel.getCoordinateSystem();
		    feature.setCoordinateSystem(coordinateSystem);
		    setCoordinateSystem(coordinateSystem);
		} 
	    }
	} else if (modelType == 2) {
	    // Geographic model: an unknown or absent datum code falls back to WGS84.
	    IlvCoordinateSystem cs = getCoordinateSystemByCode(tagDictionary.getGeoValue(2048));
	    if (cs != null) {
		feature.setCoordinateSystem(cs);
		setCoordinateSystem(cs);
	    } else {
		feature.setCoordinateSystem(IlvGeographicCoordinateSystem.WGS84);
		setCoordinateSystem(IlvGeographicCoordinateSystem.WGS84);
	    }

	} else if (modelType == 3) {
	    feature.setCoordinateSystem(IlvGeocentricCoordinateSystem.KERNEL);
	    setCoordinateSystem(IlvGeocentricCoordinateSystem.KERNEL);
	} else {
	    // Projected model without any projected code: ask the user if allowed, else fail. Other
	    // unknown model types leave the coordinate system unset without error.
	    if ((modelType == 1)
		&& (isInteractiveProjectionInputEnabled())) {
		IlvJCoordinateSystemEditorPanel panel = new IlvJCoordinateSystemEditorPanel();
		javax.swing.JFrame frame = new javax.swing.JFrame();
		javax.swing.JOptionPane.showMessageDialog(frame,
		    panel,
		    IlvMapUtil.getString(IlvGeotiffReader.class,"IlvGeotiffReader.NoProjectionTitle"),
		    javax.swing.JOptionPane.WARNING_MESSAGE);
		IlvCoordinateSystem coordinateSystem = panel.getCoordinateSystem();
		feature.setCoordinateSystem(coordinateSystem);
		setCoordinateSystem(coordinateSystem);
	    } else if (modelType == 1){
		throw new IOException(
		    IlvMapUtil.getString(IlvGeotiffReader.class,"IlvGeotiffReader.NoProjectionError"));
	    }
	}
    }

  
    /**
     * Make the image geometry of the feature.
     */

    protected IlvMapGeometry makeGeometry() throws  IlvProjectionException, IOException	{
	IlvMapImage geometry = new IlvMapImage();
	computeCorners();
	initCoordinateSystem();
	geometry.upperLeftCorner.x = upperLeftCorner.x;
	geometry.upperLeftCorner.y = upperLeftCorner.y;
	geometry.lowerRightCorner.x = lowerRightCorner.x;
	geometry.lowerRightCorner.y = lowerRightCorner.y;
	geometry.setRenderedImage(image);
	    
	return geometry;
    }

    /**
     * Looks up a coordinate system by its code in the WKT coordinate system dictionary.
     * Returns null if there is no dictionary.
     */
    private IlvCoordinateSystem getCoordinateSystemByCode(int code){
	if(coordinateSystemDictionary == null){
	    return null;
	} else {
	    return coordinateSystemDictionary.getCoordinateSystem(code);
	}

    }
    /**
     * @return the image feature on the first call, null afterwards
     */
    public IlvMapFeature getNextFeature() throws IOException{
	// The reader yields a single feature; later calls return null even if the first call threw.
	if (featureReturned){
	    return null;
	}
	featureReturned = true;
	IlvMapGeometry geometry;
	try {
	    geometry = makeGeometry();
	    feature.setGeometry(geometry);
	} catch (IlvProjectionException e) {
	    e.printStackTrace();
	    throw new IOException(e.toString());
	}
	return feature;	
    }

  
    /**
     * Tells whether the file declares a projected model type or a projection or
     * coordinate system is known for the reader.
     */
    public boolean isGeoreferenced(){
	// Key 1024 equal to 1 marks a projected model type.
	if(tagDictionary.getGeoValue(1024) == 1){
	    return true;
	}
	return (projection != null || coordinateSystem != null);
    }

    /**
     * Get the projection of the feature.
     */ 
    public IlvProjection  getProjection(){
	return projection;
    }

    /**
     * Get the coordinate system in which the feature is defined.
     * If the coordinate system has not been set by the setCoordinateSystem method, it is inferred
     * from the dataset; returns null if that fails.
     */
    public IlvCoordinateSystem  getCoordinateSystem(){
	// Inference failures are swallowed and reported as null; a later call retries.
	try{
	if (coordinateSystem == null){
	    initCoordinateSystem();
	}
	} catch (Exception e){
	    coordinateSystem = null;
	}
	return coordinateSystem;
    }

    /**
     * Set the coordinate system to use for the feature read from the data source.
     */
    public void setCoordinateSystem(IlvCoordinateSystem coordinateSystem){
	this.coordinateSystem = coordinateSystem;
	// The projection is derived from the system each time, so the two fields stay consistent.
	projection = IlvProjectionUtil.GetProjectionFromCoordinateSystem(this.coordinateSystem);

    }
  
    /**
     * Set the lower right corner of the image in the coordinate system of the image.
     */
    public void setLowerRightCorner(IlvCoordinate lowerRightCorner)	{
	this.lowerRightCorner =  lowerRightCorner;;
    }
  
    /**
     * Get the lower right corner of the image in the coordinate system of the image.
     * @return the lowerRightCorner of the image
     */
    public IlvCoordinate getLowerRightCorner(){
	return lowerRightCorner;
    }
  
    /**
     * Set the upper left corner of the image in the coordinate system of the image.
     */
    public void setUpperLeftCorner(IlvCoordinate upperLeftCorner)	{
	this.upperLeftCorner = upperLeftCorner;
    }
  
    /**
     * Get the upper left corner of the image in the coordinate system of the image.
     * @return the upperLeftCorner of the image
     */
    public IlvCoordinate getUpperLeftCorner(){
	return upperLeftCorner;
    }

    public void dispose(){
	image = null;
    }

    protected void finalize(){
	dispose();
    }

    public RenderedImage getImage(){
	return image;
    }

    public IlvFeatureRenderer getDefaultFeatureRenderer()
    {
	if (renderer == null)
	{
	    renderer = new IlvDefaultImageRenderer();
	}
	return renderer;
    }
  
    /**
     * Tells whether or not a dialog is displayed when the coordinate system is not known.
     In this case it is possible to enter a non geotiff file compliant coordinate system
     with a dialog.
     */
    public boolean isInteractiveProjectionInputEnabled(){
	return interactiveProjectionInputEnabled;
    }

    /**
     * Set the interactiveProjectionInputEnabled.
     */
    public void setInteractiveProjectionInputEnabled(boolean interactiveProjectionInputEnabled){
	this.interactiveProjectionInputEnabled = interactiveProjectionInputEnabled;
    }

      
}
