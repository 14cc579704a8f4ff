package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;

/**
 * Filters features equal to a given string for an attribute.
 * <p>
 * If a split filter is defined for a given string {@code reference} and
 * attribute {@code attr}, the filter divides the features of a layer into
 * several groups according to the value of the attribute. The features whose
 * {@code attr} attribute value is equal to the {@code reference} string are filtered
 * in the same group named {@code attr} = {@code reference}, whereas all
 * the other features are filtered in another group named {@code attr} &lt;&gt; {@code reference}.
 * </p>
 */
public class IlvSplitEqualsFilter extends IlvSplitFeatureFilter {

    /**
     * Constructs a filter from an input stream.
     * @param stream The stream from which the filter will be read.
     */
    public IlvSplitEqualsFilter(IlvInputStream stream)
            throws IlvReadFileException {
        super(stream);
    }

    /**
     * Creates a filter using the condition {@code attribute} = {@code reference}.
     * @param attribute The name of the attribute upon which this filter will
     * apply.
     * @param reference The string to compare the attribute value to.
     * @param resultType One of {@link IlvSplitFeatureFilter#RESULT_OK},
     *  {@link IlvSplitFeatureFilter#RESULT_NOK}, or
     *  {@link IlvSplitFeatureFilter#RESULT_BOTH}.
     */
    public IlvSplitEqualsFilter(String attribute,
                                String reference,
                                int resultType) {
        super(attribute,
              "=", //$NON-NLS-1$
              reference,
              resultType);
    }

    /**
     * Exact double equality is used. A reference "1.0" matches the integer attribute value 1,
     * because both become 1.0.
     */
    public boolean compare(double reference, double value) {
        return (value == reference);
    }

    /**
     * Case-insensitive, which matters because the superclass lowercases the reference: "Paris"
     * still matches a reference given as "PARIS".
     */
    public boolean compare(String reference, String value) {
        // equals is case-insensitive
        return value.equalsIgnoreCase(reference);
    }

    public String getFailedDescription() {
        return "<>"; //$NON-NLS-1$
    }
}
