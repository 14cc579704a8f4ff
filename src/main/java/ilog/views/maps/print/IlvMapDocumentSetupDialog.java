package ilog.views.maps.print;

import ilog.views.maps.IlvMapUtil;
import ilog.views.print.IlvManagerDocumentSetupDialog;
import ilog.views.print.IlvManagerPrintingController;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * A manager document setup dialog with an additional tab holding a map
 * page editor.
 */
public class IlvMapDocumentSetupDialog
    extends IlvManagerDocumentSetupDialog
{

    private IlvMapPageEditor pageEditor;

    /**
     * Create a dialog which is modal or not relative to the parent Dialog.
     */
    public IlvMapDocumentSetupDialog(Dialog parent, // parent dialog
                                     IlvManagerPrintingController controller,

                                     // true if modal
                                     boolean modal,
                                     boolean withPreview)
    {
        super(parent, controller, modal, withPreview);
    }

    /**
     * Create a dialog which is modal or not relative to the parent Frame.
     */
    public IlvMapDocumentSetupDialog(Frame parent, // parent Frame
                                     IlvManagerPrintingController controller,
                                     boolean modal,
                                     boolean withPreview)
    {
        super(parent, controller, modal, withPreview);
    }

    /**
     * Lets the inherited tabs be built first, then appends the map page editor as one more tab.
     * The editor is bound to whatever getDocument returns at this moment.
     */
    protected void initComponents() {
        super.initComponents();

        pageEditor = // a custom Page Editor
            new IlvMapPageEditor(this.getDocument());
        // The tab title is looked up by key relative to this class.
        this.addTab(IlvMapUtil.getString(getClass(),
                                         "IlvMapPageEditor.Title"),
                    pageEditor);
    }
}
