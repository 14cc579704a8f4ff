package ilog.views.maps.beans.editor;

import ilog.views.maps.rendering.IlvIntervalColorModel;

import java.awt.image.ColorModel;
import java.beans.PropertyEditorSupport;

import javax.swing.JLabel;

/**
 * The property editor to change the settings of a <code>ColorModel</code>.
 */
public class IlvColorModelPropertyEditor extends PropertyEditorSupport {
    ColorModel colorModel;
    IlvColorModelEditor modelEditor;

    /** Gets the 'as text' value of this property editor. For an color model,
     * puts the short class name of this <code>ColorModel</code>. */
    @Override
	public String getAsText() {
        // Keeps the text after the last dot, so "java.awt.image.IndexColorModel" shows as
        // "IndexColorModel". A null model shows as "null".
        if (colorModel != null) {
            String result = colorModel.getClass().getName();
            int dotIndex = result.lastIndexOf('.');
            if (dotIndex != -1) {
                result = result.substring(dotIndex + 1);
            }
            return result;
        } else {
            return "null";
        }
    }

    /** Returns the custom property editor for this
     * <code>ColorModel</code>. */
    @Override
	public java.awt.Component getCustomEditor() {
        // The editor kind is fixed by the model present at the first call. Later models are passed
        // to that same editor.
        if (modelEditor == null) {
            if (colorModel instanceof IlvIntervalColorModel) {
                modelEditor = new IlvIntervalColorModelEditor(this);
            } else if (colorModel instanceof java.awt.image.IndexColorModel){
                modelEditor = new IlvIndexColorModelEditor(this);
            } else {
                // This label is not cached, so the next call tries again to pick an editor for the
                // model present then.
                return new javax.swing.JLabel("Unable to edit this type of color model");
            }
        }
        if (modelEditor != null) {
            modelEditor.setColorModel(colorModel);
        }
        return modelEditor.getComponent();
    }

    /** Gets the Java initialization string, which creates a
     * default <code>DirectColorModel</code>. */
    @Override
	public String getJavaInitializationString() {
        // A 24-bit model with 8-bit red, green and blue masks and no alpha mask.
        return "new DirectColorModel(24,0x00ff0000,0x0000ff00,0x000000ff,0x0)";
    }

    /** Returns the value of this property editor, which is a
     * <code>ColorModel</code>.*/
    @Override
	public Object getValue() {
        return colorModel;
    }

    /** Returns true, since this property editor has a graphical
     * representation. */
    @Override
	public boolean isPaintable() {
        return true;
    }

    /** Draw a small representation of this <code>ColorModel</code>.
     * The default implementation is to display "...".*/
    @Override
	public void paintValue(java.awt.Graphics gfx,
                           java.awt.Rectangle box) {
        // A throwaway label is sized to the box and painted straight into the given graphics.
        JLabel label = new JLabel("...");
        label.setLocation(box.x, box.y);
        label.setSize(box.width, box.height);
        label.paint(gfx);
    }

    /** Sets the value of this property editor, which must be a
     * <code>ColorModel</code>. */
    @Override
	public void setValue(Object value) {
        colorModel = (ColorModel) value;
        super.setValue(value);
        if (modelEditor != null) {
            // Keeps an open custom editor in step with the value. IlvIndexColorModelEditor ignores
            // this call while it is itself the source of the change.
            modelEditor.setColorModel(colorModel);
        }
    }

    /** Returns true, since this property editor has a custom
     * editor panel. */
    @Override
	public boolean supportsCustomEditor() {
        return true;
    }

}
