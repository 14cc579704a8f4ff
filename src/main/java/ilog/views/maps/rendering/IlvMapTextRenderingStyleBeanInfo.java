/*
 * Describes the bean properties of IlvMapTextRenderingStyle to JavaBeans tools: a bean descriptor
 * for the style class, one property descriptor per style property (the paint, alignment, font and
 * attachment properties get dedicated property editors), and icons by kind. getPropertyDescriptors
 * merges these descriptors with those inherited from the superclass's bean info.
 */
package ilog.views.maps.rendering;

import ilog.views.maps.beans.editor.AlignmentPropertyEditor;
import ilog.views.maps.beans.editor.AttachmentPropertyEditor;
import ilog.views.util.beans.IlvBeanInfo;
import ilog.views.util.beans.editor.IlvFontPropertyEditor;
import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * The BeanInfo class associated with IlvMapTextRenderingStyle
 * 
 * @see ilog.views.maps.rendering.IlvMapTextRenderingStyle
 */
public class IlvMapTextRenderingStyleBeanInfo extends IlvBeanInfo {
	private static final Class styleClass = IlvMapTextRenderingStyle.class;
	public BeanDescriptor getBeanDescriptor() {
		return createBeanDescriptor(styleClass,new Object[] {
		});
	}

	public BeanInfo[] getAdditionalBeanInfo() {
		return null;
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		// Only the first entry of the returned array is used; its descriptors are the ones
		// inherited from the superclass, and a null array from it counts as zero inherited
		// properties.
		IlvBeanInfo[] superBI = getSuperClassBeanInfo(styleClass);
		PropertyDescriptor[] superPD = superBI[0].getPropertyDescriptors();
		int superPDLength = ((superPD != null) ? superPD.length : 0);

		PropertyDescriptor[] thisPD = new PropertyDescriptor[]{
				createPropertyDescriptor(styleClass,"backgroundPaint"
						,new Object[] {"propertyEditorClass"
						,IlvPaintPropertyEditor.class})
						,createPropertyDescriptor(styleClass,"fillPaint"
						,new Object[] {"propertyEditorClass"
						,IlvPaintPropertyEditor.class})
						,createPropertyDescriptor(styleClass,"strokePaint"
						,new Object[] {"propertyEditorClass"
						,IlvPaintPropertyEditor.class})
						,createPropertyDescriptor(styleClass,"framePaint"
						,new Object[] {"propertyEditorClass"
						,IlvPaintPropertyEditor.class})
						,createPropertyDescriptor(styleClass,"alignment"
						,new Object[] {"propertyEditorClass"
						,AlignmentPropertyEditor.class})
						,createPropertyDescriptor(styleClass,"font"
						,new Object[] {"propertyEditorClass"
						,IlvFontPropertyEditor.class})
						,createPropertyDescriptor(styleClass,"interline",null)
						,createPropertyDescriptor(styleClass,"attachment"
						,new Object[] {"propertyEditorClass"
						,AttachmentPropertyEditor.class})
						,createPropertyDescriptor(styleClass,"maximumHeight",null)
						,createPropertyDescriptor(styleClass,"minimumHeight",null)
						,createPropertyDescriptor(styleClass,"scale",null)
						,createPropertyDescriptor(styleClass,"antialiasing",null)
						,createPropertyDescriptor(styleClass,"innerMargin",null)
						,createPropertyDescriptor(styleClass,"angle",null)
		};
		// This class's 14 descriptors go first, at indices 0 to 13, and the inherited ones follow;
		// for example, with 3 inherited descriptors the result has 17 entries and the inherited
		// ones sit at 14 to 16.
		PropertyDescriptor result[] = new PropertyDescriptor[superPDLength + thisPD.length];
		if (superPDLength > 0)
			System.arraycopy(superPD, 0, result, thisPD.length, superPDLength);
		if (thisPD.length > 0)
			System.arraycopy(thisPD, 0, result, 0, thisPD.length);
		return result;
	}

	/**
	 * Returns an image object that can be used by <code>BeanBox</code> to
	 * represent this component.
	 * 
	 * @see java.beans.BeanInfo
	 */
	public Image getIcon(int iconKind) {
		Image img = null;
		switch (iconKind) {
		case BeanInfo.ICON_COLOR_16x16:
			img = loadImage("IlvMapTextRenderingStyleColor16.gif");
			break;
		case BeanInfo.ICON_COLOR_32x32:
			img = loadImage("IlvMapTextRenderingStyleColor32.gif");
			break;
		case BeanInfo.ICON_MONO_16x16:
			img = loadImage("IlvMapTextRenderingStyleMono16.gif");
			break;
		case BeanInfo.ICON_MONO_32x32:
			img = loadImage("IlvMapTextRenderingStyleMono32.gif");
			break;
		default:
			break;
		}
		// Any other icon kind, or a file that loadImage cannot load, falls back to the
		// superclass's icon for that kind.
		return (img == null) ? super.getIcon(iconKind) : img;
	}
}
