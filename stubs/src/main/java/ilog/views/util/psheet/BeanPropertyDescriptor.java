/*
 * Stand-in for the graphics framework's BeanPropertyDescriptor: an IlvPropertyDescriptor over a
 * java.beans.PropertyDescriptor, reading and writing through its accessor methods. It holds only
 * the members the maps library calls or implements.
 */
package ilog.views.util.psheet;

import java.beans.PropertyDescriptor;

public class BeanPropertyDescriptor implements IlvPropertyDescriptor {

    private final PropertyDescriptor descriptor;

    public BeanPropertyDescriptor(PropertyDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** Returns the wrapped java.beans descriptor. */
    public PropertyDescriptor getPropertyDescriptor() {
        return descriptor;
    }

    /** True for a readable and writable property that is neither hidden nor expert. */
    public boolean isPublic() {
        return descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null
            && !descriptor.isHidden() && !descriptor.isExpert();
    }

    public String getName() {
        return descriptor.getName();
    }

    public String getDisplayName() {
        return descriptor.getDisplayName();
    }

    public String getShortDescription() {
        return descriptor.getShortDescription();
    }

    public Class getPropertyType() {
        return descriptor.getPropertyType();
    }

    public Class getPropertyEditorClass() {
        return descriptor.getPropertyEditorClass();
    }

    public void setPropertyEditorClass(Class editorClass) {
        descriptor.setPropertyEditorClass(editorClass);
    }

    public String getGetDocumentation() {
        return null;
    }

    public String getSetDocumentation() {
        return null;
    }

    /**
     * Calls the read method on the target.
     * @throws NoSuchMethodException if the property cannot be read.
     */
    public Object get(Object target) throws Exception {
        if (descriptor.getReadMethod() == null)
            throw new NoSuchMethodException("no read method for " + getName());
        return descriptor.getReadMethod().invoke(target, new Object[0]);
    }

    /**
     * Calls the write method on the target.
     * @throws NoSuchMethodException if the property cannot be written.
     */
    public void set(Object target, Object value) throws Exception {
        if (descriptor.getWriteMethod() == null)
            throw new NoSuchMethodException("no write method for " + getName());
        descriptor.getWriteMethod().invoke(target, new Object[] { value });
    }
}
