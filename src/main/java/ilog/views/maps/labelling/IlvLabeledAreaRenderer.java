package ilog.views.maps.labelling;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.graphic.IlvAnchoredLabel;
import ilog.views.maps.graphic.IlvMapLabel;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.rendering.IlvDefaultAreaRenderer;
import ilog.views.maps.rendering.IlvMapTextRenderingStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * The IlvLabeledAreaRenderer redefines the IlvDefaultAreaRenderer so that the method
 * makeGraphic instanciates an anchored graphic object : base graphic object
 * will be the graphic produced by IlvDefaultAreaRenderer, its anchor will be a label
 * placed at the center of the area's bounding box.
 */
public class IlvLabeledAreaRenderer extends IlvDefaultAreaRenderer {

    /**
     * Attribute names whose values form the label; null means no label and getName is not called
     * by makeGraphic.
     */
    private String[] attributeNames;
    /**
     * Values that are left out of the label when an attribute has them, compared as exact,
     * case-sensitive strings.
     */
    private String[] rejectedValues;
    private IlvMapTextRenderingStyle textRenderingStyle;
    /**
     * When true, a graphic is produced even for features that yield no label text; when false such
     * features produce null.
     */
    private boolean alwaysProduce = true;

    /**
     * Reused for every scaled label, so makeGraphic is not safe to call from several threads at
     * once on one renderer.
     */
    private transient IlvTransformer transformer = new IlvTransformer();
    private transient IlvCoordinate coordinate = null;

    /**
     * Creates a IlvLabeledAreaRenderer object.
     * @param attributeNames Contains the list of attribute names to be used for computing a name for the area
     */
    public IlvLabeledAreaRenderer(String[] attributeNames, String[] rejectedValues) {
        this.attributeNames = attributeNames;
        this.rejectedValues = rejectedValues;
    }

    /**
     * Creates a IlvLabeledAreaRenderer object.
     */
    public IlvLabeledAreaRenderer() {
    }

    /**
     * Sets the names of the attribute which content will form the label.
     */
    public void setAttributeNames(String[] names) {
        attributeNames = names;
    }

    /**
     * Returns the names of the attribute which content will form the label.
     */
    public String[] getAttributeNames() {
        return attributeNames;
    }

    /**
     * Sets reject values. If attribute name's value is among that list, it is not taking into account for label.
     */
    public void setRejectedValues(String[] values) {
        rejectedValues = values;
    }

    /**
     * Returns reject values. If attribute name's value is among that list, it is not taking into account for label.
     */
    public String[] getRejectedValues() {
        return rejectedValues;
    }

    /**
     * Constructs the object from the input stream.
     */
    public IlvLabeledAreaRenderer(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        try {
            // The text style field is optional in the stream; when it is absent the style stays
            // null and is created lazily on first use.
            IlvMapTextRenderingStyle style = (IlvMapTextRenderingStyle)
                    stream.readPersistentObject("textStyle");
            textRenderingStyle = style;
        }
        catch (IlvFieldNotFoundException e) {
        }
        // These fields are read unconditionally, so a stream missing any of them fails to load;
        // the order matches write.
        attributeNames = stream.readStringArray("attributeNames");
        rejectedValues = stream.readStringArray("rejectedValues");
        alwaysProduce = stream.readBoolean("alwaysProduce");
    }

    /**
     * Sets the text rendering style label drawing.
     * @see #getTextRenderingStyle
     */
    public void setTextRenderingStyle(IlvMapTextRenderingStyle textRenderingStyle) {
        this.textRenderingStyle = textRenderingStyle;
    }

    /**
     * Returns the text rendering style used when drawing the labels.
     * @see #setTextRenderingStyle
     */
    public IlvMapTextRenderingStyle getTextRenderingStyle() {
        // Lazily creates a default style so callers never receive null; the created style is then
        // kept and written out later.
        if (textRenderingStyle == null)
            textRenderingStyle = new IlvMapTextRenderingStyle();
        return textRenderingStyle;
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        // A null style is not written, which matches the optional read in the stream constructor.
        if (textRenderingStyle != null)
            stream.write("textStyle", textRenderingStyle);
        stream.write("attributeNames", attributeNames);
        stream.write("rejectedValues", rejectedValues);
        stream.write("alwaysProduce", alwaysProduce);
    }

    /**
     * Sets whether an empty graphic is produced for this renderer if
     * a <code>null</code> string is returned by <code>getName</code>.
     */
    public void setAlwaysProducingGraphic(boolean alwaysProduce) {
        this.alwaysProduce = alwaysProduce;
    }

