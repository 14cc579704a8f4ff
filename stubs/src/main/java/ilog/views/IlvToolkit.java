/*
 * Stand-in for the graphics framework's IlvToolkit: framework-wide defaults. It holds only the
 * members the maps library calls.
 */
package ilog.views;

import java.awt.Font;

public class IlvToolkit {

    /** The font of texts that set none. */
    public static Font defaultFont = new Font("Dialog", Font.PLAIN, 12);

    private IlvToolkit() {
    }
}
