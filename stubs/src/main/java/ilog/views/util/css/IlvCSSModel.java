/*
 * Stand-in for the graphics framework's IlvCSSModel: how the style sheet engine sees the objects
 * it styles (a tree of nodes with a type, CSS classes, an id and attributes). It holds only the
 * members the maps library implements.
 */
package ilog.views.util.css;

public interface IlvCSSModel {

    /** Returns the children of a node, or null when it has none. */
    Object[] getChildrenAsArray(Object node);

    /** Returns the type of a node, matched by type selectors ("Road"). */
    String getType(Object node);

    /** Returns the CSS classes of a node separated by spaces, matched by ".x", or null. */
    String getCSSclasses(Object node);

    /** Returns the id of a node, matched by "#x", or null. */
    String getID(Object node);

    /** Returns the value of an attribute of a node, tested by "[attr...]", or null. */
    String getValue(Object node, String attribute);

    /** Returns the value of an attribute of a node as an object (numbers compare as numbers). */
    Object getValueAsObject(Object node, String attribute);
}
