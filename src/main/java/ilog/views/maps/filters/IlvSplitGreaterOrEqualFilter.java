package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;

/**
 * Filters features with an attribute of a value greater than or equal to a
 * given value.
 * <p>
 * If a split filter is defined for a given rule {@code attr >= ref} where
 * {@code attr} is an attribute and {@code ref} a reference value, the filter
 * divides the features of a layer into several groups according to the value of
 * the attribute. The features whose {@code attr} value is greater than or equal to the
 * {@code ref} value are filtered in the same group named {@code attr >= ref},
 * whereas all the other features are filtered in another group named
 * {@code attr < ref}.
 * </p>
 */
public class IlvSplitGreaterOrEqualFilter extends IlvSplitFeatureFilter {

    /**
     * Constructs a filter from an input stream.
     * @param stream The stream from which the filter will be read.
     */
    public IlvSplitGreaterOrEqualFilter(IlvInputStream stream)
            throws IlvReadFileException {
        super(stream);
    }

    /**
     * Creates a filter using the condition {@code $attr >= $ref}.
     * @param attr The name of the attribute upon which this filter will apply.
     * @param ref The value to compare the attribute value to.
     * @param resultType One of {@link IlvSplitFeatureFilter#RESULT_OK},
     *                   {@link IlvSplitFeatureFilter#RESULT_NOK}, or
     *                   {@link IlvSplitFeatureFilter#RESULT_BOTH}.
     */
    public IlvSplitGreaterOrEqualFilter(String attr,
                                        String ref,
                                        int resultType) {
        // The ref is lowercased by the superclass. For a numeric reference this has no effect, but
        // a text reference is compared against the lowercase form.
        super(attr, ">=", ref, resultType); //$NON-NLS-1$
    }

    /**
     * Numeric comparison applies only when the ref parses, for example ref "5" with value 5 gives
     * true.
     */
    public boolean compare(double reference, double value) {
        return (value >= reference);
    }

    /**
     * Text ordering, not numeric: "9" >= "10" is true, because the comparison goes character by
     * character.
     */
    public boolean compare(String reference, String value) {
        return (value.compareToIgnoreCase(reference) >= 0);
    }

    /**
     * The negation of ">=", so the two group names cover every non-null value.
     */
    public String getFailedDescription() {
        return "<"; //$NON-NLS-1$
    }
}
