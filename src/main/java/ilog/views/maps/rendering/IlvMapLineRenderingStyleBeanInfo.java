/*
 * Describes IlvMapLineRenderingStyle to JavaBeans tools through a bean descriptor, its eleven line
 * properties and icons in four kinds. Paint, foreground, end cap, line join and line style each
 * get a dedicated property editor. The descriptor list puts this class's own entries ahead of
 * those inherited from the superclass BeanInfo.
 */
package ilog.views.maps.rendering;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

public class IlvMapLineRenderingStyleBeanInfo
    extends IlvBeanInfo
{
    /**
     * Every descriptor factory call receives this class object, so the bean descriptor and all
     * property descriptors refer to the style class rather than to this BeanInfo.
     */
    private static final Class beanClass =
	IlvMapLineRenderingStyle.class;
    
    public BeanDescriptor getBeanDescriptor()
    {
	return createBeanDescriptor(beanClass, new Object[0]);
    }
    
    public BeanInfo[] getAdditionalBeanInfo()
    {
	// A null result tells introspection that there is no extra BeanInfo to merge.
	return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
	// Only element 0 of the superclass BeanInfo array is read, so that array must not be empty; a
	// null descriptor list from it counts as zero entries.
	PropertyDescriptor[] superClassPD =
	    getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
	int count = (superClassPD != null) ? superClassPD.length : 0;
	
	PropertyDescriptor[] props = new PropertyDescriptor[] {
	    createPropertyDescriptor(beanClass, "stroke", null),
	    createPropertyDescriptor(beanClass, 
				     "paint", 
				     new Object[] {
				     "propertyEditorClass",
				     ilog.views.util.beans.editor.IlvPaintPropertyEditor.class
				     }),
	    createPropertyDescriptor(beanClass, "lineWidthZoomed", null),
	    createPropertyDescriptor(beanClass, "paintZoomed", null),
	    createPropertyDescriptor(beanClass, "paintAbsolute", null),
	    createPropertyDescriptor(beanClass, 
				     "foreground", 
				     new Object[] {
				     "propertyEditorClass",
				     ilog.views.util.beans.editor.IlvColorPropertyEditor.class
				    }),
	    createPropertyDescriptor(beanClass, "lineWidth", null),
	    createPropertyDescriptor(beanClass, 
				     "endCap", 
				     new Object[] {
				     "propertyEditorClass",
				     ilog.views.util.beans.editor.IlvEndCapPropertyEditor.class
				    }),
	    createPropertyDescriptor(beanClass, 
				     "lineJoin", 
				     new Object[] {
				     "propertyEditorClass",
				     ilog.views.util.beans.editor.IlvLineJoinPropertyEditor.class
				    }),
	    createPropertyDescriptor(beanClass, 
				     "lineStyle", 
				     new Object[] {
				     "propertyEditorClass",
				     ilog.views.util.beans.editor.IlvLineStylePropertyEditor.class
				    }),
	    createPropertyDescriptor(beanClass, "scale", null)
        };

	// Own descriptors fill indices 0 to 10 and inherited ones follow; with three inherited entries
	// the array has 14 slots, and those entries land at 11 to 13.
	PropertyDescriptor[] combined =
	    new PropertyDescriptor[count + props.length];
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
	    image = loadImage("IlvMapLineRenderingStyleColor16.gif");
	    break;
	case BeanInfo.ICON_COLOR_32x32:
	    image = loadImage("IlvMapLineRenderingStyleColor32.gif");
	    break;
	case BeanInfo.ICON_MONO_16x16:
	    image = loadImage("IlvMapLineRenderingStyleMono16.gif");
	    break;
	case BeanInfo.ICON_MONO_32x32:
	    image = loadImage("IlvMapLineRenderingStyleMono32.gif");
	    break;
	}

	// Covers both an icon kind outside the four cases and an image that loadImage could not
	// supply, deferring in either case to the superclass icon.
	if (image == null) {
	    image = super.getIcon(iconKind);
	}

	return image;
    }
}
