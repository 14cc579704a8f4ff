/*
 * Stand-in for the graphics framework's IlvStylable: an object customized by a list of style
 * sheets. It holds only the members the maps library implements.
 */
package ilog.views.util.styling;

import java.beans.PropertyChangeListener;

public interface IlvStylable {

    /**
     * Sets the style sheets, the later ones taking precedence over the earlier ones.
     * @throws IlvStylingException if a style sheet cannot be found or read.
     */
    void setStyleSheets(String[] styleSheets) throws IlvStylingException;

    String[] getStyleSheets();

    /** Sets the bits that choose the diagnostics printed while styling; 0 prints none. */
    void setStyleSheetDebugMask(int mask);

    int getStyleSheetDebugMask();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
