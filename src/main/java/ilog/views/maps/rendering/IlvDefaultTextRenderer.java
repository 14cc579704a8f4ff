package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.IlvUtil;
import ilog.views.graphic.IlvLabel;
import ilog.views.graphic.IlvZoomableLabel;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.graphic.IlvMapLabel;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;

/**
 * A renderer to draw {@link IlvMapText}.
 * <p>
 * This renderer builds a piece of static text from a {@link IlvMapText IlvMapText}
 * located in the {@link ilog.views.maps.IlvMapFeature#getGeometry() geometry} of an
 * {@link ilog.views.maps.IlvMapFeature IlvMapFeature}.
 * <p>
 * To render text items with this renderer, instantiate it and register it as one of the renderer of
 * a {@link ilog.views.maps.IlvMapLayer IlvMapLayer}. All the
 * {@link ilog.views.maps.IlvMapFeature IlvMapFeature}s which hold a
 * {@link ilog.views.maps.geometry.IlvMapText IlvMapText} will be rendered accordingly.
 * 
 */
public class IlvDefaultTextRenderer implements IlvFeatureRenderer {
    
    /**
     * Null means the default style, created on demand by getTextRenderingStyle().
     */
    private IlvMapTextRenderingStyle textRenderingStyle;

    /**
     * The IlvLabel class is loaded once into a shared static cache and reused by every instance.
     */
    private Class labelClass = labelClassCache == null ? (labelClassCache = loadClass("ilog.views.graphic.IlvLabel")) 
            : labelClassCache;

    /**
     * Creates a new text renderer.
     * 
     */
    public IlvDefaultTextRenderer() {
    }

    /**
     * Creates a text renderer with values from
     * an IlvInputStream.
     * @param is The specified stream.
     * @exception ilog.views.io.IlvReadFileException
     */
    public IlvDefaultTextRenderer(IlvInputStream is)
        throws IlvReadFileException {

        // The legacy textColor, antialiasing and font fields are applied to the style first; a
        // textRenderingStyle field read afterwards replaces the whole style, discarding them.
        try {
            Color textColor = is.readColor("textColor");
            getTextRenderingStyle().setFillPaint(textColor);
        }
        catch (IlvFieldNotFoundException e) {
        }
        try {
            boolean antialiasing = is.readBoolean("antialiasing");
            getTextRenderingStyle().setAntialiasing(antialiasing);
        }
        catch (IlvFieldNotFoundException e) {
        }
        try {
            Font font = is.readFont("font");
            getTextRenderingStyle().setFont(font);
        }
        catch (IlvFieldNotFoundException e) {
        }

        try {
            textRenderingStyle =
                (IlvMapTextRenderingStyle) is.readPersistentObject("textRenderingStyle");
        }
        catch (IlvFieldNotFoundException e) {
        }

        try {
            String textClass = is.readString("textClass");
            try {
                // An unknown class name falls back to IlvLabel rather than failing the read.
                labelClass = Class.forName(textClass);
            }
            catch (ClassNotFoundException e) {
            	labelClass = labelClassCache == null ? (labelClassCache = loadClass("ilog.views.graphic.IlvLabel")) : labelClassCache;
            }
        }
        catch (IlvFieldNotFoundException e) {
        	labelClass = labelClassCache == null ? (labelClassCache = loadClass("ilog.views.graphic.IlvLabel")) : labelClassCache;
        }

    }

