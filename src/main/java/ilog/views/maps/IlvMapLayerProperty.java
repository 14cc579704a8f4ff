package ilog.views.maps;

import ilog.views.IlvManagerLayer;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.beans.IlvMapLayer;

import java.io.IOException;

/**
 * Use this class to easily set and get the
 * <code>IlvMapLayer</code> linked to a manager layer.
 */
public class IlvMapLayerProperty
        extends IlvNamedProperty {

    private static final long serialVersionUID = 2293156594413032372L;

    private static final String LAYER_KEY = "layer";

    /**
     * The name used for the IlvNamedProperty storing the reference MapLayer.
     */
    public static final String NAME = "__IlvMapLayerProperty";

    /**
     * Marked transient, so Java serialization skips the layer; the persisted form is the one
     * written by write() under LAYER_KEY.
     */
    private transient IlvMapLayer mapLayer;

    /**
     * Create this property by reading an input stream.
     * @param input the input stream on which read the property
     * @exception IlvReadFileException if an error occurs while reading the
     * property.
     */
    public IlvMapLayerProperty(IlvInputStream input)
            throws IlvReadFileException {
        // The superclass reads its own part first; the layer must be read afterwards, in the same
        // order write() emits them.
        super(input);
        mapLayer = (IlvMapLayer)input.readPersistentObject(LAYER_KEY);
    }

    /*
     * @see ilog.views.IlvNamedProperty#copy()
     */
    public IlvNamedProperty copy() {
        // The copy shares the same IlvMapLayer instance rather than duplicating it.
        return new IlvMapLayerProperty(this);
    }

    /*
     * @see ilog.views.IlvNamedProperty#isPersistent()
     */
    public boolean isPersistent() {
        // Always persistent, so the layer reference is saved together with the manager layer.
        return true;
    }

    /**
     * Constructor.
     * @param mapLayer the <code>IlvMapLayer</code> linked to this property.
     */
    public IlvMapLayerProperty(IlvMapLayer mapLayer) {
        // Registered under NAME, the key getMapLayer(IlvManagerLayer) looks up.
        super(NAME);
        this.mapLayer = mapLayer;
    }

    /**
     * Copy constructor.
     * @param p The object to copy.
     */
    public IlvMapLayerProperty(IlvMapLayerProperty p) {
        super(p);
        this.mapLayer = p.mapLayer;
    }

    /**
     * Write the property to an output stream.
     * @param output The output stream on which you want to write the property.
     */
    public void write(IlvOutputStream output)
            throws IOException {
        super.write(output);
        // Written after the superclass data, under the same key the stream constructor reads.
        output.write(LAYER_KEY, mapLayer);
    }

    /**
     * Gets the <code>IlvMapLayer</code> associated with this property.
     * @return the <code>IlvMapLayer</code>
     */
    public IlvMapLayer getMapLayer() {
        return mapLayer;
    }

    /**
     * A convenience method that gets a layer's
     * <code>IlvMapLayer</code> if it is set as an
     * <code>IlvMapLayerProperty</code>.
     * @param layer the manager layer
     * @return the <code>IlvMapLayer</code>
     */
    public static IlvMapLayer getMapLayer(IlvManagerLayer layer) {
        if (layer == null) {
            return null;
        }
        // The cast below assumes any property stored under NAME is an IlvMapLayerProperty.
        IlvNamedProperty p = layer.getNamedProperty(NAME);
        if (p == null) {
            // There is no property in this layer.
            return null;
        }
        // A null layer or a missing property both give null, so callers cannot tell the two cases
        // apart.
        IlvMapLayerProperty mapLayerProp = (IlvMapLayerProperty)p;
        return mapLayerProp.getMapLayer();
    }
}
