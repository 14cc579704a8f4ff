package ilog.views.maps.beans.editor;

import ilog.views.util.psheet.IlvPropertyDescriptor;

import java.beans.PropertyDescriptor;

/**
 * Property sheet whose descriptors are all built as ReadBeanPropertyDescriptor instances instead
 * of the default kind.
 */
public class ReadPropertySheetPanel extends IlvI18nPropertySheet {


    /**
     * Construct a new <code>ReadPropertySheetPanel</code>.
     *
     * @param bean the bean to edit
     */
    public ReadPropertySheetPanel(Object bean) {
	super(bean);
    }

    protected IlvPropertyDescriptor createPropertyDescriptor(
	PropertyDescriptor pd)
    {
	return new ReadBeanPropertyDescriptor(pd);
    }
}
