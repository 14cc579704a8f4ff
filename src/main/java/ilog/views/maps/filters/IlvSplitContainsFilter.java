package ilog.views.maps.filters;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;

/**
 * Filters features containing a given string for an attribute.
 * <p>
 * If a split filter is defined for a given string {@code reference} and
 * attribute {@code attr}, the filter divides the features of a layer into
 * several groups according to the value of the attribute. The features whose
 * {@code attr} attribute value contains the {@code reference} string are filtered
 * in the same group named {@code attr} Contains {@code reference}, whereas all
 * the other features are filtered in another group named
 * {@code attr} Does not contain {@code reference}. Comparison is case-insensitive.
 * </p>
 */
public class IlvSplitContainsFilter extends IlvSplitFeatureFilter {

    /**
     * Constructs a filter from an input stream.
     * @param stream The stream from which the filter will be read.
     */
    public IlvSplitContainsFilter(IlvInputStream stream)
            throws IlvReadFileException {
        super(stream);
    }

    /**
     * Creates a filter using the condition {@code attribute} contains
     * {@code reference}.
     * @param attribute The name of the attribute upon which this filter will
     * apply.
     * @param reference The string to compare the attribute value to.
     * @param resultType One of {@link IlvSplitFeatureFilter#RESULT_OK},
     *  {@link IlvSplitFeatureFilter#RESULT_NOK}, or
     *  {@link IlvSplitFeatureFilter#RESULT_BOTH}.
     */
    public IlvSplitContainsFilter(String attribute,
                                  String reference,
                                  int resultType) {
        // The reference is lowercased here, and the superclass lowercases it again, so compare
        // always receives a lowercase reference.
        super(attribute,
              IlvMapUtil.getString(IlvSplitContainsFilter.class,
                                   "IlvSplitContainsFilter.Contains"), //$NON-NLS-1$
              reference.toLowerCase(),
              resultType);
    }

    /**
     * Contains has no numeric meaning, so this throws and a numeric attribute with a parsable
     * reference is compared as text: value 5120 contains reference "12".
     */
    public boolean compare(double reference, double value) {
        throw new UnsupportedOperationException();
    }

    /**
     * The reference is already lowercase, so only the value needs folding for a case-insensitive
     * match. An empty reference matches every value.
     */
    public boolean compare(String reference, String value) {
        // contains is case-insensitive
        value = value.toLowerCase();
        return (value.indexOf(reference) != -1);
    }

    /**
     * The operator text for the failing group comes from the localized resources, just as the
     * success operator does in the constructor.
     */
    public String getFailedDescription() {
        return IlvMapUtil.getString(IlvSplitContainsFilter.class,
                                    "IlvSplitContainsFilter.DoesNotContain"); //$NON-NLS-1$
    }
}
