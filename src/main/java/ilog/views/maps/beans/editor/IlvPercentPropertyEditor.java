/*
 * Slider-based editor that stores a percentage as a fractional Double, where 1.0 means 100%. The
 * panel, slider and label are built on the first getCustomEditor call and then reused; setValue
 * moves the slider only once it exists, and slider moves write the fraction back through the base
 * setValue.
 */
package ilog.views.maps.beans.editor;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyEditorSupport;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A custom property editor to allow users to adjust a percentage value using a slider.
 * <p>
 * The minimum and maximum values for this editor can be modified by using the constructor passing the minimum
 * and the maximum values you want the editor to be limited to.
 */
public class IlvPercentPropertyEditor extends PropertyEditorSupport
{
    Double percentValue;
    JSlider slider;
    JPanel panel;
    JLabel valueLabel;
    final int minValue;
    final int maxValue;

    /**
     * The default range is 0 to 200 slider units, which means values from 0.0 to 2.0.
     */
    public IlvPercentPropertyEditor() {    
        this(0, 200);
    }
    
    
    public IlvPercentPropertyEditor(int minValue, int maxValue) {    
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
    
    /**
     * Creates the panel.
     */
    public Component getCustomEditor() {
        if( panel==null ){
            panel = new JPanel();
            slider = new JSlider(minValue,maxValue);
            valueLabel = new JLabel("100%");
            valueLabel.setBorder(BorderFactory.createEtchedBorder());
            // Fixes the label's preferred size at the width of its initial "100%" text.
            valueLabel.setPreferredSize(valueLabel.getPreferredSize());
            panel.putClientProperty("__PSheetDialogTitleKey", "Property Editor: Percentage");
            slider.setMajorTickSpacing(100);
            slider.setMinorTickSpacing(20);
            slider.createStandardLabels(20);
            slider.setPaintTicks(true);
            slider.setPaintLabels(true);
            slider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ce) {
                    // Slider units are whole percents, so a position of 150 becomes 1.5 and the
                    // label then reads "150%".
                    percentValue = new Double(slider.getValue()/100.0);
                    // Calls the base setValue rather than the override, so the slider is not set
                    // again from inside its own change event; the base call still notifies
                    // property listeners.
                    IlvPercentPropertyEditor.super.setValue(percentValue);
                    valueLabel.setText(getAsText());
                }
            });
            // Applies a value that was set before the panel existed, when setValue had no slider
            // to move.
            if(percentValue != null)
                slider.setValue((int)(100*percentValue));
            panel.add(slider);
            panel.add(valueLabel);
        }
        return panel;
    }

    public String getJavaInitializationString() {
        return "new Double(100)";
    }

    public boolean isPaintable() {
        return false;
    }

    public void paintValue(Graphics gfx,
                           Rectangle box){
        return;
    }

    public boolean supportsCustomEditor() {
        return true;
    }
    
    /*
     * @param object is a Double object.
     */
    public void setValue( Object object ){
        percentValue = (Double)object;
        super.setValue(object);
        if(slider != null && percentValue != null)
            slider.setValue((int)(100*percentValue));
    }

    public String getAsText() {
        // Truncates rather than rounds, so 0.555 shows as "55%"; a null value shows "n/a".
        return (percentValue != null)?((int)(100*percentValue.doubleValue()) + "%"):"n/a";
    }    

    public Object getValue() {
        return percentValue;
    }

}
