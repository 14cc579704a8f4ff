/*
 * Supplies a tagged integer editor with four needle styles as three parallel arrays: a display
 * label, the source text of the constant, and its integer value, all matched by index.
 */
package ilog.views.maps.beans.editor;

import ilog.views.maps.beans.IlvJCompass;
import ilog.views.util.beans.editor.IlvTaggedIntValueEditor;

/**
 * This editor allows developers to select one of four different
 * styles of <code>IlvCompass</code> needles.
 */
public class CompassNeedleStyleEditor extends IlvTaggedIntValueEditor {
    /**
     * Entry i of this array, stringValues and intValues describe the same style, so all three must
     * keep the same order and length.
     */
    final static String[] tagLabels =
        new String[] {"Simple arrow",
                      "Compass needle",
                      "Cross",
                      "Compass rose"};

    final static String[] stringValues =
        new String[] {"ilog.views.maps.beans.IlvCompass.NEEDLE_STYLE_SIMPLE",
                      "ilog.views.maps.beans.IlvCompass.NEEDLE_STYLE_COMPASS",
                      "ilog.views.maps.beans.IlvCompass.NEEDLE_STYLE_CROSS",
                      "ilog.views.maps.beans.IlvCompass.NEEDLE_STYLE_COMPASS_ROSE"};

    // Values of the matching IlvCompass needle style constants.
    final static int[] intValues =
        new int[] {IlvJCompass.NEEDLE_STYLE_SIMPLE,
                   IlvJCompass.NEEDLE_STYLE_COMPASS,
                   IlvJCompass.NEEDLE_STYLE_CROSS,
                   IlvJCompass.NEEDLE_STYLE_COMPASS_ROSE};

    /**
     * Returns the shared static array itself rather than a copy, so every editor instance and
     * caller sees the same array.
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
