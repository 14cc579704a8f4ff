/*
 * Gives JavaBeans tools the description of IlvMapPointRenderingStyle: its bean descriptor, nine
 * marker properties, and icons in four sizes and color modes. The marker type, color, character,
 * font, fill paint and stroke paint each get a dedicated property editor, while size, antialiasing
 * and rotation use the default editor.
 */
package ilog.views.maps.rendering;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

public class IlvMapPointRenderingStyleBeanInfo
    extends IlvBeanInfo
{
    private static final Class beanClass =
	IlvMapPointRenderingStyle.class;
    
    public BeanDescriptor getBeanDescriptor()
    {
	return createBeanDescriptor(beanClass, new Object[0]);
    }
    
    public BeanInfo[] getAdditionalBeanInfo()
    {
	return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
	// Element 0 of the array returned by getSuperClassBeanInfo is used; a null descriptor list
	// from it yields count 0, so only the nine own properties are returned.
	PropertyDescriptor[] superClassPD =
	    getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
	int count = (superClassPD != null) ? superClassPD.length : 0;
	
	// The order here is the order tools see: markerType first and rotation last, all ahead of any
	// inherited property.
	PropertyDescriptor[] props = new PropertyDescriptor[] {
            createPropertyDescriptor(beanClass, 
		 		     "markerType", 
				     new Object[] {
				     "propertyEditorClass",
				     ilog.views.maps.beans.editor.MarkerTypeEditor.class
				     }),
	    createPropertyDescriptor(beanClass, "markerSize", null),
	    createPropertyDescriptor(beanClass, 
				     "markerColor", 
				     new Object[] {
				     "propertyEditorClass",
				     ilog.views.util.beans.editor.IlvColorPropertyEditor.class
				     }),
	    createPropertyDescriptor(beanClass, 
				     "char", 
				     new Object[] {
				     "propertyEditorClass",
				     ilog.views.util.beans.editor.IlvCharPropertyEditor.class
				     }),
	    createPropertyDescriptor(beanClass, 
				     "font", 
				     new Object[] {
				     "propertyEditorClass",
				     ilog.views.util.beans.editor.IlvFontPropertyEditor.class
				     }),
	    createPropertyDescriptor(beanClass, "antialiasing", null),
	    createPropertyDescriptor(beanClass, 
				     "fillPaint", 
				     new Object[] {
				     "propertyEditorClass",
				     ilog.views.util.beans.editor.IlvPaintPropertyEditor.class
				     }),
	    createPropertyDescriptor(beanClass, 
				     "strokePaint", 
				     new Object[] {
				     "propertyEditorClass",
				     ilog.views.util.beans.editor.IlvPaintPropertyEditor.class
				     }),
	    createPropertyDescriptor(beanClass, "rotation", null)
        };

	// Sized for both lists; with two inherited descriptors it holds 11 entries, own entries at 0
	// to 8 and inherited ones at 9 and 10.
	PropertyDescriptor[] combined =
	    new PropertyDescriptor[count + props.length];
	// Skipping the copy when count is 0 also covers a null superClassPD, which System.arraycopy
	// would reject with a NullPointerException.
	if (count > 0) {
	    System.arraycopy(superClassPD, 
			     0,
			     combined,
			     props.length,
			     count);
	}
	if (props.length > 0) {
	    System.arraycopy(props,
			     0,
			     combined,
			     0,
			     props.length);
	}
	return combined;
    }
	
    public Image getIcon(int iconKind) {
	Image image = null;
	switch (iconKind) {
	case BeanInfo.ICON_COLOR_16x16:
	    image = loadImage("IlvMapPointRenderingStyleColor16.gif");
	    break;
	case BeanInfo.ICON_COLOR_32x32:
	    image = loadImage("IlvMapPointRenderingStyleColor32.gif");
	    break;
	case BeanInfo.ICON_MONO_16x16:
	    image = loadImage("IlvMapPointRenderingStyleMono16.gif");
	    break;
	case BeanInfo.ICON_MONO_32x32:
	    image = loadImage("IlvMapPointRenderingStyleMono32.gif");
	    break;
	}

	// Unmatched icon kinds and images that loadImage cannot supply both fall back to the
	// superclass icon.
	if (image == null) {
	    image = super.getIcon(iconKind);
	}

	return image;
    }
}
