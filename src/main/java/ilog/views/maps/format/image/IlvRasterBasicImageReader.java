package ilog.views.maps.format.image;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.format.geotiff.IlvRasterGeoTiffReader;
import ilog.views.maps.raster.IlvAdjustableDelegateColorModel;
import ilog.views.maps.raster.IlvRasterAbstractReader;
import ilog.views.maps.raster.IlvRasterMappedBuffer;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.batik.ext.awt.image.codec.MemoryCacheSeekableStream;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFDecodeParam;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFImageDecoder;

/**
 * This class is used to display geo-referenced images.
 * This class uses java.awt.Toolkit to read the images.
 */
public class IlvRasterBasicImageReader extends IlvRasterAbstractReader {

    /**
     * Collects the colour model and the pixels of an image. Public so that the GeoTIFF
     * reader uses it too, as GeotiffImageConsumer.
     */
    public static class RasterImageConsumer implements ImageConsumer {

	byte[] bytePixels = null;
	// Indicate that image is complete
	boolean done = false;

	int height = -1;
	int[] intPixels = null;
	ColorModel colorModel;
	int width = -1;
	// Completion status flag
	private int completionFlag;

	/**
	 * Pixels are withheld until imageComplete reports a final status, so a partly filled buffer is
	 * never handed out.
	 */
	public byte[] getBytePixels() {
	    if (!done) return null;
	    return bytePixels;
	}

	/**
	 * @see ImageConsumer#setColorModel
	 */
	public ColorModel getColorModel() {
	    // A default 32-bit ARGB model is used when the producer never supplied one.
	    if (colorModel == null) {
		// No colormodel set, so assume default
		colorModel = new DirectColorModel(32,
						  0x00ff0000,
						  0x0000ff00,
						  0xff,
						  0xff000000);
	    }
	    return colorModel;
	}

	public int[] getIntPixels() {
	    if (!done) return null;
	    return intPixels;
	}

	public void imageComplete(int status) {
	    // Save status
	    completionFlag = status;
	    // The status is recorded even after completion, but the first terminal status fixes done.
	    // Once done, no later call changes the pixel buffers.
	    if (done) return;
	    if (status == SINGLEFRAMEDONE) done = true;

	    if (status == IMAGEABORTED) {
		done = true;
	    }

	    if (status == STATICIMAGEDONE) {
		done = true;
	    }

	    if (status == IMAGEERROR) {
		done = true;
	    }
	}

	int getCompletionFlag() { return completionFlag; }

	/**
	 * To check whether the pixel buffer is available to be used.
	 */
	public boolean isDone() { return done; }

	/**
	 * @see ImageConsumer#setColorModel
	 */
	public void setColorModel(ColorModel model) {
	    colorModel = model;
	}

	/**
	 * @see ImageConsumer#setDimensions
	 */
	public void setDimensions(int w, int h) {
	    if (done) return;
	    if (w != width || h != height) {
		width = w;
		height = h;
	    }
	}

	/**
	 * @see ImageConsumer#setHints
	 */
	public void setHints(int h) {
	}

	/**
	 * @see ImageConsumer#setPixels
	 */
	public void setPixels(int x,
			      int y,
			      int w,
			      int h,
			      ColorModel model,
			      byte pix[],
			      int off,
			      int scansize) {
	    if (done) return;
	    if (model instanceof IndexColorModel) {
		if (bytePixels == null) {
		    bytePixels = new byte[width * height];
		}
		colorModel = model;
	    } else if (intPixels == null) {
		intPixels = new int[width * height];
	    }
	    // Copy the w×h block into the full-image buffer. For example, with width 100 the pixel at
	    // (3,2) lands at 2*100+3 = 203. Its source is off + scansize*row + column within the
	    // block, because scansize may be wider than w.
	    for (int i0 = y; i0 < y + h; i0++) {
		for (int i1 = x; i1 < x + w; i1++) {
		    int dstOffset = i0 * width + i1;
		    int srcOffset = off + scansize * (i0 - y) + (i1 - x);
		    // Once an int buffer exists, byte pixels are expanded to ARGB through the model.
		    // Otherwise they are kept as raw palette indexes for the IndexColorModel.
		    if (intPixels != null) {
			int value = pix[srcOffset] & 0xff;
			value = model.getRGB(value);
			intPixels[dstOffset] = value;
		    } else {
			bytePixels[dstOffset] = pix[srcOffset]; 
		    }
		}
	    }
	}