    /**
     * Converts an {@link ilog.views.maps.IlvMapFeature IlvMapFeature} storing an
     * {@link ilog.views.maps.geometry.IlvMapText IlvMapText} into a
     * graphic object that displays the text.
     * <p>
     * The relevant properties of the IlvMapText are first extracted: its text
     * (<code>IlvMapText.getText()</code>) and its location (<code>IlvMapText.getPoint()</code>
     * or, if there is no point, <code>IlvMapText.getRectangle()</code>).
     * <p>
     * The graphic object is then created using the extracted properties, according to the
     * label class. Label classes other than <code>IlvLabel</code>, <code>IlvZoomableLabel</code>
     * and <code>IlvMapLabel</code> are created by
     * {@link #createText(Class, Object, String, IlvMapTextRenderingStyle) createText}.
     * 
     * @param ft
     *        the feature holding the text
     * @param transformation
     *        The transformation to use.
     * @exception IlvMapRenderException
     *            if the geometry is not a {@link ilog.views.maps.geometry.IlvMapText IlvMapText
     *            }
     * @exception IlvCoordinateTransformationException
     *            if the geometry coordinates could not be transformed according to the specified
     *            coordinate transformation.
     * @return a text graphic object
     * @see ilog.views.maps.rendering.IlvDefaultTextRenderer#createText(Class, Object, String,
     *      IlvMapTextRenderingStyle)
     * @see ilog.views.maps.IlvFeatureRenderer#makeGraphic(ilog.views.maps.IlvMapFeature,
     *      ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation)
     */
    @Override
	public IlvGraphic makeGraphic(IlvMapFeature ft, IlvCoordinateTransformation transformation)
        throws IlvMapRenderException, IlvCoordinateTransformationException {

        final IlvMapText text;
        try {
            text = (IlvMapText) ft.getGeometry();
        }
        catch (Exception e) {
            throw new IlvMapRenderException("not a text geometry");
        }
        // A feature with no geometry yields no graphic.
        if (text == null) {
            return null;
        }
        final IlvCoordinate p = text.getPoint();
        final IlvRect r = text.getRectangle();

        // A point anchor takes precedence over the rectangle; with neither, rendering fails.
        if (p != null)
            try {
                // convert coordinates
                IlvProjectionUtil.ToViews(transformation, p, viewPoint);
            }
            catch (IlvCoordinateTransformationException e) {
                throw new IlvMapRenderException("transform exception " +
                                                e.getMessage());
            }
        else if (r != null) {
            // Provide the top-left corner
            IlvCoordinate mo = new IlvCoordinate(r.x, r.y);
            try {
                IlvProjectionUtil.ToViews(transformation, mo, viewPoint);
            }
            catch (IlvCoordinateTransformationException e) {
                throw new IlvMapRenderException("transform exception " +
                                                e.getMessage());
            }
        }
        else {
            throw new IlvMapRenderException("The text geometry contains no anchor");
        }

        final IlvMapTextRenderingStyle style = getTextRenderingStyle();

        // create the label
        final String rawText = text.getText();
        IlvGraphic label;

        // If the class is the label class, create it directly; such a label is returned without rotation
        if (labelClass == (labelClassCache == null ? (labelClassCache = loadClass("ilog.views.graphic.IlvLabel")) : labelClassCache)) {
            // This path returns at once, so the style's angle is never applied to a plain
            // IlvLabel.
            IlvLabel label2 = new IlvLabel(viewPoint, text.getText());
            try {
                // A fill paint that is not a Color, such as a gradient, falls back to black.
                label2.setForeground((Color) style.getFillPaint());
            }
            catch (ClassCastException e) {
                label2.setForeground(Color.black);
            }
            label2.setFont(style.getFont());
            label2.setAntialiasing(style.isAntialiasing());
            return label2;
        }
        else if (labelClass == (zoomableLabelClassCache == null ? (zoomableLabelClassCache = loadClass("ilog.views.graphic.IlvZoomableLabel")) : zoomableLabelClassCache)) {
            IlvZoomableLabel label2 = new IlvZoomableLabel(viewPoint, rawText, true);
            label2.setFillPaint(style.getFillPaint());
            label2.setFont(style.getFont());
            label2.setAntialiasing(style.isAntialiasing());
            label = label2;
        }
        else if (labelClass == (mapLabelClassCache == null?(mapLabelClassCache = loadClass("ilog.views.maps.graphic.IlvMapLabel")): mapLabelClassCache)) {
            IlvMapLabel label2;
            if (p != null) {
                label2 = new IlvMapLabel(viewPoint, rawText);
            }
            else {
                // The rectangle size is converted through meters between the source and target
                // linear units; for example a 1000 by 500 metre box in a metre system stays 1000
                // by 500 when the target is also in metres.
                final double w = r.width;
                final double h = r.height;
                final IlvCoordinateSystem sourceCS = transformation.getSourceCS();
                final IlvCoordinateSystem targetCS = transformation.getTargetCS();
                final IlvLinearUnit sourceUnit = IlvProjectionUtil.GetLinearUnit(sourceCS);
                final double meterWidth = sourceUnit.toMeters(w);
                final double meterHeight = sourceUnit.toMeters(h);

                final IlvLinearUnit targetUnit = IlvProjectionUtil.GetLinearUnit(targetCS);
                final double gdXWidth = targetUnit.fromMeters(meterWidth);
                final double gdYHeight = targetUnit.fromMeters(meterHeight);
                // The label rectangle is centred on the projected anchor: x minus half the width,
                // y minus half the height.
                IlvRect rect = new IlvRect(viewPoint.x - (float)gdXWidth / 2, viewPoint.y - (float)gdYHeight / 2, (float)gdXWidth, (float)gdYHeight);
                label2 = new IlvMapLabel(rect, rawText);
            }
            label2.setFillPaint(style.getFillPaint());
            label2.setStrokePaint(style.getStrokePaint());
            label2.setBackgroundPaint(style.getBackgroundPaint());
            label2.setFramePaint(style.getFramePaint());
            label2.setAlignment(style.getAlignment());
            label2.setInterline(style.getInterline());
            label2.setFont(style.getFont());
            label2.setAttachment(style.getAttachment());
            label2.setAntialiasing(style.isAntialiasing());
            label2.setMaximumHeight(style.getMaximumHeight());
            label2.setMinimumHeight(style.getMinimumHeight());
            label2.setInnerMargin(style.getInnerMargin());
            label = label2;
        }
        else {
            Object loc = null;

            if (r != null) {
                final double w = r.width;
                final double h = r.height;
                final IlvCoordinateSystem sourceCS = transformation.getSourceCS();
                final IlvCoordinateSystem targetCS = transformation.getTargetCS();
                final IlvLinearUnit sourceUnit = IlvProjectionUtil.GetLinearUnit(sourceCS);
                final double meterWidth = sourceUnit.toMeters(w);
                final double meterHeight = sourceUnit.toMeters(h);

                final IlvLinearUnit targetUnit = IlvProjectionUtil.GetLinearUnit(targetCS);
                final double gdXWidth = targetUnit.fromMeters(meterWidth);
                final double gdYHeight = targetUnit.fromMeters(meterHeight);
                // Unlike the IlvMapLabel case, this rectangle starts at the anchor rather than
                // being centred on it.
                loc = new IlvRect(viewPoint.x, viewPoint
                                  .y, (float)gdXWidth, (float)gdYHeight);
            }

            else if (p != null) {
                // The shared viewPoint itself is passed, so createText must copy it if it keeps
                // the location.
                loc = viewPoint;
            }

            label = createText(labelClass, loc, rawText, style);
        }

        // take the style into account
        style.getScaleFactor(transformation.getTargetCS());
        final double angle = style.getAngle();
        IlvCoordinate c = new IlvCoordinate();
        if (p != null) {
            // The rotation centre is recomputed from the point with y negated, while a rectangle
            // anchor reuses the already projected viewPoint.
            toViewCoordinate(transformation, p, c);
        }
        else {
            c.x = viewPoint.x;
            c.y = viewPoint.y;
        }
        if (angle != 0.0) {
            double angleRad = IlvUtil.degreesToRadians(angle);
            double cosAngle = Math.cos(angleRad);
            double sinAngle = Math.sin(angleRad);
            IlvTransformer t = new IlvTransformer();
            // Rotation about c: the translation terms keep c fixed, so the label turns in place by
            // the style angle.
            t.setValues(cosAngle,
                        -sinAngle,
                        sinAngle,
                        cosAngle,
                        c.x * (1 - cosAngle) + sinAngle * c.y,
                        - (c.x * sinAngle) + c.y * (1 - cosAngle));
            label.applyTransform(t);
        }

        return label;
    }

