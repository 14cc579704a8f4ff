package ilog.views.maps.rendering;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * A rendering style that customizes the way image bitmaps are rendered.
 */
public class IlvMapImageRenderingStyle extends IlvMapRenderingStyle {
    private boolean highQualityRendering;

    /**
     * Creates an empty rendering style.
     */
    public IlvMapImageRenderingStyle() {}

    /**
     * Reads only the flag written by write; the superclass reads nothing here, so both sides must
     * stay in step.
     */
    public IlvMapImageRenderingStyle(IlvInputStream s)
	throws IlvReadFileException
    {
	highQualityRendering   = s.readBoolean("highQuality");
    }

    /**
     * Controls whether to render the image with high quality
     * interpolation.
     * @see #isHighQualityRendering
     */
    public void setHighQualityRendering(boolean b) {
	highQualityRendering = b;
    }

    /**
     * Indicates whether the image is rendered with high quality interpolation.
     * @see #setHighQualityRendering
     */
    public boolean isHighQualityRendering() {
	return highQualityRendering;
    }

    /**
     * The highQuality field is always written, so the stream constructor may read it without a
     * fallback.
     */
    public void write(IlvOutputStream s) throws IOException {
	s.write("highQuality", highQualityRendering);
    }

}
