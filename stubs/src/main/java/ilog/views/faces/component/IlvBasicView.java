/*
 * Stand-in for the JSF framework's IlvBasicView: the base of its view components, the
 * components a view helper (a tool) works on. It holds no member of its own.
 */
package ilog.views.faces.component;

public abstract class IlvBasicView extends IlvFacesComponentBase {
}
