package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;

import java.beans.PropertyEditorSupport;
import java.util.ArrayList;

/**
 * A property editor to edit the <code>labelAttribute</code> property of the <code>IlvMapStyle</code> class.
 * It displays the list of attributes defined in the target map style which types are numbers, booleans or strings.
 */
public class IlvLabelAttributePropertyEditor
    extends PropertyEditorSupport
{
    private String[] tags = null;
    private String selectedValue;
    private IlvMapStyle mapStyle;
    /**
     * Mirrors labelAttribute changes made on the style into this editor through setValue, which
     * fires no property change event.
     */
    private StyleListener styleListener =
            new StyleListener() {
        public void styleChanged(StyleEvent event) {
            if ("labelAttribute".equals(event.getAttribute())) {
                setValue(event.getNewValue());
            }
        }
    };

    /**
     * Constructs an instance of <code>IlvLabelAttributePropertyEditor</code>.
     */
    public IlvLabelAttributePropertyEditor() {}

    /**
     * The target must be an IlvMapStyle or null; any other type throws ClassCastException. A null
     * label attribute keeps the previous selection.
     */
    public void setTarget(Object obj) {
        mapStyle = (IlvMapStyle)obj;
        if(mapStyle != null) {
            if(mapStyle.getLabelAttribute() != null)
                selectedValue = mapStyle.getLabelAttribute();
            mapStyle.addStyleListener(styleListener);
        }
    }

    /**
     * Sets the value without firing a property change event.
     * @param value the new value (a <code>String</code> wrapped in an <code>Object</code>).
     */
    public void setValue(Object value) {
        selectedValue = (String)value;
    }

    /**
     * Returns the strings containing all the different values the labelAttribute
     * property of this style can have. It will return the names of
     * the attributes whose types are either an integer, a double,
     * a boolean or a string attribute.
     * @return The strings containing all the possible values.
     */
    String[] buildTags() {
        // Without a style, the only choice is NO_LABEL_AVAILABLE.
        if(mapStyle == null)
            return new String[]{NO_LABEL_AVAILABLE};
        ArrayList list = new ArrayList();
        mapStyle.getLabelAttribute();
        IlvAttributeInfoProperty attInfoProperty = mapStyle.getAttributeInfo();
        if(attInfoProperty == null)
            list.add(NO_LABEL_AVAILABLE);
        else {
            int attsCount = attInfoProperty.getAttributesCount();
            for(int i=0; i<attsCount; i++) {
                String name = attInfoProperty.getAttributeName(i);
                Class cl = attInfoProperty.getAttributeClass(i);
                // isAssignableFrom also accepts subclasses of these four attribute types.
                // Attributes of any other type are never offered.
                if(IlvDoubleAttribute.class.isAssignableFrom(cl) ||
                        IlvBooleanAttribute.class.isAssignableFrom(cl) ||
                        IlvIntegerAttribute.class.isAssignableFrom(cl) ||
                        IlvStringAttribute.class.isAssignableFrom(cl)) {
                    list.add(name);
                }
            }
            // NO_LABELING leads the list only when at least one attribute qualifies. For example,
            // attributes "name" and "pop" give NO_LABELING, "name", "pop". Otherwise
            // NO_LABEL_AVAILABLE is the only entry.
            if (list.size() > 0)
                list.add(0, NO_LABELING);
            else
                list.add(NO_LABEL_AVAILABLE);
        }
        return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * @return The current value as an <code>Object</code> wrapping a string.
     */
    public Object getValue() {
        return selectedValue;
    }

    /**
     * @return The tags, which are an array of strings.
     */
    public String[] getTags() {
        // Rebuilt on every call, so the choices follow the style's current attribute info.
        tags = buildTags();
        return tags;
    }

    /**
     * Returns the current value as a <code>String</code>.
     */
    public String getAsText() {
        String tag = (String)getValue();
        // A missing selection reads as NO_LABEL_AVAILABLE when the style has no attribute info.
        // Otherwise it reads as NO_LABELING, including when there is no style.
        if(tag == null) {
            if(mapStyle != null && mapStyle.getAttributeInfo() == null)
                return NO_LABEL_AVAILABLE;
            return NO_LABELING;
        }
        else return tag;
    }

    /**
     * Unlike setValue, this fires a property change. The text is stored as given, so picking a tag
     * stores that tag string.
     */
    public void setAsText(String value) {
        this.selectedValue = value;
        firePropertyChange();
    }

    /**
     * Both constants are resource strings looked up through IlvMapUtil, so their text depends on
     * the loaded resources.
     */
    static final public String NO_LABEL_AVAILABLE =
            IlvMapUtil.getString(IlvLabelAttributePropertyEditor.class, "IlvLabelAttributePropertyEditor.noLabelAvailable");
    static final public String NO_LABELING = 
                IlvMapUtil.getString(IlvLabelAttributePropertyEditor.class, "IlvLabelAttributePropertyEditor.noLabeling");

}
