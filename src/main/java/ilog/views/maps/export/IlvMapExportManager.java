package ilog.views.maps.export;

import ilog.views.maps.IlvMapApplyObject;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.geometry.IlvMapRaster;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JDialog;

/**
 * A helper class that exports the content of a view.
 * Uses a user-defined region and a number of registered {@link IlvMapExporter}s
 * to determine what content to export and how to export it.
 * Handles the vectorial data and raster data separately, as different
 * exporters can be registered to export different types of data.
 * Retrieves the data by intersecting the data with the region specified with
 * {@link #setExportRegion}, and exports it using the registered vectorial
 * or raster {@link IlvMapExporter}s.
 */
   
public class IlvMapExportManager
{
    Rectangle2D exportRegion = null;

    private IlvMapExporter vectorialExporter;
    private IlvMapExporter rasterExporter;

    /**
     * Sets a rectangular region to be used for data export operations.
     * The region is given by two corners.
     * @see #clearExportRegion
     * @param x1 The x coordinate of the first corner.
     * @param y1 The y coordinate of the first corner.
     * @param x2 The x coordinate of the second corner.
     * @param y2 The y coordinate of the second corner.
     */ 
    public void setExportRegion(double x1, double y1, double x2, double y2 ) {
	// The x and y values are
	// normalized in either order. For example, (0, 2, 3, 1) gives x=0, y=1, w=3, h=1.
	exportRegion = new Rectangle2D.Double(Math.min(x1,x2), Math.min(y1,y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * Clears the region. Any region set by a previous call to
     * <code>setExportRegion</code> is cleared and will not be used for
     * subsequent calls to {@link #exportMapLayers}
     *
     * @see #setExportRegion
     */

    public void clearExportRegion() {
	exportRegion = null;
    }


    /**
     * Exports the specified layers.
     * If the layer in question has a
     * data source, that data source is used, otherwise
     * the data source of the parent layer is used.
     *
     * The exported data is confined to the
     * last region set with {@link #setExportRegion}
     *
     * @param layers The layers to be exported.
     */
      
    public void exportMapLayers(IlvMapLayer []layers) {
	// Layers that share a data source are queried once, because the set removes duplicates. Layers
	// without any data source are skipped.
	HashSet<Object> dataSources = new HashSet<Object> ();
	for(int i = 0; i < layers.length; i++) {
	    IlvMapDataSource ds = findDataSource(layers[i]);
	    if (ds != null) {
		dataSources.add(ds);
	    }
	}
	IlvMapDataSource []result =
	    (IlvMapDataSource [])dataSources.toArray(new IlvMapDataSource[]{});
	// When no data source is found, init and finish are never called on the exporters.
	if (result.length == 0) {
	    return;
	}

	IlvCompositeExporter exporter = new IlvCompositeExporter();
	// initExport must come before the queries, because apply filters features by the layers
	// recorded here.
	exporter.initExport(layers);
	for (int i = 0; i < result.length; i++) {
	    if (result[i] != null) {
		// exportRegion may be null if no region was set.
		result[i].mapIntersects(exportRegion, exporter);
	    }
	}
	exporter.finishExport();
    }

    /**
     * The search walks up the parent chain until a layer has a data source. A parent that is not
     * an IlvMapLayer ends the search and gives null.
     */
    private IlvMapDataSource findDataSource(IlvMapLayer layer) {
	IlvMapDataSource ds = layer.getDataSource();
	if (ds == null) {
	    IlvMapLayer parentLayer = null;
	    try {
		parentLayer = (IlvMapLayer)layer.getParent();
	    } catch (ClassCastException e) {
	    }
	    if (parentLayer != null) {
		ds = findDataSource(parentLayer);
	    }
	}
	return ds;
    }

    private boolean isRasterOrImage(IlvMapGeometry geom) {
	return geom instanceof IlvMapRaster || geom instanceof IlvMapImage;
    }
		      
    private class IlvCompositeExporter
	implements IlvMapExporter, IlvMapApplyObject
    {
	HashSet exportedLayers;
	private IlvCompositeExporter() {
	    exportedLayers = new HashSet();
	}
	/**
	 * Raster and image geometries go to the raster exporter, and all others go to the vector
	 * exporter. A feature whose exporter is null is dropped.
	 */
	public void exportFeature(IlvMapFeature feature, IlvMapLayer layer) {
	    IlvMapGeometry geom = feature.getGeometry();
	    if (isRasterOrImage(geom)) {
		if (rasterExporter != null) {
		    rasterExporter.exportFeature(feature, layer);
		}
	    } else {
		if (vectorialExporter != null) {
		    vectorialExporter.exportFeature(feature, layer);
		}
	    }
	}

	public void initExport(IlvMapLayer [] layers) {
	    exportedLayers.clear();
	    exportedLayers.addAll(Arrays.asList(layers));
	    if (rasterExporter != null) {
		rasterExporter.initExport(layers);
	    }
	    if (vectorialExporter != null) {
		vectorialExporter.initExport(layers);
	    }
	}

	public void finishExport() {
	    if (rasterExporter != null) {
		rasterExporter.finishExport();
	    }
	    if (vectorialExporter != null) {
		vectorialExporter.finishExport();
	    }
	}

	/**
	 * This is called for each feature that intersects the region. Features of layers that were not
	 * chosen for export are ignored.
	 */
	public void apply(IlvMapFeature feature,IlvMapLayer layer) {
	    if(exportedLayers.contains(layer)) {
		exportFeature(feature, layer);
	    }
	}

	 
	/**
	 * This method does nothing.
	 * @param d This parameter is ignored. 
	 */
	public void showConfigurationDialog(JDialog d) { }
    }	

    /**
     * Assigns the specified vectorial exporter.
     * @param export The exporter used when exporting vector data.
     */
    public void setVectorialExporter(IlvMapExporter export) {
	vectorialExporter = export;
    }

    /**
     * Retrieves the exporter used for rasters.
     * @return The raster exporter.
     */    
    public IlvMapExporter getRasterExporter() {
	return rasterExporter;
    }

    /**
     * Assigns the exporter used for rasters.
     * @param rasterExporter The raster exporter.
     */
    public void setRasterExporter(IlvMapExporter rasterExporter) {
	this.rasterExporter = rasterExporter;
    }

    /**
     * Retrieves the vectorial exporter.
     * @return Returns the vectorial exporter.
     */
    public IlvMapExporter getVectorialExporter() {
	return vectorialExporter;
    }

    /**
     * This interface must be implemented by all classes who
     * want to export data into another format such as Shapefiles.
     */
    public interface IlvMapExporter {
	/**
	 * Exports a feature in the given format.
	 * @see #initExport
	 * @see #finishExport
	 * @param feature The feature to be exported.
	 * @param layer The layer containing the feature.
	 */
	void exportFeature(IlvMapFeature feature,
			   IlvMapLayer layer);
	/**
	 * Initiates the export; this call may be used to perform some
	 * internal initializations.
	 * Note that this method must be called prior to calling
	 * {@link #exportFeature} method.
	 * @param layers The layers that will be exported.
	 * @see #exportFeature
	 * @see #finishExport
	 */
	void initExport(IlvMapLayer [] layers);
	/**
	 * Finishes the export.
	 * @see #exportFeature
	 * @see #initExport
	 */
	void finishExport();
	/**
	 * Displays a configuration dialog that belongs to the
	 * export format. 
	 * @param d The dialog that invokes the configuration dialog.
	 */
	void showConfigurationDialog(JDialog d);

	/**
	 * Returns the name of the exporter.
	 * @return The name of the exporter.
	 */
	String toString();
    }

    
}
