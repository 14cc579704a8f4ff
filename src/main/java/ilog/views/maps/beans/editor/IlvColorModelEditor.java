package ilog.views.maps.beans.editor;

import java.awt.Component;
import java.awt.image.ColorModel;

/**
 * Define the incoming requirements for color model custom
 * component.
 *  */
public interface IlvColorModelEditor {
    /** Sets the color model. */
    public void setColorModel(ColorModel model);

    /** Returns the custom component associated with this editor. */
    public Component getComponent();
}