	/**
	 * @see ImageConsumer#setPixels
	 */
	public void setPixels(int x,
			      int y,
			      int w,
			      int h,
			      ColorModel model,
			      int pix[],
			      int off,
			      int scansize) {
	    if (done) return;

	    // Int pixels are always converted to ARGB with the delivering model. Any palette is
	    // therefore lost in this buffer.
	    if (intPixels == null) intPixels = new int[width * height];

	    for (int i0 = y; i0 < y + h; i0++) {
		for (int i1 = x; i1 < x + w; i1++) {
		    int toffset = 0;
		    toffset = i0 * width + i1;
		    int index = off + scansize * (i0 - y) + (i1 - x);
		    int value = pix[index];
		    value = model.getRGB(value);
		    intPixels[toffset] = value;
		}
	    }
	}

	/**
	 * @see ImageConsumer#setProperties
	 */
	public void setProperties(Hashtable prop) {
	}
    }

    IlvMathTransform internalTransformation;

    Hashtable rectangleBounds;

    /**
     * A list containing all the paths identifying the 
     * image sources (path or URL).
     */
    private ArrayList fileNames = new ArrayList();

    private static final String internalTransformationKey =
    "internaltransformation";

    /**
     * If the number of maps used is greater than 1,
     * fileNameKeyX is used with x an argument whose value ranges
     * from 0 to the number of maps.
     */
    private static String fileNameKey = "filename";

    /**
     * Tells if a rectangle has been defined.
     */
    private static String dimensionKey = "dimension";
    private static String xKey = "x";
    private static String yKey = "y";
    private static String widthKey = "w";
    private static String heightKey = "h";

    /**
     * Constructs a raster image reader without any raster property.
     */
    public IlvRasterBasicImageReader() {
    }

    /**
     * Creates raster reader and initializes it from the specified
     * input stream. 
     * @param input A stream from which to read data.
     * @throws IlvReadFileException if data cannot be read from stream.
     */
    public IlvRasterBasicImageReader(IlvInputStream input)
    throws IlvReadFileException {
	super(input);
	try {
	    internalTransformation = (IlvMathTransform)
	    input.readPersistentObject(internalTransformationKey);
	} catch (IlvFieldNotFoundException ex) {
	    internalTransformation = null;
	}

	int numberOfRasters = 0;

	// Get the number of images if there were more than one :
	try {
	    // Read filename0, filename1 and so on until a key is missing. The read exception is the
	    // only way out of this loop, so the raster count is the first index with no stored name.
	    while (true) {
		String fileT = input.readString(fileNameKey + numberOfRasters);
		String file = IlvMapDataPathManager.ResolvePath(fileT);
		if (file == null) file = fileT;
		fileNames.add(file);
		numberOfRasters++;
	    }

	} catch (IlvReadFileException ex) {

		// Bounds are read only after the file names run out. Index k matches the raster index, and
		// the loop ends at the first missing dimension key.
		int k = 0;
		try {
		    while (true) {
			// A false flag means the raster at k had no explicit bounds. It is skipped but k still
			// advances, so the later indices stay aligned.
			if (input.readBoolean(dimensionKey + k)) {
			    double x = input.readDouble(xKey + k);
			    double y = input.readDouble(yKey + k);
			    double w = input.readDouble(widthKey + k);
			    double h = input.readDouble(heightKey + k);
			    putBounds(k,new Rectangle2D.Double(x,y,w,h));
			}
			k++;
		    }
		} catch (IlvReadFileException ex2) {
		}
	}
    }

