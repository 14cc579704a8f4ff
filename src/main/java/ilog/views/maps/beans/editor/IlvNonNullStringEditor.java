/*
 * Text editor that never shows or stores null: a null value displays as defaultText, which is
 * empty, and null text is stored as that default.
 */
package ilog.views.maps.beans.editor;

import java.beans.PropertyEditorSupport;

public class IlvNonNullStringEditor
extends PropertyEditorSupport
{

    public String getAsText() {
        Object value = getValue();
        if(value == null) return getDefaultText();
        return value.toString();
    }
    
    String getDefaultText() {
        return defaultText;
    }

    public void setAsText(String str) {
        if(str == null) str = getDefaultText();
        super.setValue(str);
    }
    
    String defaultText = "";
}
