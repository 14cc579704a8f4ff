package ilog.views.maps.print;

import ilog.views.maps.IlvMapUtil;
import ilog.views.util.print.IlvPrintableDocument;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A custom JPanel which is used to edit the page attributes.
 */
public class IlvMapPageEditor
    extends JPanel
{

    /**
     * Starts false, as the check box starts unselected, so no legend page exists until the user
     * ticks the box.
     */
    private boolean showLegend;
    private IlvPrintableDocument document;

    public IlvMapPageEditor(IlvPrintableDocument document) {
        super();
        this.setLayout(new BorderLayout());

        JCheckBox legendCheckBox =
            // Check box for triggering the Legend as a page
            new JCheckBox(IlvMapUtil.getString(this.getClass(),
                                               "IlvMapPageEditor.ShowLegend"));
        legendCheckBox.addActionListener(// Listen to the user's changes
            new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        JCheckBox cb = (JCheckBox)e.getSource();
                        // Runs on every click, so each toggle adds or removes the legend page
                        // again.
                        setShowLegend(cb.isSelected());
                    }
                });
        this.add(legendCheckBox, BorderLayout.NORTH);
        this.document = document; // Save the document
    }

    /**
     * Is the legend page included in the printout.
     */
    public boolean isShowLegend() {
        return showLegend;
    }

    /**
     * Include or remove the legend page in the document.
     */
    public void setShowLegend(boolean state) {
        // The flag is stored for any document, but pages change only when the document is an
        // IlvMapPrintableDocument. The legend page takes the document's current page format.
        this.showLegend = state;
        if (document instanceof IlvMapPrintableDocument) {
            // Add or remove the legend page
            if (state) {
                ((IlvMapPrintableDocument)document)
                    .addLegendPage(document.getPageFormat());
            } else {
                ((IlvMapPrintableDocument)document)
                    .removeLegendPage();
            }

        }
    }
}