    void putBounds(int image, Rectangle2D rect) {
	if(rectangleBounds == null) {
	    rectangleBounds = new Hashtable();
	}
	// Bounds are keyed by raster index. Putting the same index again replaces the earlier
	// rectangle.
	rectangleBounds.put(new Integer(image), rect);
    }

    /**
     * The raster index is ignored, and the same transformation applies to every image.
     */
    public IlvMathTransform getInternalTransformation(int raster) {
	return internalTransformation;
    }

    /**
     * Adds the specified image file to the reader.
     */
    public boolean addMap(String file) {
	Image image = null;
	boolean loaded = false;

	String s = IlvMapDataPathManager.ResolvePath(file);
	if (s != null) file = s;

	// is a fast way to display tiffs
	// But it doesn't take into account the internal transformation
	// given by the file
	if (file != null && file.toLowerCase().endsWith(".tif")) try {

	    // A stream to decode the mapped bytemapped-images
	    IlvMappedMemoryCacheSeekableStream stream =
	    new IlvMappedMemoryCacheSeekableStream(file);
	    TIFFDecodeParam params = new TIFFDecodeParam();
	    TIFFImageDecoder decoder = new TIFFImageDecoder(stream, params);

	    // Decode the raster image as a rendered image.
	    RenderedImage ri = decoder.decodeAsRenderedImage(0);
	    IlvRasterProperties props =
	    new IlvRasterProperties(
					    new IlvAdjustableDelegateColorModel(ri.getColorModel()));
	    props.setBaseName(file);

	    // Set the pixel size first. fillMappedRasterSource then receives properties that already
	    // describe the image size and tiling.
	    configureProperties(props, ri.getWidth(), ri.getHeight());
	    addRaster(props,
		      IlvRasterGeoTiffReader.fillMappedRasterSource(props, ri));
	    fileNames.add(file);
	    return true;

	} catch (FileNotFoundException ex) {
	    ex.printStackTrace();
	    loaded = false;
	} catch (IOException ex) {
	    ex.printStackTrace();
	    loaded = false;
	}

	// The code which follows creates an IlvRasterProperties object giving
	// its dimension (with its height and width), but not its location.
	// So it is necessary to call setX(), setY() methods.

	image = Toolkit.getDefaultToolkit().createImage(file);
	if (image != null) {
	    RasterImageConsumer consumer = new RasterImageConsumer();
	    image.getSource().startProduction(consumer);
	    try {
		// Production may run on another thread, so poll every 100 ms until imageComplete marks the
		// consumer done. Errors and aborts also end the wait, leaving the buffers null or partly
		// filled.
		while (consumer.isDone() == false) {
		    Thread.sleep(100);
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	    image.flush();

	    IlvRasterProperties props =
	    new IlvRasterProperties(
		new IlvAdjustableDelegateColorModel(consumer.getColorModel()));
	    props.setBaseName(file);
	    configureProperties(props, consumer.width, consumer.height);

	    byte[] bytePixels = consumer.getBytePixels();
	    int[] intPixels = consumer.getIntPixels();
	    // Int pixels take priority over byte pixels. Having neither means loading failed.
	    if (intPixels != null) {
		addRaster(props,
			  new IlvRasterMappedBuffer(props.getName(), intPixels));
		loaded = true;
	    } else if (bytePixels != null) {
		addRaster(props,
			  new IlvRasterMappedBuffer(props.getName(), bytePixels));
		loaded = true;
	    } else {
		// Image loading failure.
		loaded = false;
	    }
	} else {
	    // Image loading failure.
	    loaded = false;
	}
	if (loaded) fileNames.add(file);
	return loaded;
    }

    void configureProperties(IlvRasterProperties props,
			     int width,
			     int height) {

	props.setColumnPixelCount(width);
	props.setLinePixelCount(height);

	// New rasters start at the origin with one unit per pixel until setImageBounds or reload
	// places them.
	props.setX(0);
	props.setY(0);

	props.setWidth(width);
	props.setHeight(height);

	// The tile size is adjusted so that a whole number of tiles covers the image. For example,
	// width 1000 with tile width 256 gives 3 tiles of 333. Width 100 gives 0 tiles, forced to 1,
	// so one tile is 100 wide.
	int xCount =  width / props.getTileWidth();
	int yCount = height / props.getTileHeight();
	if (xCount == 0) xCount = 1;
	if (yCount == 0) yCount = 1;
	props.setTileWidth(width / xCount);
	props.setTileHeight(height / yCount);
	props.setHorizontalPixelDensity(1.0);
	props.setVerticalPixelDensity(1.0);
    }

    /**
     * Adds the TIF file given by the specified URL name to this reader.
     * @param url The URL associated to the TIF file.
     */
    public boolean addMap(URL url) {
	Image image = null;
	boolean loaded = false;

	final String s = url.toExternalForm();
	// Same as the file variant, but the data is read from the URL stream. The case-insensitive
	// .tif test uses the external form of the URL.
	if (s != null && s.toLowerCase().endsWith(".tif")) try {

	    // A stream to decode the mapped bytemapped-images
	    InputStream stream;
	    stream = url.openStream();
	    TIFFDecodeParam params = new TIFFDecodeParam();
	    TIFFImageDecoder decoder = new TIFFImageDecoder(new MemoryCacheSeekableStream(stream), params);

	    // Decode the raster image as a rendered image.
	    RenderedImage ri = decoder.decodeAsRenderedImage(0);
	    IlvRasterProperties props = new IlvRasterProperties(
			  new IlvAdjustableDelegateColorModel(ri.getColorModel()));
	    props.setBaseName(s);

	    configureProperties(props, ri.getWidth(), ri.getHeight());
	    addRaster(props,
		      IlvRasterGeoTiffReader.fillMappedRasterSource(props, ri));
	    fileNames.add(s);
	    return true;

	} catch (FileNotFoundException ex) {
	    ex.printStackTrace();
	    loaded = false;
	} catch (IOException ex) {
	    ex.printStackTrace();
	    loaded = false;
	}

	// The code which follows creates an IlvRasterProperties object giving
	// its dimension (with its height and width), but not its location.
	// So it is necessary to call setX(), setY() methods.

	image = Toolkit.getDefaultToolkit().createImage(url);
	if (image != null) {
	    RasterImageConsumer consumer = new RasterImageConsumer();
	    image.getSource().startProduction(consumer);
	    try {
		while (consumer.isDone() == false) {
		    Thread.sleep(100);
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	    image.flush();

	    IlvRasterProperties props = new IlvRasterProperties(
			new IlvAdjustableDelegateColorModel(consumer.getColorModel()));
	    props.setBaseName(s);
	    configureProperties(props, consumer.width, consumer.height);

	    byte[] bytePixels = consumer.getBytePixels();
	    int[] intPixels = consumer.getIntPixels();
	    if (intPixels != null) {
		addRaster(props,
			  new IlvRasterMappedBuffer(props.getName(), intPixels));
		loaded = true;
	    } else if (bytePixels != null) {
		addRaster(props,
			  new IlvRasterMappedBuffer(props.getName(), bytePixels));
		loaded = true;
	    } else {
		// Image loading failure.
		loaded = false;
	    }
	} else {
	    // Image loading failure.
	    loaded = false;
	}
	if (loaded) fileNames.add(s);
	return loaded;
    }

    /**
    * Write all the raster images used by this reader.
    * @param output The output stream.
    * @exception IOException Generic exception to indicate an IO problem
    * due to a file or a filesystem.
    */
    public void write(IlvOutputStream output) throws IOException {
	super.write(output);

	if (internalTransformation != null) {
	    // Only a persistent transformation can be saved. Any other transformation makes the whole
	    // write fail.
	    if (!(internalTransformation instanceof IlvPersistentObject)) {
		throw new IOException("attempt to write a non persistent object");
	    } else {
		output.write(internalTransformationKey,
	  (IlvPersistentObject) internalTransformation);
	    }
	}

	IlvRasterProperties props;

	// The number of images in this reader.
	int numberOfRasters = getImageCount();

	// Putting the file name of each image.
	for (int i = 0; i < numberOfRasters; i++) {
	    props = getRasterProperties(i);
	    // Names are written as filename0..n-1 without gaps. The reading constructor relies on this
	    // to count the rasters.
	    output.write(fileNameKey + i, props.getBaseName());
	}

	if(rectangleBounds != null) {
	    for (int i = 0; i < numberOfRasters; i++) {
		Rectangle2D r = (Rectangle2D)(rectangleBounds.get(new Integer(i)));
		// A flag is written for every index so the reader can skip unbound rasters and keep the
		// indices aligned. The values saved come from the current properties, not from the stored
		// rectangle.
		boolean notNull = (r != null)  ? true :false;
		output.write(dimensionKey + i, notNull );
		if(notNull) {
		    // Adds every parameter defining the bounds of the rectangle.
		    props = getRasterProperties(i);
		    output.write(xKey + i, props.getX());
		    output.write(yKey + i, props.getY());
		    output.write(widthKey + i, props.getWidth());
		    output.write(heightKey + i, props.getHeight());
		}
	    }
	}
    }

    /**
     * Re-loads all the images from the paths stored in
     * the <code>fileNames</code> variable.
     */
    public void reload(IlvThreadMonitoringData data) {
       super.reload(data);
       dispose();
       // Copy the names and then clear the list, so the list can be refilled during this pass.
       String[] tmp = (String []) fileNames.toArray(new String[] {} );
       fileNames.clear();
       for (int i = 0; i< tmp.length; ++i) {
	   String f = tmp[i];
	   try {
	       // Try each entry as a URL first, and treat it as a local path if it does not parse as
	       // one.
	       addMap(new URL(f));
	   } catch(MalformedURLException ex) {
	       addMap(f);
	   }
	   if(this.rectangleBounds != null) {
	       // Stored bounds are applied after each image is reloaded. They override the origin
	       // placement set by configureProperties.
	       Rectangle2D.Double r
	       = (Rectangle2D.Double) (rectangleBounds.get(new Integer(i)));
	       // Images without stored bounds keep their default location.
	       if (r != null) {
		   IlvRasterProperties props = getRasterProperties(i);
		   props.setX(r.x);
		   props.setY(r.y);
		   props.setWidth(r.width);
		   props.setHeight(r.height);
		   // Density is map units per pixel. For example, a width of 500 over 1000 columns gives
		   // 0.5.
		   props.setHorizontalPixelDensity(props.getWidth()/
						    props.getColumnPixelCount());
		   props.setVerticalPixelDensity(props.getHeight()/
						  props.getLinePixelCount());
	       }
	   }
	   // Progress is reported before image i is counted. For example, i = 1 of 4 gives 25, and the
	   // final 100 is sent after the loop.
	   if (data != null) data.updateProgress
	       (Math.round(i/(float)tmp.length*100));
       }
       if (data != null) data.updateProgress(100);
    }

    public void setInternalTransformation(IlvMathTransform m) {
	internalTransformation = m;
    }

    public IlvCoordinateSystem getCoordinateSystem() {
	return null;
    }

    public IlvFeatureAttributeProperty getProperties(int raster) {
	return null;
    }

    /**
     * Bounds are given as corners. For example, minX 10 and maxX 60 give a width of 50.
     */
    public void setImageBounds(int image, 
			       double minX,
			       double minY,
			       double maxX,
			       double maxY) {
	IlvRasterProperties props = getRasterProperties(image);
	props.setX(minX);
	props.setY(minY);
	props.setWidth(maxX-minX);
	props.setHeight(maxY-minY);
	
	props.setHorizontalPixelDensity(props.getWidth()/
						props.getColumnPixelCount());
	props.setVerticalPixelDensity(props.getHeight()/
					      props.getLinePixelCount());
	// Remember the bounds so that write and reload can restore them.
	putBounds(image, new Rectangle2D.Double(props.getX(),
						props.getY(),
						props.getWidth(),
						props.getHeight()));
        // Explicit bounds replace any transformation read from the stream.
        setInternalTransformation(null);
    }
}
