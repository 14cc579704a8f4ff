package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;

/**
 * Filters features starting with a given string.
 * <p>
 * If a split filter is defined for a given rule {@code attr starts reference}
 * where {@code attr} is an attribute and {@code reference} a reference value,
 * the filter divides the features of a layer into several groups according to
 * the value of the attribute. The features whose {@code attr} value starts with
 * {@code reference} are filtered in the same group named
 * {@code attr starts reference}, whereas all the other features are filtered in
 * another group named {@code attr Does not start with reference}. Comparison is
 * case-insensitive.
 * </p>
 */
public final class IlvSplitStartsFilter extends IlvSplitFeatureFilter {

    /**
     * Constructs a filter from an input stream.
     * @param stream The stream from which the filter will be read.
     */
    public IlvSplitStartsFilter(IlvInputStream stream)
            throws IlvReadFileException {
        super(stream);
    }

    /**
     * Creates a filter using the condition
     * {@code attr starts($reference)}.
     * @param attr The name of the attribute upon which this filter will apply.
     * @param reference The value to compare the attribute value to.
     * @param resultType One of {@link IlvSplitFeatureFilter#RESULT_OK},
     *                   {@link IlvSplitFeatureFilter#RESULT_NOK}, or
     *                   {@link IlvSplitFeatureFilter#RESULT_BOTH}.
     */
    public IlvSplitStartsFilter(String attr,
                                String reference,
                                int resultType) {
        // The reference is lowercased here and again in the superclass, so compare always receives
        // a lowercase reference.
        super(attr,
              IlvMapUtil.getString(IlvSplitStartsFilter.class,
                                   "IlvSplitStartsFilter.StartsWith"), //$NON-NLS-1$
              reference.toLowerCase(),
              resultType);
    }

    /**
     * Starts-with has no numeric meaning, so this throws and a numeric attribute with a parsable
     * reference is compared as text: value 123 starts with reference "12".
     */
    public boolean compare(double reference, double value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Only the value needs lowercasing, since the reference is already lowercase. An empty
     * reference matches every value.
     */
    public boolean compare(String reference, String value) {
        value = value.toLowerCase();
        return value.startsWith(reference);
    }

    /**
     * The failing operator text is localized, matching the constructor's operator.
     */
    public String getFailedDescription() {
        return IlvMapUtil.getString(IlvSplitStartsFilter.class,
                                    "IlvSplitStartsFilter.DoesNotStartWith"); //$NON-NLS-1$
    }
}
