package ilog.views.maps.beans.editor;

import ilog.views.maps.projection.IlvProjectionUtil;

/**
 * A property editor to edit longitudes.
 * <p>
 * It is a <code>IlvCoordinateEditor</code> which <code>getAsText()</code> method has been
 * overriden to display longitude values in the DMS format.
 */
public class IlvLongitudeEditor
    extends IlvCoordinateEditor
{
    public String getAsText() {
        // false selects the longitude form of the DMS text. Every 'D' is then replaced by the
        // degree sign U+00B0.
        String str = IlvProjectionUtil.RadianToDMS(current, false);
        return str.replace('D', '\u00b0');
    }
}
