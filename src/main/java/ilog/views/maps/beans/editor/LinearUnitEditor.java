package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvUnit;

import java.beans.PropertyEditorSupport;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A property editor to edit linear unit properties.
 */
public class LinearUnitEditor
    extends PropertyEditorSupport
{
    /**
     * Parallel arrays: tags[i] is the name of units[i].
     */
    private static String[] tags;
    private static Object[] units;

    Object unit = IlvLinearUnit.METER;

    public LinearUnitEditor() {}

    static {
        // Runs once at class load, so units registered with IlvUnit later never appear in the
        // tags.
        Vector tagv = new Vector(0, 0);
        Vector unitv = new Vector(0, 0);

        Enumeration unitEnum = IlvUnit.GetRegisteredUnits();
        while (unitEnum.hasMoreElements()) {
            Object obj = unitEnum.nextElement();
            if(obj instanceof IlvLinearUnit) {
                IlvUnit unit = (IlvLinearUnit)obj;
                tagv.addElement(unit.getName());
                unitv.addElement(unit);
            }
        }
        tags = new String[tagv.size()];
        units = new Object[unitv.size()];
        tagv.copyInto(tags);
        unitv.copyInto(units);
        tagv = null;
        unitv = null;
    }

    /**
     * Sets the value without firing a property change event.
     * @param value the new value (an <code>IlvLinearUnit</code>).
     */
    public void setValue(Object value) {
        // Stores without firing a property change, including when called from setAsText.
        unit = value;
    }

    /**
     * @return The current value, a linear unit.
     */
    public Object getValue() {
        return unit;
    }

    /**
     * Returns Java code that creates a linear unit equal to the current value.
     *
     * @return The initialization string.
     */
    public String getJavaInitializationString() {
        // The value must be an IlvLinearUnit, or the cast throws ClassCastException. The generated
        // code has the form new ...IlvLinearUnit(metersPerUnit,"abbreviation","name").
        IlvLinearUnit val = (IlvLinearUnit) unit;
        StringBuffer code = new StringBuffer();
        code.append("new " + IlvLinearUnit.class.getName());
        code.append("(");
        code.append(val.getMetersPerUnit());
        code.append(",\"");
        code.append(((IlvUnit)val).getAbbreviation());
        code.append("\",\"");
        code.append(((IlvUnit)val).getName());
        code.append("\"");
        code.append(")");
        return code.toString();
    }


    /**
     * Returns a String that contains a textual description of this value.
     *
     * @return The textual description of this value.
     */
    public String getAsText() {
        IlvLinearUnit val = (IlvLinearUnit)unit;
        return val.getName();
    }

    /**
     * Accepts a textual description of a value and sets it locally.
     * Unknown names are ignored.
     *
     * @param txt The textual description of the value.
     */
    public void setAsText(String txt)
        throws IllegalArgumentException
    {
        // There is no break, so if two units share a name the last one wins. txt must not be null,
        // and unknown names leave the value unchanged.
        for (int i = 0; i < tags.length; i++) {
            if (txt.equals(tags[i]))
                setValue(units[i]);
        }
    }

    /**
     * Returns a list of tags describing the linear units supported by an
     * instance of this class.
     *
     * @return The tags.
     */
    public String[] getTags() { return tags; }
}
