/*
 * Lets the user draw a line and turns it into a two-point orthodromy path placed on a dedicated
 * map layer. makePolyPoint hands the drawn points to createObject, which builds the path and gives
 * it the layer's style. addPolyPoints then makes that layer the manager's insertion layer, lets
 * the superclass add the object, and registers the object with the layer's data source.
 * getMapInsertionLayer finds the layer by a localized name in the data source model. On first use
 * it creates the layer and sets up its style, tree entry and labeler.
 */
package ilog.views.maps.measures;

import ilog.views.IlvGraphic;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvPoint;
import ilog.views.interactor.IlvMakeLineInteractor;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.datasource.IlvGraphicLayerDataSource;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.datasource.IlvMapDataSourceModel;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.graphic.IlvMapGeneralPath;
import ilog.views.maps.graphic.IlvMapSelectionFactory;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.label.IlvMapLabeler;
import ilog.views.maps.label.IlvMapLabelerProperty;

/**
 * This class creates a <code>IlvMapOrthodromyPath</code> when the user draws a line.
 *
 * @see IlvMapOrthodromyPath
 */
public class IlvMakeMeasureInteractor extends IlvMakeLineInteractor {

    private static final long serialVersionUID = 6357246259067457242L;

    /**
     * @return the layer used by the <code>IlvMakeMeasureInteractor</code> to add <code>IlvMapOrthodromyPath</code>.
     */
    public IlvMapLayer getMapInsertionLayer() {

        IlvMapLayer result;
        IlvMapLayerTreeModel mapLayerTreeModel =
            IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager());
        String layerName =
            IlvMapUtil.getString(getClass(),
                                 "IlvMakeMeasureInteractor.LayerName");
        IlvMapDataSourceModel mapDataSourceModel =
            IlvMapDataSourceProperty.GetMapDataSourceModel(getManager());
        IlvMapDataSource layerMapDataSource = mapDataSourceModel
            .getDataSource(layerName);
        // On first use no data source carries the layer name, so one is created, inserted into the
        // model, and its insertion layer configured. Later calls reuse it, so this setup runs once
        // per data source model.
        if (layerMapDataSource == null) {
            layerMapDataSource = new IlvGraphicLayerDataSource();
            layerMapDataSource.setName(layerName);
            layerMapDataSource.setManager(this.getManager());
            layerMapDataSource.setAttachingAttributes(false);
            mapDataSourceModel.insert(layerMapDataSource);
            result = layerMapDataSource.getInsertionLayer();
            result.setAllowingMoveObjects(true);
            result.setName(layerMapDataSource.getName());
            IlvMeasurePathStyle style = new IlvMeasurePathStyle();
            style.setFillOn(false);
            style.setStrokeWidth(1.0f);
            result.setStyle(style);
            // The style receives the orthodromy attribute info and labels paths with attribute 0,
            // the distance property.
            style.setAttributeInfo(IlvMapOrthodromyPath.info);
            style.setLabelAttribute(IlvMapOrthodromyPath.info.getAttributeName(0));
            mapLayerTreeModel.addChild(null, result);

            IlvMapLabeler labeler = IlvMapLabelerProperty.GetMapLabeler(this
                .getManagerView().getManager());
            labeler.setView(this.getManagerView());
            labeler.addLayer(result);
        } else {
            result = layerMapDataSource.getInsertionLayer();
        }
        return result;
    }

    public IlvGraphic createObject(IlvPoint[] polypoints)
    {
        // A single drawn point gives a zero-length path from that point to itself. With more than
        // two points, only the first two are used.
        IlvPoint point2 = polypoints.length < 2 ? polypoints[0] : polypoints[1];
        IlvMapOrthodromyPath mop =
            IlvMapOrthodromyPath
                .createMapOrthodromyPath(getManager(), polypoints[0], point2);
        // Setting both the minimum and maximum edition properties to 2 keeps later point editing
        // at exactly two points.
        mop.setProperty("_IlvMapsPolyPointEditionMinimumPoints",
                        new Integer(2));
        mop
            .setProperty("_IlvMapsPolyPointEditionMaximumPoints",
                         new Integer(2));
        IlvMapSelectionFactory.setEditable(mop, true);
        mop.setStyle(this.getMapInsertionLayer().getStyle());
        IlvMapLabelerProperty.GetMapLabeler(this.getManagerView().getManager()).performLabeling();
        return mop;
    }

    protected IlvGraphic makePolyPoint(IlvPoint[] polypoints)
    {
        return createObject(polypoints);
    }

    protected void addPolyPoints(IlvGraphic obj)
    {
        IlvMapLayer insertionLayer = getMapInsertionLayer();
        IlvMapDataSource mds = insertionLayer.getDataSource();
        // The insertion layer must be switched before super.addPolyPoints so the object goes into
        // the measure layer. It is added to the data source only after that.
        getManager().setInsertionLayer(insertionLayer.getManagerLayer().getIndex());
        super.addPolyPoints(obj);
        if(mds instanceof IlvGraphicLayerDataSource) {
            ((IlvGraphicLayerDataSource)mds).add(obj);
        }
    }

    @Override
    public boolean isOpaqueMode() {
        return true;
    }
}
