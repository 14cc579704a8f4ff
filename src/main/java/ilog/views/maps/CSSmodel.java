package ilog.views.maps;

import ilog.views.util.css.IlvCSSModel;

/**
 * Adapter that lets CSS rules read map nodes; every object passed in must be a Node, or the casts
 * throw ClassCastException.
 */
final class CSSmodel implements IlvCSSModel {
    /**
     * Returns null, so the CSS engine sees no children for any node.
     */
    public Object[] getChildrenAsArray(Object object) {
        return null;
    }

    public String getType(Object object) {
        return ((Node) object).getType();
    }

    public String getCSSclasses(Object object) {
        return ((Node) object).getCSSClasses();
    }

    public String getID(Object object) {
        return ((Node) object).getId();
    }

    public String getValue(Object object, String property) {
        return ((Node) object).getValue(property);
    }

    /**
     * Values come back as the String from getValue, never as another type.
     */
    public Object getValueAsObject(Object object, String property) {
        return getValue(object, property);
    }
}
