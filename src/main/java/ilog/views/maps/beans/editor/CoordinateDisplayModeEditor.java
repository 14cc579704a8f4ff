package ilog.views.maps.beans.editor;

import ilog.views.maps.beans.IlvJCoordinateViewer;
import ilog.views.util.beans.editor.IlvTaggedIntValueEditor;

/**
 * Editor for the display mode of <code>IlvJCoordinateViewer</code>:
 * cartesian coordinates or degrees, minutes and seconds.
 */
public class CoordinateDisplayModeEditor extends IlvTaggedIntValueEditor {

    /**
     * The entries at the same index in the three arrays describe one mode,
     * so keep them in the same order.
     */
    final static String[] tagLabels =
        new String[] {"Cartesian",
                      "DMS"};

    /**
     * Each entry is the qualified name of the constant whose value is at the same index in
     * intValues.
     */
    final static String[] stringValues =
        new String[] {"ilog.views.maps.beans.IlvJCoordinateViewer.CARTESIAN_MODE",
                      "ilog.views.maps.beans.IlvJCoordinateViewer.DMS_MODE"};

    // Values of the matching IlvJCoordinateViewer constants.
    final static int[] intValues =
        new int[] {IlvJCoordinateViewer.CARTESIAN_MODE,
                   IlvJCoordinateViewer.DMS_MODE};

    /**
     * The shared static arrays are returned directly, so changing their contents affects every
     * instance of this editor.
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
