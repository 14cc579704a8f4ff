package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.propertysheet.IlvMapStylePropertySheet;
import ilog.views.util.psheet.BeanPropertyDescriptor;
import ilog.views.util.psheet.IlvPropertyDescriptor;
import ilog.views.util.psheet.IlvPropertySheet;

/**
 * This class is similar to <code>IlvPropertySheet</code> with the difference that
 * property names can be internationalized using Java <code>ResourceBundle</code>s.
 * The display name of property descriptors will be read in the same resource 
 * bundle as that of the target object.
 * The key used for each property is constructed as:
 * <code><em>target_class_short_name</em>.<em>property_name</em></code>.
 * In case a property is not overriden in the current target object class,
 * its super classes are searched instead.
 * @see IlvPropertySheet
 */
public class IlvI18nPropertySheet
    extends IlvPropertySheet {

    public IlvI18nPropertySheet(Object target) {
        super(target);
    }

    protected IlvPropertyDescriptor[] getPropertyDescriptors(Object target) {
        IlvPropertyDescriptor[] props = super.getPropertyDescriptors(target);
        // Display names are set on the descriptors before they are returned to the sheet.
        setPropertyDescriptorDisplayNameFromResources(super.target, props);
        return props;
    }

    protected void setPropertyDescriptorDisplayNameFromResources(Object target,
                                                                 IlvPropertyDescriptor[] props) {
        // With no target, names are left as they are.
        if (super.target == null) {
            return;
        }
        for (int i = 0; i < props.length; i++) {
            IlvPropertyDescriptor pd = props[i];
            Object realTarget = target;
            // Retargeted descriptors are unwrapped, so the name is looked up on the class of the
            // real target and set on the original descriptor.
            if (pd instanceof IlvMapStylePropertySheet.IlvRetargetedPropertyDescriptor) {
                IlvMapStylePropertySheet.IlvRetargetedPropertyDescriptor retargetedPD = 
                    (IlvMapStylePropertySheet.IlvRetargetedPropertyDescriptor) pd;
                pd = retargetedPD.getOriginalDescriptor();
                realTarget = retargetedPD.getRealTarget(target);
            }
            // Only bean descriptors receive a display name; other kinds keep their own.
            if (pd instanceof BeanPropertyDescriptor) {
                ((BeanPropertyDescriptor)pd).getPropertyDescriptor().
                        setDisplayName(lookupDisplayName(realTarget.getClass(),
                                                         pd.getName(),
                                                         true));
            }
        }
    }

    private String lookupDisplayName(Class targetClass,
                                     String propertyName,
                                     boolean fallbackToName) {
        // Class.toString gives "class a.b.Foo", reduced here to "Foo". A nested class keeps its
        // "$", as in "Outer$Inner".
        String name = targetClass.toString();
        int index = name.lastIndexOf('.');
        if (index != -1) {
            name = name.substring(index + 1);
        }
        String key = name + "." + propertyName;
        String ret = IlvMapUtil.getString(targetClass, key);
        // Compared by reference: any result other than the key instance itself counts as a found
        // name.
        if (key != ret) { // i.e. a valid return value
            return ret;
        } else {
            Class superClass = targetClass.getSuperclass();
            // Reaching the top of the hierarchy without a match yields null for the recursive
            // calls.
            if (superClass == null) {
                return null;
            } else {
                ret = lookupDisplayName(superClass, propertyName, false);
                if (ret == null && fallbackToName) {
                    // no display name in any super classes,
                    // revert to the name.
                    ret = key;
                }
                return ret;
            }
        }
    }

}
