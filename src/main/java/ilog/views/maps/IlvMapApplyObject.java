package ilog.views.maps;

import ilog.views.maps.beans.IlvMapLayer;

/**
 * The function that
 * {@link ilog.views.maps.datasource.IlvMapDataSource#mapIntersects
 * IlvMapDataSource.mapIntersects} calls for each feature of a data source
 * that lies in the requested area.
 * @see ilog.views.maps.export.IlvMapExportManager
 */
public interface IlvMapApplyObject
{
    /**
     * Called for one feature.
     * @param feature The feature. The data source may reuse this object for
     * the next feature, so it must not be kept after the call.
     * @param layer The map layer the feature belongs to.
     */
    void apply(IlvMapFeature feature, IlvMapLayer layer);
}
