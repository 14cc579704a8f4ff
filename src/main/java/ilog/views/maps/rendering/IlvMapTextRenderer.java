package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.graphic.IlvMapFixedGraphic;
import ilog.views.maps.graphic.IlvMapGraphicText;
import ilog.views.maps.graphic.IlvMapLabel;

/**
 * The default implementation of IlvTextRenderer.
 *
 */

public class IlvMapTextRenderer extends IlvDefaultTextRenderer {
	/**
	 * Creates a new IlvTextRenderer
	 */
	public IlvMapTextRenderer() {
		super();
		// Labels built by createText are always IlvMapGraphicText instances, whatever the label
		// class; this setting only tells the base renderer which class is in use.
		this.setLabelClass(IlvMapGraphicText.class);
	}

	/**
	 * Creates a new IlvTextRenderer from an input stream
	 * 
	 * @param is The file descriptor
	 */
	public IlvMapTextRenderer(IlvInputStream is)
	throws IlvReadFileException {
		// The zoomable flag is not read from the stream, so a renderer restored this way always
		// starts non-zoomable.
		super(is);
	}

	/**
	 * Builds a graphic object from the provided text and anchor.
	 * 
	 * @param textClass
	 *            the class of the output graphic object
	 * @param anchor
	 *            the object defining the text anchor and the first parameter to
	 *            use
	 * @param text
	 *            the text to draw
	 * @param style
	 *            the style to apply
	 * @return the new graphic
	 * @throws IlvMapRenderException
	 *             if an error occurs
	 */
	public IlvGraphic createText(Class textClass, Object anchor, String text, IlvMapTextRenderingStyle style) throws IlvMapRenderException {
	    IlvMapGraphicText label;
	    // Only a point or a rectangle can anchor a label; any other anchor, including null, is
	    // rejected below.
	    if (anchor instanceof IlvPoint) {
	      label = new IlvMapGraphicText((IlvPoint)anchor, text);	     
	    } else if (anchor instanceof IlvRect) {
	      label = new IlvMapGraphicText((IlvRect)anchor, text);
	    } else {
	      throw new IlvMapRenderException("Unexpected anchor type " + anchor);
	    }
	    ((IlvMapLabel) label).setUsingFractionalMetrics(true);
        // Every style value is copied onto the label, so later changes to the style do not reach
        // labels that already exist.
        label.setFillPaint(style.getFillPaint());
        label.setStrokePaint(style.getStrokePaint());
        label.setBackgroundPaint(style.getBackgroundPaint());
        label.setFramePaint(style.getFramePaint());
        label.setAlignment(style.getAlignment());
        label.setInterline(style.getInterline());
        label.setFont(style.getFont());
        label.setAttachment(style.getAttachment());
        label.setAntialiasing(style.isAntialiasing());
        label.setMaximumHeight(style.getMaximumHeight());
        label.setMinimumHeight(style.getMinimumHeight());
        label.setInnerMargin(style.getInnerMargin());
	    // A non-zoomable label is wrapped so that it keeps its size on screen; the wrapper takes
	    // the label's style so both draw alike.
	    if (!zoomable) {
	      IlvMapFixedGraphic g = new IlvMapFixedGraphic(label,
		            														   16,
	                                       null);
	      g.setStyle(label.getStyle());
        return g;
      } else {
        return label;
      }

    }
	
	/**
	 * Defaults to false, so unless setZoomable(true) is called every created label comes back
	 * wrapped in an IlvMapFixedGraphic.
	 */
	boolean zoomable = false;
  /**
   * Returns whether the text created by this text renderer are zoomable or
   * not.  
   * @return <code>true</code> if the labels are zoomable, <code>false</code>
   * otherwise.
   * @see #setZoomable(boolean)
   */
  public boolean isZoomable() {
    return zoomable;
  }
  /**
   * Defines whether the labels are zoomable of not.  
   * @param zoomable if <code>true</code>, then the
   * graphic is zoomable; otherwise it is not. Default is <code>false</code>.
   * @see #isZoomable()
   */
  public void setZoomable(boolean zoomable) {
    this.zoomable = zoomable;
  }
}
