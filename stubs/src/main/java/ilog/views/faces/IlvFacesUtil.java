/*
 * Stand-in for the JSF framework's IlvFacesUtil: reads a component property from its local value
 * or, when it has none, from its value binding; and pushes a local value into its value binding.
 * It holds only the members the maps library calls.
 */
package ilog.views.faces;

import ilog.views.faces.component.IlvFacesComponentBase;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

public class IlvFacesUtil {

    private IlvFacesUtil() {
    }

    /** The local value if set, else the value of the property's binding, else null. */
    public static Object getPropertyValue(IlvFacesComponentBase component, String name, Object localValue) {
        if (localValue != null)
            return localValue;
        ValueBinding binding = component.getValueBinding(name);
        return binding == null ? null : binding.getValue(FacesContext.getCurrentInstance());
    }

    /** Sets the property's binding, if it has one that can be set, to the local value (if set). */
    public static void updateModelFromValue(FacesContext context, IlvFacesComponentBase component, String name, Object localValue) {
        ValueBinding binding = component.getValueBinding(name);
        if (binding != null && localValue != null && !binding.isReadOnly(context))
            binding.setValue(context, localValue);
    }
}
