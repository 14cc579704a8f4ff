package ilog.views.maps.beans.editor;

import ilog.views.maps.projection.IlvProjectionUtil;

/**
 * A property editor to edit latitudes.
 * <p>
 * It is a <code>IlvCoordinateEditor</code> which <code>getAsText()</code> method has been
 * overriden to display latitude values in the DMS format.
 */
public class IlvLatitudeEditor
    extends IlvCoordinateEditor
{

    public String getAsText() {
        // true selects the latitude form, and current is in radians. Every 'D' in the text becomes
        // the degree sign U+00B0.
        String str = IlvProjectionUtil.RadianToDMS(current, true);
        return str.replace('D', '\u00b0');
    }

}