    /**
     * Makes a graphic object representing a piece of static text.
     * <p>
     * This method is called for label classes other than <code>IlvLabel</code>,
     * <code>IlvZoomableLabel</code> and <code>IlvMapLabel</code>. By default it throws an
     * {@link IlvMapRenderException}. To use other types of graphic objects in the final map,
     * override this method.
     * <p>
     * The first argument contains the label class to create. The second argument
     * contains the geometry to use for the text; it's an {@link ilog.views.IlvPoint IlvPoint}
     * if the text geometry was a point, or an {@link ilog.views.IlvRect IlvRect} is the text
     * geometry was a rectangle. The third argument contains the text. The last argument contains
     * the rendering style applied on the text.
     * 
     * @param labelClass
     *        the label class to create
     * @param geometry
     *        the geometry to use for the text
     * @param text
     *        the text to render
     * @param style
     *        the rendering style applied in the text
     * @throws IlvMapRenderException
     *         if a problem happened during the instantiation of the final label
     * @return a text graphic object
     * @see ilog.views.maps.IlvFeatureRenderer
     */
    protected IlvGraphic createText(Class labelClass, Object geometry, String text, IlvMapTextRenderingStyle style)
        throws IlvMapRenderException {
        // The message names the renderer's own label class, not the argument.
        throw new IlvMapRenderException("Unexpected label class " + this.labelClass.getName());
    }

    /**
     * Sets the rendering style applied in the text. If you plan to modify only
     * few properties of the text rendering style, you should consider calling
     * methods of {@link IlvMapTextRenderingStyle IlvMapTextRenderingStyle}.
     * 
     * @param style
     *        the new rendering style to use
     * @see #getTextRenderingStyle
     */
    public void setTextRenderingStyle(IlvMapTextRenderingStyle style) {
        textRenderingStyle = style;
    }

