package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;

/**
 * Filters features with an attribute of a value greater than a given value.
 * <p>
 * If a split filter is defined for a given rule {@code attr > ref} where
 * {@code attr} is an attribute and {@code ref} a reference value, the filter
 * divides the features of a layer into several groups according to the value of
 * the attribute. The features whose {@code attr} value is greater than the
 * {@code ref} value are filtered in the same group named {@code attr > ref},
 * whereas all the other features are filtered in another group named
 * {@code attr <= ref}.
 * </p>
 */
public class IlvSplitGreaterThanFilter extends IlvSplitFeatureFilter {

    /**
     * Constructs a filter from an input stream.
     * @param stream The stream from which the filter will be read.
     */
    public IlvSplitGreaterThanFilter(IlvInputStream stream)
            throws IlvReadFileException {
        super(stream);
    }

    /**
     * Creates a filter using the condition {@code $attr > $ref}.
     * @param attr The name of the attribute upon which this filter will apply.
     * @param ref The value to compare the attribute value to.
     * @param resultType One of {@link IlvSplitFeatureFilter#RESULT_OK},
     *                   {@link IlvSplitFeatureFilter#RESULT_NOK}, or
     *                   {@link IlvSplitFeatureFilter#RESULT_BOTH}.
     */
    public IlvSplitGreaterThanFilter(String attr,
                                     String ref,
                                     int resultType) {
        // The ref is stored lowercase by the superclass, which affects only text references.
        super(attr, ">", ref, resultType); //$NON-NLS-1$
    }

    /**
     * Numeric comparison is used only when the ref parses as a double, for example ref "5" with
     * value 5 gives false.
     */
    public boolean compare(double reference, double value) {
        return (value > reference);
    }

    /**
     * Text ordering: "9" > "10" is true, because the characters are compared one by one rather
     * than as numbers.
     */
    public boolean compare(String reference, String value) {
        return (value.compareToIgnoreCase(reference) > 0);
    }

    /**
     * The negation of ">", so the two group names together cover every non-null value.
     */
    public String getFailedDescription() {
        return "<="; //$NON-NLS-1$
    }
}
