package ilog.views.maps.datasource;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Produces a hierarchy of map data source layers from an
 * IlvGraphicLayerDataSource.
 * <p>
 * The graphic objects of a map layer are copied into an internal
 * <code>IlvGraphicLayerDataSource</code>, and the features are split
 * according to a criterion filter.
 * </p>
 * <p>
 * It provides the ability to serialize this source to a file to persist the
 * new hierarchy that is created.
 * </p>
 */
public class IlvSplitDataSource extends IlvHierarchicalDataSource {

    private IlvGraphicLayerDataSource graphicSource;
    private IlvThreadMonitoringData monitoringData;

    /**
     * Creates a new split data source from an input stream.
     *
     * @param input the input stream to read from
     * @throws IlvReadFileException if an error occurs while reading
     */
    public IlvSplitDataSource(IlvInputStream input)
            throws IlvReadFileException {
        super(input);
        // Null values are turned off in both constructors so that stream-read and newly built
        // sources split features the same way.
        setAcceptNullValues(false);
        // The internal source is stored with the split source, so reading it back does not need
        // the original layer.
        graphicSource =
                (IlvGraphicLayerDataSource) input.readPersistentObject("internalSource"); //NLS //NOI18N
    }

    public void write(IlvOutputStream output)
            throws IOException {
        super.write(output);
        output.write("internalSource", graphicSource); //NLS //NOI18N
    }

    /**
     * Constructs a new SplitDataSource from a layer and a filter.
     * <p>
     * Each graphic object of the layer is copied into an internal graphic
     * source.
     * </p>
     *
     * @param layer the map layer associated to the source
     * @param filter the filter to apply
     */
    public IlvSplitDataSource(IlvMapLayer layer,
                              CriterionFilter filter)
            throws MalformedURLException {
        // The name passed here is only a placeholder, because features come from the internal
        // graphic source instead of a file.
        super("whatever"); //NLS //NOI18N
        setAcceptNullValues(false);
        setAttachingAttributes(true);
        // Checked before copying, because copyLayerElements reads the manager and elements from
        // the manager layer.
        if (layer.getManagerLayer() == null) {
            throw new IllegalArgumentException("Illegal map layer witch refers to no manager layer"); //NLS //NOI18N
        }
        copyLayerElements(layer);
        addCriterionFilter(filter);
    }

    /**
     * @see ilog.views.maps.datasource.IlvMapDataSource#reset()
     */
    public void reset() {
        // The internal source is restarted before the hierarchy resets, so the next pass reads the
        // features again from the start.
        graphicSource.restart();
        super.reset();
    }

    /**
     * Returns a feature iterator from the underlying graphic source.
     * @return a feature iterator.
     */
    public IlvMapReusableFeatureIterator getFeatureIterator() {
        // The manager and monitoring data are passed on at every call, so the internal source uses
        // the current values.
        graphicSource.setManager(getManager());
        graphicSource.setMonitoringData(getMonitoringData());
        return graphicSource.getFeatureIterator();
    }

    private void copyLayerElements(IlvMapLayer layer) {
        graphicSource = new IlvGraphicLayerDataSource();
        graphicSource.setManager(layer.getManagerLayer().getManager());
        IlvGraphicEnumeration enumFeatures =
                layer.getManagerLayer().getElements();
        while (enumFeatures.hasMoreElements()) {
            // Each graphic is copied, so the split source does not share objects with the original
            // layer.
            IlvGraphic copy = enumFeatures.nextElement().copy();
            graphicSource.add(copy);
        }
    }

    public IlvFeatureRenderer getFeatureRenderer(IlvMapFeature feature)
            throws Exception {
        // The feature argument is ignored; every feature uses the internal source's renderer.
        return graphicSource.getFeatureRenderer();
    }

    public IlvThreadMonitoringData getMonitoringData() {
        return monitoringData;
    }

    public void setMonitoringData(IlvThreadMonitoringData monitoringData) {
        this.monitoringData = monitoringData;
    }
}