    /**
     * Gets the style applied to the text. Modifying any part of the returned
     * object changes the style of the text.
     * 
     * @return the style applied to the text
     */
    public IlvMapTextRenderingStyle getTextRenderingStyle() {
        if (textRenderingStyle == null) {
            textRenderingStyle = new IlvMapTextRenderingStyle();
        }
        return textRenderingStyle;
    }

    /**
     * Gets the class used to create the label.
     * 
     * @return the class used to create the label
     */
    public Class getLabelClass() {
        return labelClass;
    }

    /**
     * Sets the class used to create the label. In order to reduce the memory needed to represent
     * the text, the implementation of the {@link IlvMapText IlvMapText} interface does not hold any
     * information regarding the actual graphic object that must be used to represent the text. This
     * renderer can create {@link ilog.views.graphic.IlvLabel IlvLabel}s,
     * {@link ilog.views.graphic.IlvZoomableLabel IlvZoomableLabel}s or
     * {@link ilog.views.maps.graphic.IlvMapLabel IlvMapLabel}s. <br>
     * However in an application, you may want to use a different subclass. You can use this method
     * to obtain a new label object from a constructor in a subclass, while setting all its styling
     * properties to the values set in this renderer.
     * <p>
     * By default the label created are instances of {@link ilog.views.graphic.IlvLabel IlvLabel}. To
     * create other kind of labels, either:
     * <ul>
     * <li>Override {@link #createText(Class, Object, String, IlvMapTextRenderingStyle)
     * createText}.</li>
     * <li>Override {@link #makeGraphic(IlvMapFeature, IlvCoordinateTransformation)
     * makeGraphic(IlvMapFeature, IlvCoordinateTransformation)}.</li>
     * </ul>
     * 
     * @param label
     *        the class of the label
     */
    public void setLabelClass(Class label) {
        labelClass = label;
    }

    /**
     * Writes the renderer to an output stream.
     * 
     * @param os
     *        The stream where the renderer is written.
     * @exception java.io.IOException
     * 
     */
    @Override
	public void write(IlvOutputStream os) throws IOException {
        if (textRenderingStyle != null) {
            os.write("textRenderingStyle", textRenderingStyle);
        }
        // labelClass must be non-null here; setLabelClass(null) would make write throw
        // NullPointerException.
        os.write("textClass", labelClass.getName());

    }
  
    @Override
	public boolean isPersistent() {
        return true;
    }

    /**
     * The y axis is negated because view y grows downward while geographic y grows upward; a null
     * transformer only flips y.
     */
    final static void toViewCoordinate(IlvCoordinateTransformation transformer,
            IlvCoordinate o, IlvCoordinate view) throws IlvCoordinateTransformationException {
        if (transformer!=null){
            IlvCoordinate pt = new IlvCoordinate();
            transformer.transform(o, pt);
            view.x = pt.x;
            view.y = -pt.y;        
        }
        else {
            view.x = o.x;
            view.y = -o.y;
        }
    }

    /**
     * Shared scratch point, so makeGraphic is not reentrant across threads for one instance.
     */
    private transient IlvPoint viewPoint = new IlvPoint();
    private transient IlvTransformer transformer = new IlvTransformer();

    /**
     * Applies transform to x, y
     */
    void transformCoordinate(IlvTransformer trf, IlvCoordinate p) {
        // Shortcuts for identity, translation and pure scale give the same result as the general
        // affine formula below.
        if (trf.isIdentity())
            return;

        if (trf.isTranslation()) {
            p.x += trf.getx0();
            p.y += trf.gety0();
        }
        else if (trf.isScale()) {
            p.x = p.x * trf.getx11() + trf.getx0();
            p.y = p.y * trf.getx22() + trf.gety0();
        }
        else {
            double x = p.x;
            double y = p.y;

            p.x = x * trf.getx11() + y * trf.getx12() + trf.getx0();
            p.y = x * trf.getx21() + y * trf.getx22() + trf.gety0();
        }
    }
    
    static Class labelClassCache;
    static Class zoomableLabelClassCache;
    static Class mapLabelClassCache;
    /**
     * A missing built-in class is reported as NoClassDefFoundError with the original exception as
     * cause.
     */
    static Class loadClass(String name){
    	try{
    		return Class.forName(name);	
    	}catch (ClassNotFoundException e){
    		NoClassDefFoundError e2 = new NoClassDefFoundError();
    		e2.initCause(e);
    		throw e2;
    	}
    }
}
