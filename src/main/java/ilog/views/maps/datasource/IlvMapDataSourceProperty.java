package ilog.views.maps.datasource;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

import javax.swing.tree.TreeNode;

/**
 * A persistent <code>NamedProperty</code> that holds the
 * {@link ilog.views.maps.datasource.IlvMapDataSourceModel} of a manager, so
 * that the model is written and read along with the manager.
 */
public class IlvMapDataSourceProperty extends IlvNamedProperty
{

    private static final String MODEL_KEY = "model";

    public static final String NAME = "__IlvMapDataSourceProperty";

    private IlvMapDataSourceModel mapDataSourceModel;

    public IlvMapDataSourceProperty(
            IlvMapDataSourceModel layerTreeModel) {
        super(NAME);
        this.mapDataSourceModel = layerTreeModel;
    }

    /**
     * Copies share the same model object; only the property wrapper is new.
     */
    public IlvMapDataSourceProperty(IlvMapDataSourceProperty property) {
        super(property);
        mapDataSourceModel = property.mapDataSourceModel;
    }

    public IlvMapDataSourceProperty(IlvInputStream is)
            throws IlvReadFileException {
        super(is);
        mapDataSourceModel = (IlvMapDataSourceModel) is
                .readPersistentObject(MODEL_KEY);
    }

    public IlvNamedProperty copy() {
        return new IlvMapDataSourceProperty(this);
    }

    public boolean isPersistent() {
        return true;
    }

    /**
     * The model goes under the "model" key that the stream constructor reads back.
     */
    public void write(IlvOutputStream os) throws IOException {
        super.write(os);
        os.write(MODEL_KEY, getMapDataSourceModel());
    }

    /**
     * Returns the map data source model for this property.
     */
    public IlvMapDataSourceModel getMapDataSourceModel() {
        return mapDataSourceModel;
    }

    /**
     * Returns the <code>IlvMapDataSourceModel</code> for the specified manager.
     * If the manager has no such property yet, a new model is created and
     * attached to it.
     * 
     * @param mgr
     *            the manager, or <code>null</code> (then <code>null</code>
     *            is returned)
     */
    public static IlvMapDataSourceModel GetMapDataSourceModel(
            IlvManager mgr) {
        // Looking up creates and attaches an empty model when the manager has none, so a model is
        // returned for any non-null manager and later calls get that same model.
        if (mgr == null) return null;
        IlvMapDataSourceProperty mdsp = (IlvMapDataSourceProperty) mgr
                .getNamedProperty(NAME);
        if (mdsp == null) {
            IlvMapDataSourceModel dsModel = new IlvMapDataSourceModel((TreeNode)null);
            dsModel.setManager(mgr);
            mdsp = new IlvMapDataSourceProperty(dsModel);
            mgr.setNamedProperty(mdsp);
        }
        return mdsp.getMapDataSourceModel();
    }
}
