package ilog.views.maps;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvNamedProperty;
import ilog.views.interactor.IlvManagerMagViewInteractor;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.datasource.IlvGraphicLayerDataSource;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.datasource.IlvMapDataSourceModel;
import ilog.views.maps.datasource.IlvMapDataSourceNode;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.label.IlvMapLabeler;
import ilog.views.maps.label.IlvMapLabelerProperty;
import ilog.views.maps.theme.IlvMapStyleController;
import ilog.views.maps.theme.IlvMapStyleControllerProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for reading maps from a file or a random access file.
 * An input stream to read a map containing 
 * a <CODE>IlvManager</CODE>.
 * <p>
 * The input stream <CODE>IlvMapInputStream</CODE> is used to read the
 * map saved in an output stream <CODE>IlvMapOutputStream</CODE>.
 * </p>
 * <p>
 * It is basically an <CODE>IlvInputStream</CODE>, but an
 * <CODE>IlvManager</CODE> representing a map must be read with an
 * <CODE>IlvMapInputStream</CODE>, instead of an <CODE>IlvInputStream</CODE>.
 * <p>
 * An instance of this class can be obtained as follows: 
 * <pre>
 *    IlvMapInputStream istr = new IlvMapInputStream("map.ilv");
 * </pre>
 * <p>
 * See {@link ilog.views.maps.IlvMapOutputStream}.
 */
public class IlvMapInputStream extends IlvInputStream {
	
    RandomAccessFile imageFile;
    private String imageFilename;
    private String filename;
    boolean fromStream = false;
    boolean missingRasterData = false;
    private boolean disableAutoRearrange;
    private Boolean generatingImage;
    /**
     * Constructs an input stream from an input stream +
     * a random access file.
     * @param is An input stream we can read the map definition from.
     * @param raf a random access stream to lazily load the images.
     */   
    public IlvMapInputStream(InputStream is, RandomAccessFile raf) {
    	super(is);
        imageFile = raf;
        // When reading from a stream, read does not look for an image file next to the map. Only
        // the RandomAccessFile or image file name given here is used.
        fromStream = true;
    }
    
    /**
     * Constructs an input stream from an input stream +
     * a filename for the images.
     * @param is An input stream we can read the map definition from.
     * @param imagesFileName The name of the image file.
     */   
    public IlvMapInputStream(InputStream is, String imagesFileName) {
	super(is);
	this.imageFilename = imagesFileName;
	fromStream = true;
    }


    /**
     * Constructs an input stream on a file name.
     * It will also look for an image file in order to lazily
     * load some data.
     * The stream is automatically opened when the stream is created.
     * @param filename The name of the file to be read.
     * @exception java.io.IOException General exception for input/output errors.
     */    
    public IlvMapInputStream(String filename)
	throws IOException
    {
	super(openStream2(filename));
	this.filename = filename;
	fromStream = false;
    }

    private final static InputStream openStream2(String filename) throws IOException {
	try {
	    // The name is tried as a URL first; a name that is not a valid URL is opened as a local
	    // file path.
	    return new URL(filename).openStream();
	} catch (MalformedURLException ex) {
	    return new FileInputStream(filename);
	}
    }
    
    /**
     * Checks whether to automatically rearrange tree nodes.
     * @return True if the tree nodes are automatically rearranged.
     */
    public boolean isAutoRearrange() {
	return !disableAutoRearrange;
    }
    
    /**
     * Enables or disables automatic rearranging of tree nodes. Use this
     * method only in very special cases.
     * @param enable True to enable automatic rearranging; false to disable
     * automatic rearranging.
     */
    public void setAutoRearrange(boolean enable) {
	this.disableAutoRearrange = !enable;
    }

    /**
     * Reads information from an existing input stream.
     * @param graphicBag The graphic bag into which the graphics are read.
     * @exception IlvReadFileException A low-level reading error has occurred.
     * @exception java.io.IOException A low-level I/O error has occurred.
     */
    
