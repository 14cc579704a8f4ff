package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;

/**
 * Filters features ending by a given string for an attribute.
 * <p>
 * If a split filter is defined for a given string {@code reference} and
 * attribute {@code attr}, the filter divides the features of a layer into
 * several groups according to the value of the attribute. The features whose
 * {@code attr} attribute value ends with the {@code reference} string are filtered
 * in the same group named {@code attr} Ends with {@code reference}, whereas all
 * the other features are filtered in another group named
 * {@code attr} Does not end with {@code reference}. Comparison is case-insensitive.
 * </p>
 */
public class IlvSplitEndsFilter extends IlvSplitFeatureFilter {

    /**
     * Constructs a filter from an input stream.
     * @param stream The stream from which the filter will be read.
     */
    public IlvSplitEndsFilter(IlvInputStream stream)
            throws IlvReadFileException {
        super(stream);
    }

    /**
     * Creates a filter using the condition {@code attribute} ends with
     * {@code reference}.
     * @param attribute The name of the attribute upon which this filter will
     * apply.
     * @param reference The string to compare the attribute value to.
     * @param resultType One of {@link IlvSplitFeatureFilter#RESULT_OK},
     *  {@link IlvSplitFeatureFilter#RESULT_NOK}, or
     *  {@link IlvSplitFeatureFilter#RESULT_BOTH}.
     */
    public IlvSplitEndsFilter(String attribute,
                              String reference,
                              int resultType) {
        // The reference is lowercased here and again in the superclass, so compare always receives
        // a lowercase reference.
        super(attribute,
              IlvMapUtil.getString(IlvSplitEndsFilter.class,
                                   "IlvSplitEndsFilter.EndsWith"), //$NON-NLS-1$
              reference.toLowerCase(),
              resultType);
    }

    /**
     * Ends-with has no numeric meaning, so this throws and a numeric attribute with a parsable
     * reference is compared as text: value 512 ends with reference "12".
     */
    public boolean compare(double reference, double value) {
        throw new UnsupportedOperationException();
    }

    /**
     * The reference is already lowercase, so only the value is folded. For example, value
     * "RoadEAST" and reference "east" match.
     */
    public boolean compare(String reference, String value) {
        // endsWith is case-insensitive
        value = value.toLowerCase();
        return value.endsWith(reference);
    }

    /**
     * The operator text for the failing group is localized, keeping it consistent with the
     * constructor's operator.
     */
    public String getFailedDescription() {
        return IlvMapUtil.getString(IlvSplitEndsFilter.class,
                                    "IlvSplitEndsFilter.DoesNotEndWith"); //$NON-NLS-1$
    }
}
