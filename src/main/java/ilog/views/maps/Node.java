package ilog.views.maps;

/**
 * The element that the style sheets of an {@link IlvMapCSSRenderer} match:
 * one feature (or, with no feature, the renderer itself), as seen through
 * {@link CSSmodel}.
 * <ul>
 * <li>its type is <code>IlvMapFeature</code>, unless set otherwise
 *     (the renderer node is given the type <code>IlvMapCSSRenderer</code>);</li>
 * <li>its CSS classes are the type of the CSS renderer;</li>
 * <li>its ID is the string form of the feature ID;</li>
 * <li>its attribute values are the string forms of the feature attributes.</li>
 * </ul>
 */
final class Node {
    /**
     * The renderer node overrides this type through setType.
     */
    private String type = "IlvMapFeature";
    private final String cssClasses;
    private final IlvMapFeature feature;

    /**
     * Creates the node of a feature.
     * @param cssClasses The CSS classes of the node, or <code>null</code>.
     * @param feature The feature, or <code>null</code> for a node that
     * stands for no feature.
     */
    Node(String cssClasses, IlvMapFeature feature) {
        this.cssClasses = cssClasses;
        this.feature = feature;
    }

    /**
     * Sets the type that type selectors match.
     */
    void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the type that type selectors match.
     */
    String getType() {
        return type;
    }

    /**
     * Returns the CSS classes of this node, or <code>null</code>.
     */
    String getCSSClasses() {
        return cssClasses;
    }

    /**
     * Returns the ID of the feature as a string, or <code>null</code> when
     * there is no feature or the feature has no ID.
     */
    String getId() {
        // Selectors compare strings, so the feature ID is matched through its toString.
        if (feature == null || feature.getId() == null)
            return null;
        return feature.getId().toString();
    }

    /**
     * Returns the value of the attribute <code>name</code> of the feature as a
     * string, or <code>null</code> when the feature has no such attribute or
     * its value is <code>null</code>.
     */
    String getValue(String name) {
        if (feature == null || name == null)
            return null;
        IlvFeatureAttributeProperty attributes = feature.getAttributes();
        // Without attribute info no name can match, so no lookup is attempted.
        if (attributes == null || attributes.getInfo() == null)
            return null;
        Object value;
        try {
            // An unknown name throws here; selectors treat it like a missing value.
            value = attributes.getValue(name);
        } catch (IllegalArgumentException e) {
            // not an attribute of this feature
            return null;
        }
        return (value == null) ? null : value.toString();
    }
}
