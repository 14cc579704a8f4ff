package ilog.views.maps.beans.editor;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The property editor to change the transparency settings of a
 * property sheet. Type <code>java.lang.Float</code> is used
 * to store the alpha parameter.
 * @see IlvAlphaEditorPanel
 */
public class IlvAlphaPropertyEditor extends PropertyEditorSupport {

    /**
     * Starts fully opaque until setValue is called.
     */
    Float alpha = new Float(1.0f);
    IlvAlphaEditorPanel customPanel;

    public void setValue(Object value) {
        alpha = (Float) value;
        super.setValue(value);
        if (customPanel != null){
            customPanel.setAlpha(alpha.floatValue());
        }
    }

    public Object getValue() {
        return alpha;
    }

    public String getJavaInitializationString() {
        return "new Float("+alpha.floatValue()+"f)";
    }

    public String getAsText() {
        if (alpha != null){
            // The text shows transparency, the inverse of alpha, truncated to a whole percent:
            // alpha 0.25 gives "75%" and 1.0 gives "0%".
            return String.valueOf((int)(100.0 - alpha.doubleValue()*100)) + "%";
        }
        else return "n/a";
    }

    public void setAsText(String text) throws IllegalArgumentException {
        // Parses a plain float alpha such as "0.25", not the percent form from getAsText. A bad
        // string throws NumberFormatException, which is an IllegalArgumentException.
        setValue(new Float(text));
    }

    public Component getCustomEditor() {
        if (customPanel == null){
            customPanel = new IlvAlphaEditorPanel();
            customPanel.getSlider().addChangeListener(new ChangeListener(){
                    public void stateChanged(ChangeEvent e){
                        // Writes the field directly and notifies through super.setValue,
                        // so the value is not pushed back into the slider.
                        alpha = new Float(customPanel.getAlpha());
                        IlvAlphaPropertyEditor.super.setValue(alpha);
                    }
                });
        }
        // Pushes the current value back into the slider every time the editor is requested,
        // including when the panel is reused.
        customPanel.setAlpha(((Float)getValue()).floatValue());

        return customPanel;
    }

    public boolean supportsCustomEditor() {
        return true;
    }
}
