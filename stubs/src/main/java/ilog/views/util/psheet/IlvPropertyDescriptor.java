/*
 * Stand-in for the graphics framework's IlvPropertyDescriptor: one property shown in a property
 * sheet, read and written on a target object. It holds only the members the maps library calls
 * or implements.
 */
package ilog.views.util.psheet;

public interface IlvPropertyDescriptor {

    /** Tells whether the property is shown to ordinary (non expert) users. */
    boolean isPublic();

    String getName();

    String getDisplayName();

    String getShortDescription();

    Class getPropertyType();

    Class getPropertyEditorClass();

    void setPropertyEditorClass(Class editorClass);

    /** Documentation of the read method, or null. */
    String getGetDocumentation();

    /** Documentation of the write method, or null. */
    String getSetDocumentation();

    /** Reads the property on the target. */
    Object get(Object target) throws Exception;

    /** Writes the property on the target. */
    void set(Object target, Object value) throws Exception;
}