    public void read(IlvGraphicBag graphicBag)
	throws IOException, IlvReadFileException
    {
	// Reset on each read; notifyMissingRasterData sets it while super.read runs, and one warning
	// is logged at the end.
	missingRasterData = false;
	String imageFilename2 = null;
	if (!fromStream) {
	    int i = 0;
	    if (i == 0) {
		// The image file name is derived from the map file name and kept only if that file exists.
		// A SecurityException counts as the file being absent.
		imageFilename2 = IlvMapOutputStream.withImageFileSuffix(filename);
		try {
		    if (!new File(imageFilename2).exists())
			imageFilename2 = null;
		}
		catch (SecurityException ex){
		    imageFilename2 = null;
		}
	    }
	    imageFilename = imageFilename2;
	}
	
	// Removed before reading, so if it is present afterwards, it came from the file being read.
	if (graphicBag instanceof IlvManager) {
	    ((IlvManager)graphicBag).removeNamedProperty("ContentsNotSavedPropertyName");
	}
	
	super.read(graphicBag);
	
	if (missingRasterData) {
	    Logger.getLogger("ilog.views.maps", "ilog.views.maps.messages").
		log(Level.WARNING, "IlvMapOutputStream.missingRasterData");
	}

	if (graphicBag instanceof IlvManager) {
	    IlvManager manager = (IlvManager)graphicBag;
	    IlvMapLayerTreeModel model =
		IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);
	    // Only ever turns auto-rearrange off; leaving it enabled does not reset a model that was
	    // already disabled.
	    if (disableAutoRearrange)
		model.setAutoRearrange(false);
	    for (int i = 0; i < manager.getLayersCount(); i++) {
		IlvManagerLayer layer = manager.getManagerLayer(i);
		IlvMapLayerProperty mlp =
		    (IlvMapLayerProperty)layer.
		    getNamedProperty("__IlvMapLayerProperty");
		if (mlp != null) {
		    mlp.getMapLayer().insert(layer);
		} else {
		    // A plain manager layer with no map layer is wrapped in a new map layer and a graphic
		    // layer data source that hold its current graphics, unless the layer is marked to be
		    // skipped.
		    if (layer.getProperty("SkipMapLayerCreationPropertyName") == null) {
			IlvMapDataSourceModel dsModel =
			    IlvMapDataSourceProperty.
			    GetMapDataSourceModel(manager);
			IlvMapLayer mLayer = new IlvMapLayer();
			IlvGraphicLayerDataSource ds = new IlvGraphicLayerDataSource();
			IlvGraphicEnumeration enm = layer.getElements();
			while (enm.hasMoreElements()) {
			    IlvGraphic obj =  enm.nextElement();
			    ds.add(obj);
			}
			mLayer.setName(layer.getName());
			ds.setName(layer.getName());
			dsModel.insert(ds);
			ds.setInsertionLayer(mLayer);
			model.addChild(null, mLayer);
			mLayer.insert(layer);
		    }		
		}
	    }

	    IlvMapDataSourceModel dsModel =  IlvMapDataSourceProperty.
		GetMapDataSourceModel(manager);
	    boolean oldVersion = (manager.getNamedProperty("VersionPropertyName") == null);
	    IlvNamedProperty prop =
		manager.getNamedProperty("ContentsNotSavedPropertyName");
	    // Files without a version, or without the contents-not-saved marker, only set up backup
	    // data sources. Otherwise the data sources are started and the layers rearranged.
	    if (oldVersion || (prop == null)) {
		Enumeration enm = dsModel.getEnumeration();
		while (enm.hasMoreElements()) {
		    IlvMapDataSourceNode node =
			(IlvMapDataSourceNode)enm.nextElement();
		    Object obj = node.getUserObject();
		    if (obj instanceof IlvMapDataSource)
			((IlvMapDataSource)obj).initBackupDataSource();
		}
	    } else { 
		dsModel.start();
		model.arrangeLayers();
	    }

	    IlvManagerView view = null;
	    Enumeration enm = manager.getViews();
	    // Picks the first view that is not an overview. If every view is an overview, the last one
	    // is used; view is null only when the manager has no views.
	    while(enm.hasMoreElements()) {
		view = (IlvManagerView)enm.nextElement();
		if (!isOverviewView(view))
		    break;
	    }
	    if (view != null) {
		IlvMapLabelerProperty prop2 =
		    (IlvMapLabelerProperty)
		    manager.getNamedProperty("__IlvMapLabelerProperty");
		if (prop2 != null) {
		    IlvMapLabeler labeler = prop2.getMapLabeler();
		    labeler.setView(view);
		    labeler.performLabeling();
		}
		IlvMapStyleController controller =
		    IlvMapStyleControllerProperty.GetMapStyleController(manager);
		controller.setView(view);
		controller.updateCurrentTheme();
	    }
	}
    }
    
    static boolean isOverviewView(IlvManagerView view) {
	if ("__IlvMapsOverviewViewname".equals(view.getName())) 
	    return true;
	// A view driven by a magnifier interactor counts as an overview, whatever its name.
	if (view.getInteractor() instanceof IlvManagerMagViewInteractor) {
	    return true;
	}
	return false;
    }

    /**
     * Returns the random access file associated with this stream.
     * The random access file is used to load the images of
     * IlvMapImage instances.
     * It can be <code>null</code>.
     * @return The associated random access file.
     */
    public RandomAccessFile getImageRandomAccessFile(){
	return imageFile;
    }
    
    /**
     * Returns the filename of the image file associated with this stream.
     * It can be <code>null</code>.
     * @return The associated filename of the image file.
     */
    public String getImageFilename(){
        return imageFilename;
    }

    public void notifyMissingRasterData() {
	missingRasterData = true;
    }
    
    public void setGeneratingImage(Boolean value){
        generatingImage = value;
    }
    
    /**
     * Returns null until setGeneratingImage has been called.
     */
    public Boolean isGeneratingImage(){
        return generatingImage;
    }
}
