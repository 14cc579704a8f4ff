package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.datasource.IlvHierarchicalDataSource;

import java.io.IOException;

/**
 * Filters that divide a layer into several groups according to the values of an
 * attribute.
 * <p>
 * These filters define a condition {@code attribute} {@code operator}
 * {@code reference} to split the features according to the value of their
 * {@code attribute} attribute compared to the {@code reference} value. The
 * features compatible with this condition (or incompatible, depending on the
 * resultType) are filtered in the same group named {@code attribute}
 * {@code operator} {@code reference}, whereas all the other features are filtered
 * in another group named {@code attribute}, the failed description and
 * {@code reference}.
 * </p>
 */
public abstract class IlvSplitFeatureFilter extends IlvHierarchicalDataSource.SingleAttributeFilter {

    /**
     * Result option for split filter, used for constructing a filter. Means that
     * the result is the features compatible with the previous condition
     */
    public static final int RESULT_OK = 1;

    /**
     * Result option for split filter, used for constructing a filter. Means that
     * the result is the features incompatible with the previous condition
     */
    public static final int RESULT_NOK = 2;

    /**
     * Result option for split filter, used for constructing a filter. Means that
     * the result is a group filled with the features compatible with the
     * previous condition, plus a group with the other features
     */
    public static final int RESULT_BOTH = 3;

    /**
     * Constructs a filter from an input stream.
     * @param stream The stream from which the filter will be read.
     */
    public IlvSplitFeatureFilter(IlvInputStream stream)
            throws IlvReadFileException {
        // Reads in the same order that write stores: superclass fields first, then "reference",
        // then "result".
        super(stream);
        reference = stream.readString("reference"); //$NON-NLS-1$
        resultType = stream.readInt("result"); //$NON-NLS-1$
    }

    /**
     * Creates a filter using the condition {@code attribute} {@code operator}
     * {@code reference}.
     * @param attribute The name of the attribute upon which this filter will
     * apply.
     * @param operator The comparison operator (=, >, contains...)
     * @param reference The value to compare the attribute value to.
     * @param resultType One of {@link IlvSplitFeatureFilter#RESULT_OK},
     *  {@link IlvSplitFeatureFilter#RESULT_NOK}, or
     *  {@link IlvSplitFeatureFilter#RESULT_BOTH}.
     */
    public IlvSplitFeatureFilter(String attribute,
                                 String operator,
                                 String reference,
                                 int resultType) {
        super(attribute, operator);
        // The reference is always stored lowercase. This makes it appear lowercase in group names
        // and lets string compares fold only the value.
        this.reference = reference.toLowerCase();
        this.resultType = resultType;
    }

    /**
     * Returns the group name for a feature, or null when the feature is left out. A null attribute
     * value is always left out, whatever the result type.
     */
    public Object getValue(IlvMapFeature feature) {
        Object val = super.getValue(feature);
        if (val == null) {
            return null;
        }
        boolean compatible;
        // A numeric attribute is compared numerically only when the reference parses as a double;
        // otherwise it is compared as text. For example, reference "10" with value 9 gives a
        // numeric comparison, while reference "abc" compares "9" against "abc".
        if (val instanceof Number) {
            try {
                // Try to compare as if the filter and the attribute contains the same type
                compatible = compare(Double.parseDouble(reference), // May fail if filter contains a string
                        ((Number) val).doubleValue());
            } catch (Exception e) {
                // Fall back on comparing as strings
                compatible = compare(reference, val.toString());
            }
        } else {
            compatible = compare(reference, val.toString());
        }

        // The result type is a bit mask: RESULT_BOTH (3) contains both RESULT_OK (1) and
        // RESULT_NOK (2), so either branch can produce a group.
        if (compatible && (resultType & RESULT_OK) != 0) {
            StringBuffer name = new StringBuffer();
            name.append(getAttributeName());
            name.append(" "); //$NON-NLS-1$
            name.append(getAttributeDescription());
            name.append(" "); //$NON-NLS-1$
            name.append(reference);
            return name.toString();
        } else if (!compatible && (resultType & RESULT_NOK) != 0) {
            StringBuffer name = new StringBuffer();
            name.append(getAttributeName());
            name.append(" "); //$NON-NLS-1$
            name.append(getFailedDescription());
            name.append(" "); //$NON-NLS-1$
            name.append(reference);
            return name.toString();
        } else {
            return null;
        }
    }

    /**
     * The method for writing to persistent streams.
     * @param stream The stream to write the filter to.
     */
    public void write(IlvOutputStream stream) throws IOException {
        // The field order here must match the stream constructor.
        super.write(stream);
        stream.write("reference", reference); //$NON-NLS-1$
        stream.write("result", resultType); //$NON-NLS-1$
    }

    /** The value of the filter to compare with the attribute */
    protected final String reference;

    /**
     * The value indicating the type of features to be filtered: compatible,
     * non-compatible, both.
     */
    protected final int resultType;

    /**
     * Used only when the reference parses as a double and the attribute is a Number.
     */
    abstract boolean compare(double refValue, double value);

    abstract boolean compare(String refValue, String value);

    abstract String getFailedDescription();
}