    /**
     * Returns whether an empty graphic is produced for this renderer if
     * a <code>null</code> string is returned by <code>getName</code>.
     */
    public boolean isAlwaysProducingGraphic() {
        return alwaysProduce;
    }
            
     /*
     * Returns a String which contains the concatenation of given attributes
     * for this feature.
     * @param feature The current feature.
     */
    public String getName(IlvMapFeature feature) {
        // Outer loop follows the feature's attribute order, so label lines appear in that order,
        // not the order of attributeNames; a name listed twice adds its value twice.
        String name = null;
        IlvAttributeInfoProperty attributeInfo = feature.getAttributeInfo();
        IlvAttributeProperty attributeProp = feature.getAttributes();
        if ((attributeInfo != null) && (attributeProp != null)) {
            int count = attributeInfo.getAttributesCount();
            int i = 0;
            for (int index = 0; index < count; index++) {
                String key = attributeInfo.getAttributeName(index);
                if (attributeNames != null)
                    for (i = 0; i < attributeNames.length; i++) {
                        if (key.equals(attributeNames[i])) {
                            // A null attribute value is treated as an empty value.
                            Object rawValue = attributeProp.getValue(index);
                            String value = (rawValue == null) ? "" : rawValue.toString();
                            // Empty values are dropped so they do not produce blank lines in the
                            // label.
                            if (value.equals("")) {
                                value = null;
                            } else if (rejectedValues != null) {
                                for(int j=0 ; j< rejectedValues.length ; j++){
                                    if( value.equals(rejectedValues[j]) ){
                                        value = null ;
                                        break;
                                    }
                                }
                            }

                            if (value != null) {
                                if (name == null) {
                                    name = value;
                                } else {
                                    // Each kept value becomes its own line; for values "Paris" and
                                    // "75" the name is "Paris\n75".
                                    name = name + "\n" + value;
                                }
                            }
                        }
                    }
            }
        }
        // Null when no attributes are present, none match, or every match is empty or rejected.
        return name;
    }
    /**
     * Creates a base graphic from the specified feature.
     * @param feature The feature whose geometry is to be drawn.
     * @param transformation The coordinate transformation to apply to the geometry.
     * @return The label graphic.
     * @exception IlvProjectionException Thrown when a problem occurs while trying
     * to project the geometry.
     * @exception IlvCoordinateTransformationException Thrown when a problem occurs
     * while trying to transform the geometry to the viewer's coordinate system.
     * @exception IlvMapRenderException Thrown when a problem occurs while trying
     * to generate the graphic to draw.
     * @see	#getName
     */
    public IlvGraphic makeGraphic(IlvMapFeature feature,
                                  IlvCoordinateTransformation transformation)
        throws IlvMapRenderException,
               IlvProjectionException,
               IlvCoordinateTransformationException {
        String name = null;
        if (attributeNames != null)
            name = getName(feature);
        // With no name and alwaysProduce false, null is returned and no base graphic is built at
        // all.
        if ((name != null) || alwaysProduce) {   
            IlvGraphic g = super.makeGraphic(feature, transformation);
            // Calculate bounding box of the base graphic
            IlvRect rect = g.boundingBox();
            // Anchor is the centre of the base graphic's bounding box; for x=10, y=20, width=40,
            // height=60 it is (30, 50).
            IlvPoint anchor = new IlvPoint(rect.x + rect.width / 2, rect.y + rect.height / 2);
            IlvMapLabel label = null;
            if (name != null) {
                // Add a label that overlaps the base graphic
                IlvMapTextRenderingStyle style = getTextRenderingStyle();
                label = new IlvMapLabel(anchor, name);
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
                
                // Apply scale factor
                if (transformation != null) {
                    double sf = style.getScaleFactor(transformation.getTargetCS());
                    if (sf != 1) {
                        // Scales by sf around the anchor, which stays fixed: the translation
                        // anchor*(1-sf) cancels the move, so with sf=2 and anchor.x=30 the shift
                        // is -30 and 30 maps to 30.
                        transformer.setValues(sf, 0, 0, sf, anchor.x * (1 - sf), anchor.y * (1 - sf));
                        label.applyTransform(transformer);
                    }
                }
            }
            // Do not show a line between the base graphic and its label
            IlvAnchoredLabel ag = new IlvAnchoredLabel(g, label);
            ag.setLineVisible(false);
            return ag;
        } else
            return null;
    }
}
