package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.beans.IlvMapLayerTreeModel;

import java.io.IOException;

/**
 * Use this class to create and set the
 * <code>IlvMapLayerTreeModel</code> linked to a manager.
 */
public class IlvMapLayerTreeProperty
        extends IlvNamedProperty {

    private static final long serialVersionUID = -7837875900161962966L;

    private static final String MODEL_KEY = "model";
    // Key name used with the property accessors.
    public static final String NAME = "__IlvMapLayerTreeProperty";

    /**
     * Unlike IlvMapLayerProperty, this field is not transient.
     */
    private IlvMapLayerTreeModel mapLayerTreeModel;

    /**
     * Constructor.
     * @param model the <code>IlvMapLayerTreeModel</code> linked to this property.
     */
    public IlvMapLayerTreeProperty(IlvMapLayerTreeModel model) {
        // Stored under NAME, the key GetMapLayerTreeModel searches for on the manager.
        super(NAME);
        mapLayerTreeModel = model;
    }

    /**
     * Copy constructor.
     * @param p The object to copy.
     */
    public IlvMapLayerTreeProperty(IlvMapLayerTreeProperty p) {
        super(p);
        // The copy shares the model instance with the original.
        this.mapLayerTreeModel = p.mapLayerTreeModel;
    }

    /**
     * Create this property by reading an input stream.
     * @param input the input stream on which read the property
     * @exception IlvReadFileException if an error occurs while reading the
     * property.
     */
    public IlvMapLayerTreeProperty(IlvInputStream input)
            throws IlvReadFileException {
        super(input);
        // Reads the model written by write() under MODEL_KEY, after the superclass part.
        mapLayerTreeModel = (IlvMapLayerTreeModel)input.readPersistentObject(MODEL_KEY);
    }

    /*
     * @see ilog.views.IlvNamedProperty#copy()
     */
    @Override
    public IlvNamedProperty copy() {
        return new IlvMapLayerTreeProperty(this);
    }

    /*
     * @see ilog.views.IlvNamedProperty#isPersistent()
     */
    @Override
    public boolean isPersistent() {
        // Always persistent, so the layer tree model is saved with the manager.
        return true;
    }

    /**
     * Write the property to an output stream.
     * @param output the output stream on which you want to write the property.
     * @exception IOException if an error occurs while writing the property.
     */
    @Override
    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        output.write(MODEL_KEY, mapLayerTreeModel);
    }

    /**
     * Gets the <code>IlvMapLayerTreeModel</code> associated with this property.
     * @return the <code>IlvMapLayerTreeModel</code>
     */
    public IlvMapLayerTreeModel getMapLayerTreeModel() {
        return mapLayerTreeModel;
    }

    /**
     * A convenience method that gets an
     * <code>IlvMapLayerTreeModel</code>. 
     * If the property does not exists, 
     * it is created and set in the IlvManager.
     * @param manager the manager linked to the model.
     * @return the <code>IlvMapLayerTreeModel</code>
     */
    public static IlvMapLayerTreeModel GetMapLayerTreeModel(IlvManager manager) {
        // Returns null only for a null manager. Otherwise a model always exists after this call.
        if (manager == null) {
            return null;
        }
        IlvNamedProperty p = manager.getNamedProperty(NAME);
        if (p == null) {
            // There is no property in this manager.
            IlvMapLayerTreeModel model = new IlvMapLayerTreeModel();
            model.setManager(manager);
            p = new IlvMapLayerTreeProperty(model);
            manager.setNamedProperty(p);
        }
        // Assumes any property under NAME is an IlvMapLayerTreeProperty.
        IlvMapLayerTreeProperty mapLayerTreeProp = (IlvMapLayerTreeProperty) p;
        return mapLayerTreeProp.getMapLayerTreeModel();
    }
}
