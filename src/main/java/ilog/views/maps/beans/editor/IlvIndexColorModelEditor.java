/*
 * Edits an IndexColorModel by listing one radio-button swatch per palette entry beside a color
 * chooser. Choosing a swatch loads its color into the chooser, and changing the chooser color
 * repaints the selected swatch. The editor then rebuilds a whole new model from all swatch
 * backgrounds and hands it to the owning property editor. setColorModel must run before any
 * chooser change, since updateColorModel reads the swatches and indexModel it fills. An updating
 * flag stops the owner's echo of the new value from rebuilding the swatches.
 */
package ilog.views.maps.beans.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The color model editor is composed of a color chooser panel that
 * is associated to a list of small buttons. Select a small button
 * to change the associated color in color model.
 */

public class IlvIndexColorModelEditor
    extends JPanel
    implements IlvColorModelEditor{
    private final JPanel buttonPanel;

    final JColorChooser colorChooser;
    private IndexColorModel indexModel;
    AbstractButton selectedButton;
    IlvColorModelPropertyEditor owner;
    /**
     * True only while updateColorModel passes a new model to the owner, whose setValue calls back
     * setColorModel; that call must be ignored or the swatches and selection would be rebuilt
     * mid-edit.
     */
    private boolean updating;
    private AbstractButton[] swatches;

    /**
     * Creates a color model editor.
     * @param owner The property editor.
     */
    public IlvIndexColorModelEditor(IlvColorModelPropertyEditor owner) {
        super(new BorderLayout());
        this.owner = owner;
        buttonPanel = new JPanel(new GridLayout(0,1));
        colorChooser = new JColorChooser();

        colorChooser.getSelectionModel().addChangeListener(new ChangeListener(){
                public void stateChanged(ChangeEvent e) {
                    // Null while no swatch is chosen, and briefly during selectButton, so loading
                    // a swatch color into the chooser does not write a model back.
                    if (selectedButton != null) {
                        selectedButton.setBackground(colorChooser.getColor());
                        selectedButton.repaint();
                        updateColorModel();
                    }
                }
            });

        JScrollPane scrollPane = new JScrollPane(buttonPanel);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setPreferredSize(new Dimension(70,colorChooser.getPreferredSize().height));
        add(scrollPane, BorderLayout.LINE_START);

        add(colorChooser, BorderLayout.CENTER);
    }

    protected void updateColorModel() {
        // One entry per swatch, taken from the current button colors. The pixel size, alpha flag,
        // transparent pixel and transfer type are kept from the previous model.
        int[] rgb = new int[swatches.length];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = swatches[i].getBackground().getRGB();
        }
        IndexColorModel newModel =
            new IndexColorModel(indexModel.getPixelSize(),
                                rgb.length, rgb, 0, indexModel.hasAlpha(),
                                indexModel.getTransparentPixel(),
                                indexModel.getTransferType());
        try {
            updating = true;
            // The finally block resets the flag even if setValue throws, so later models are not
            // silently ignored.
            owner.setValue(newModel);
        } finally {
            updating = false;
        }
    }

    /**
     * Sets a color model.
     * @param colorModel The color model to set in the view.
     */
    public void setColorModel(ColorModel colorModel) {
        if (updating) {
            return;
        }
        // A model of any other type leaves the current swatches and indexModel unchanged.
        if (colorModel instanceof IndexColorModel) {
            this.buttonPanel.removeAll();

            indexModel = (IndexColorModel) colorModel;
            int[] cols = new int[indexModel.getMapSize()];
            swatches = new AbstractButton[indexModel.getMapSize()];
            indexModel.getRGBs(cols);
            ButtonGroup buttonGroup = new ButtonGroup();
            // The buttons share a ButtonGroup, so only one swatch is selected at a time; each
            // button's listener acts only when that button becomes selected.
            for (int i=0; i < cols.length; i++) {
                final AbstractButton button = new JRadioButton("["+i+"]");
                button.setOpaque(true);
                button.setPreferredSize(new Dimension(48, 24));
                // Color(int, true) keeps the alpha byte from getRGBs, so translucent entries keep
                // their alpha when the model is rebuilt.
                button.setBackground(new Color(cols[i], true));
                buttonPanel.add(button);
                buttonGroup.add(button);
                button.addChangeListener(new ChangeListener(){
                        public void stateChanged(ChangeEvent e) {
                            if (button.isSelected()) {
                                selectButton(button);
                            }
                        }
                    });
                swatches[i] = button;
            }
            // Cleared because the previously selected button was removed along with the panel's
            // old contents.
            selectedButton = null;
        }
    }

    void selectButton(AbstractButton button) {
        selectedButton = null;
        colorChooser.setColor(button.getBackground());
        selectedButton = button;
    }

    public Component getComponent() {
        return this;
    }
}
