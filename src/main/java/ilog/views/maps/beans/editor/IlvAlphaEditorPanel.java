/*
 * Shows a labeled horizontal slider that maps an alpha value in 0..1 to integer positions 0..1000,
 * giving thousandths precision. The property editor reads and writes alpha through the
 * package-level accessors and listens for changes on the slider returned by getSlider.
 */
package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvMapUtil;

import java.awt.FlowLayout;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The panel for transparency configuration. This panel is used by the
 * <code>IlvAlphaPropertyEditor</code> property editor.
 */
public class IlvAlphaEditorPanel extends JPanel {
    private static final String opaqueLabel =
        IlvMapUtil.getString(IlvAlphaEditorPanel.class,
                             "IlvAlphaEditorPanel.opaque");

    private static final String transparencyLabel =
        IlvMapUtil.getString(IlvAlphaEditorPanel.class,
                             "IlvAlphaEditorPanel.transparency");

    private static final String transparentLabel =
        IlvMapUtil.getString(IlvAlphaEditorPanel.class,
                             "IlvAlphaEditorPanel.transparent");

    JSlider slider;

    /**
     * Creates a new alpha editor panel.
     */
    public IlvAlphaEditorPanel() {
        super();
        FlowLayout layout = new FlowLayout();
        layout.setAlignment(FlowLayout.LEADING);
        setLayout(layout);
        this.add(new JLabel(transparencyLabel));
        slider = new JSlider();
        slider.setOrientation(JSlider.HORIZONTAL);
        slider.setMinimum(0);
        slider.setMaximum(1000);
        slider.setMajorTickSpacing(200);
        slider.setMinorTickSpacing(100);
        slider.setPaintTicks(true);
        // Only the two ends carry labels: position 0 shows the transparent text and 1000 the
        // opaque text.
        Hashtable labels = new Hashtable();
        labels.put(new Integer(0), new JLabel(transparentLabel));
        labels.put(new Integer(1000), new JLabel(opaqueLabel));
        slider.setLabelTable(labels);
        slider.setPaintLabels(true);
        this.add(slider);
    }

    JSlider getSlider() {
        return slider;
    }

    void setAlpha(float alpha) {
        // Truncates rather than rounds, so alpha 0.4567 becomes 456; values outside 0..1 are
        // clamped to the slider's range by its model.
        slider.setValue((int) (1000 * alpha));
    }

    float getAlpha() {
        // Inverse of setAlpha, so a round trip can lose anything below a thousandth: position 456
        // reads back as 0.456.
        return slider.getValue() / 1000.0f;
    }
}
