/*
 * Supplies a tagged-int editor for scale bar styles from three parallel arrays, so entry i of
 * tagNames, stringValues and intValues gives one style as a display label, Java source text and
 * int constant. The create methods hand these arrays to the IlvTaggedIntValueEditor base. Adding
 * or reordering a style means editing all three arrays at the same index.
 */
package ilog.views.maps.beans.editor;

import ilog.views.maps.beans.IlvJScaleBar;
import ilog.views.util.beans.editor.IlvTaggedIntValueEditor;

public class ScaleStyleEditor	extends IlvTaggedIntValueEditor
{

    /**
     * Display labels for each style, in the order shared with the other two arrays, whose lengths
     * must match this one.
     */
    static final String[] tagNames = {"Simple Center",
				      "Simple botton",
				      "Dash Even",
				      "Dash Odd",
				      "Double Dash Even",
				      "Double Dash Odd",
				      "Three Labels",
				      "Unique Label",
				      "Scale Empty",
				      "Double Scale Empty"
    };

    static final String[] stringValues = { "ilog.views.maps.beans.IlvScaleBar.SIMPLE_SCALE_CENTER",
					   "ilog.views.maps.beans.IlvScaleBar.SIMPLE_SCALE_BOTTOM",
					   "ilog.views.maps.beans.IlvScaleBar.DASH_SCALE_EVEN",
					   "ilog.views.maps.beans.IlvScaleBar.DASH_SCALE_ODD",
					   "ilog.views.maps.beans.IlvScaleBar.DOUBLE_DASH_SCALE_EVEN",
					   "ilog.views.maps.beans.IlvScaleBar.DOUBLE_DASH_SCALE_ODD",
					   "ilog.views.maps.beans.IlvScaleBar.THREE_LABELS",
					   "ilog.views.maps.beans.IlvScaleBar.UNIQUE_LABEL",
					   "ilog.views.maps.beans.IlvScaleBar.SCALE_EMPTY",
					   "ilog.views.maps.beans.IlvScaleBar.DOUBLE_SCALE_EMPTY"
    };

    // values of the IlvScaleBar constants named in stringValues, in the same order
    static final int[] intValues =    { IlvJScaleBar.SIMPLE_SCALE_CENTER,
					IlvJScaleBar.SIMPLE_SCALE_BOTTOM,
					IlvJScaleBar.DASH_SCALE_EVEN,
					IlvJScaleBar.DASH_SCALE_ODD,
					IlvJScaleBar.DOUBLE_DASH_SCALE_EVEN,
					IlvJScaleBar.DOUBLE_DASH_SCALE_ODD,
					IlvJScaleBar.THREE_LABELS,
					IlvJScaleBar.UNIQUE_LABEL,
					IlvJScaleBar.SCALE_EMPTY,
					IlvJScaleBar.DOUBLE_SCALE_EMPTY
    };

    /**
     * Returns the shared static array itself rather than a copy, so any change a caller makes to
     * it is seen by every instance.
     */
    protected String[] createTags()
    {
	return tagNames;
    }

    protected  String[] createStringValues()
    {
	return stringValues;
    }

    protected int[] createIntValues()
    {
	return intValues;
    }

}
