/*
 * Builds parallel arrays holding the name, class and DBF field width of each attribute in an
 * attribute info property that is not an array attribute, keeping their original order. The
 * constructor counts those attributes first, then fills the arrays. Widths start at a default
 * chosen by class: integer 12, boolean 1, double 15, anything else 20. They can later be
 * overridden by name or by index, up to 255. When the property is null or holds only array
 * attributes, the three arrays stay null.
 */
package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.attribute.IlvAttributeArray;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;

/**
 * Describes the non-array attributes of an attribute info property
 * together with their DBF field sizes.
 */
public class IlvDBFAttributeInfo {
    private String[]               attributeNames;
    private Class[]                attributeClasses;
    private int[]                  attributeSizes;
    private IlvAttributeInfoProperty attributeInfoProperty;

    
    public IlvDBFAttributeInfo(IlvAttributeInfoProperty attributeInfoProperty) {
        this.attributeInfoProperty = attributeInfoProperty;
        
        if (attributeInfoProperty == null)
            return;
        
        // This first pass only counts, so that each array can be allocated at exactly its final
        // length.
        int nonArrayCount = 0;
        for (int i = 0; i < attributeInfoProperty.getAttributesCount(); i++)
            if (!IlvAttributeArray.class.isAssignableFrom(attributeInfoProperty.getAttributeClass(i)))
                nonArrayCount++;
        
        if (nonArrayCount == 0)
            return;
        
        attributeNames = new String[nonArrayCount];
        attributeClasses = new Class[nonArrayCount];
        attributeSizes = new int[nonArrayCount];
        
        // attributeIndex advances only for kept attributes. For example, the classes Integer,
        // Array, Double give entry 0 a size of 12 and entry 1 a size of 15.
        int attributeIndex = 0;
        for (int i = 0; i < attributeInfoProperty.getAttributesCount(); i++) {
            if (!IlvAttributeArray.class.isAssignableFrom(attributeInfoProperty.getAttributeClass(i))) {
                attributeNames[attributeIndex] = 
                    attributeInfoProperty.getAttributeName(i);
                attributeClasses[attributeIndex] = 
                    attributeInfoProperty.getAttributeClass(i);
                
                if (attributeClasses[attributeIndex] == IlvIntegerAttribute.class) {
                    attributeSizes[attributeIndex] = 12;
                } else if (attributeClasses[attributeIndex] == IlvBooleanAttribute.class) {
                    attributeSizes[attributeIndex] = 1;
                } else if (attributeClasses[attributeIndex] == IlvDoubleAttribute.class) {
                    attributeSizes[attributeIndex] = 15;
                } else {
                    // Any other non-array class, such as a string attribute, gets the width 20.
                    attributeSizes[attributeIndex] = 20;
                }
                attributeIndex++;
            }
        }
    }
    
    public IlvAttributeInfoProperty getAttributeInfoProperty() {
        return attributeInfoProperty;
    }

    public int getAttributesCount() {
        return attributeNames.length;
    }

    public String getAttributeName(int i) {
        return attributeNames[i];
    }

    public Class getAttributeClass(int i) {
        return attributeClasses[i];
    }
    
    public int getAttributeSize(int i) {
        return attributeSizes[i];
    }
    
    /**
     * Every entry whose name matches gets the new size, not just the first one; a name with no
     * match changes nothing.
     */
    public void setAttributeSize(String attributeName, int size) {
        if (size > 255)
            throw new ArrayIndexOutOfBoundsException("size greater than 255");
        
        for (int i = 0; i < attributeNames.length; i++) {
            if (attributeNames[i].equals(attributeName)) {
                attributeSizes[i] = size;
            }
        }
    }

    /**
     * The index refers to the filtered arrays, not to the attribute indices of the info property.
     */
    public void setAttributeSize(int i, int size) {
        if (size > 255)
            throw new ArrayIndexOutOfBoundsException("size greater than 255");

        attributeSizes[i] = size;
    }
}
