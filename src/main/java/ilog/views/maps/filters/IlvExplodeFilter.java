package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.datasource.IlvHierarchicalDataSource;

import java.io.IOException;

/**
 * A multi-value filter that splits features by the different values they have
 * for a given attribute.
 * <p>
 * Each resulting sub-layer is called '<tt>&lt;attributeName&gt; =
 * &lt;attributeValue&gt;'</tt>.
 * </p>
 * <p>
 * For example, using an explode filter for the attribute "<tt>MyAttribute</tt>"
 * would generate a set of subgroups named
 * "<tt>MyAttribute = attribute1</tt>", "<tt>MyAttribute = attribute2</tt>",
 * etc...
 * </p>
 */
public final class IlvExplodeFilter extends IlvHierarchicalDataSource.SingleAttributeFilter {

    /**
     * Constructs an explode filter for the given attribute.
     * @param attribute The name of the attribute upon which this filter will
     * make its selection.
     * @param attrDescription The description of the attribute on which this
     * filter operates.
     */
    public IlvExplodeFilter(String attribute, String attrDescription) {
        super(attribute, attrDescription);
    }

    /**
     * Constructs a filter from an input stream.
     * @param stream The stream from which the filter will be read.
     */
    public IlvExplodeFilter(IlvInputStream stream)
            throws IlvReadFileException {
        super(stream);
    }

    /**
     * Returns a sub-layer name of the form "attribute = value" for every feature, so each distinct
     * value gets its own group. A null value is appended as the text "null", so features without
     * the attribute still share one group instead of being dropped.
     */
    public Object getValue(IlvMapFeature feature) {
        Object val = super.getValue(feature);
        StringBuffer name = new StringBuffer();
        name.append(getAttributeName());
        name.append(" = ");
        name.append(val);
        return name.toString();
    }

    /**
     * The method for writing to persistent streams.
     * @param stream The stream to write the filter to.
     */
    public void write(IlvOutputStream stream) throws IOException {
        // Writes only what the superclass writes; this filter keeps no state of its own, which
        // keeps it symmetric with the stream constructor.
        super.write(stream);
    }
}
