/*
 * Stand-in for the JSF framework's IlvMessageBox: the component that shows a tool's messages on
 * the client. The maps library only holds it as a property value.
 */
package ilog.views.faces.component;

public class IlvMessageBox extends IlvFacesComponentBase {

    public String getFamily() {
        return IlvMessageBox.class.getName();
    }
}
