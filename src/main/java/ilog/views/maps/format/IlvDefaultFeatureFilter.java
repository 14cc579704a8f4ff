package ilog.views.maps.format;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.datasource.IlvHierarchicalDataSource;

import java.io.IOException;

/**
 * The default feature filter class for explode filters
 * <p>
 * This class is specific to
 * {@link IlvDefaultTilableDataSource}. Its role is to return a layer name based on
 * the attribute value of a map feature.
 * </p>
 * <p>
 * For example, if your data source contains information about highways (where
 * the highway type is stored in an attribute named <tt>Type</tt>), you may want
 * to create a layer for each type of highway. You can achieve this by using a
 * feature filter on the <tt>Type</tt> attribute which will create a new layer
 * for each possible value of this attribute.
 * </p>
 *
 */
public class IlvDefaultFeatureFilter extends IlvHierarchicalDataSource.SingleAttributeFilter {

    /**
     * The data source used to build the layer names.
     */
    private IlvDefaultTilableDataSource source;

    public IlvDefaultFeatureFilter(IlvInputStream stream)
            throws IlvReadFileException {
        super(stream);
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
    }

    /**
     * The description is "attribute = ", passed as the second argument to the superclass.
     */
    public IlvDefaultFeatureFilter(String attribute,
                                   IlvDefaultTilableDataSource source) {
        super(attribute, attribute + " = "); //$NON-NLS-1$
        this.source = source;
    }

    /**
     * Returns the layer name for the given map feature
     *
     * @param feature The given map feature
     * @return The layer name
     */
    public Object getValue(IlvMapFeature feature) {
        // The source must have been set through this constructor or setSource. Stream-read
        // instances have a null source until setSource is called, and getValue fails before that.
        Object code = super.getValue(feature);
        // Codes that the source rejects give null, so those features get no layer.
        if (source.acceptsCode(code)) {
            Object value = source.getFeatureName(code);
            // A null feature name is returned as is, so the feature gets no layer; makeLayerName
            // is called only for non-null names.
            if (value != null) {
                IlvGeometryClassFilter info = source.getGeometryClassInformation(feature);
                value = source.makeLayerName(value.toString(), info);
            }
            return value;
        } else {
            return null;
        }
    }

    /**
     * The source is not written to streams, so this must be called after reading from a stream.
     */
    public void setSource(IlvDefaultTilableDataSource source) {
        this.source = source;
    }
}
