package ilog.views.maps.beans.editor;

import ilog.views.interactor.IlvManagerMagViewInteractor;
import ilog.views.util.beans.editor.IlvTaggedIntValueEditor;

/**
 * Editor for the drawing style of the rectangle of
 * <code>IlvJOverview</code>, one of the styles of
 * <code>IlvManagerMagViewInteractor</code>.
 */
public class OverviewDrawingStyleEditor extends IlvTaggedIntValueEditor {

    /**
     * The entries at the same index in the three arrays describe one style,
     * so keep them in the same order.
     */
    final static String[] tagLabels =
        new String[] {"Rectangle",
                      "Double rectangle",
                      "Double ellipse"};

    /**
     * The fully qualified names of the constants, at the same index as their labels in tagLabels
     * and their values in intValues.
     */
    final static String[] stringValues =
        new String[] {"ilog.views.interactor.IlvManagerMagViewInteractor.RECTANGLE",
                      "ilog.views.interactor.IlvManagerMagViewInteractor.DOUBLE_RECTANGLE",
                      "ilog.views.interactor.IlvManagerMagViewInteractor.DOUBLE_ELLIPSE"};

    // Values of the matching IlvManagerMagViewInteractor constants.
    final static int[] intValues =
        new int[] {IlvManagerMagViewInteractor.RECTANGLE,
                   IlvManagerMagViewInteractor.DOUBLE_RECTANGLE,
                   IlvManagerMagViewInteractor.DOUBLE_ELLIPSE};

    /**
     * The three methods return the shared static arrays themselves, not copies, so callers must
     * not change them.
     */
    protected String[] createTags() {
        return tagLabels;
    }

    protected String[] createStringValues() {
        return stringValues;
    }

    protected int[] createIntValues() {
        return intValues;
    }
}
