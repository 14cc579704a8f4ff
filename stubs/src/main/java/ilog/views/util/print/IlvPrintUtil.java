/*
 * Stand-in for the graphics framework's IlvPrintUtil: the rendering hint under which a printing
 * Graphics2D holds the transform from screen to paper. It holds only the members the maps
 * library calls.
 */
package ilog.views.util.print;

import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

public class IlvPrintUtil {

    private IlvPrintUtil() {
    }

    /**
     * Rendering hint key whose value is the AffineTransform that the printing code applied on top
     * of the view transform (the page scale). Graphics that are not printing leave it unset.
     */
    public static final RenderingHints.Key KEY_PRINTING_TRANSFORM = new RenderingHints.Key(1) {
        public boolean isCompatibleValue(Object value) {
            return value == null || value instanceof AffineTransform;
        }

        public String toString() {
            return "printing transform";
        }
    };
}
