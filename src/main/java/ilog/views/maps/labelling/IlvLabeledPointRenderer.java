package ilog.views.maps.labelling;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvMarker;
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
import ilog.views.maps.rendering.IlvDefaultPointRenderer;
import ilog.views.maps.rendering.IlvMapTextRenderingStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * The IlvLabeledPointRenderer redefines the IlvDefaultPointRenderer so that the method
 * makeGraphic instanciates an anchored graphic object :
 * <ul>
 * <li>the base graphic object is the marker produced by IlvDefaultPointRenderer </li>
 * <li>its anchor label is placed at the marker's point and shows the feature's attribute values
 *  </ul>
 */
public class IlvLabeledPointRenderer extends IlvDefaultPointRenderer {

    /**
     * Attribute names whose values form the label; null means no label and getName is not called
     * by makeGraphic.
     */
    private String[] attributeNames;
    private String[] rejectedValues;
    /**
     * Null until set or first requested through getTextRenderingStyle.
     */
    private IlvMapTextRenderingStyle textRenderingStyle;
    /**
     * When true, a graphic is produced even for features that yield no label text; when false such
     * features produce null.
     */
    private boolean alwaysProduce = true;

    /**
     * Shared transformer reused for each scaled label, so one renderer must not build graphics
     * from several threads at once.
     */
    private transient IlvTransformer transformer = new IlvTransformer();
    private transient IlvCoordinate coordinate = null;

    /**
     * Creates a IlvLabeledPointRenderer object.
     * @param attributeNames Contains the list of attribute names to be used for computing a name for the point
     */
    public IlvLabeledPointRenderer(String[] attributeNames, String[] rejectedValues) {
        this.attributeNames = attributeNames;
        this.rejectedValues = rejectedValues;
    }

    /**
     * Creates a IlvLabeledPointRenderer object.
     */
    public IlvLabeledPointRenderer() {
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
    public IlvLabeledPointRenderer(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        try {
            // The text style field is optional in the stream; when it is absent the style stays
            // null and defaults later.
            IlvMapTextRenderingStyle style = (IlvMapTextRenderingStyle)
                    stream.readPersistentObject("textStyle");
            textRenderingStyle = style;
        }
        catch (IlvFieldNotFoundException e) {
        }
        // These fields are required in the stream and are read in the same order that write emits
        // them.
        attributeNames = stream.readStringArray("attributeNames");
        rejectedValues = stream.readStringArray("rejectedValues");
        alwaysProduce = stream.readBoolean("alwaysProduce");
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
        // Lazily creates a default style so callers never receive null; the created style is kept
        // and will then be written.
        if (textRenderingStyle == null)
            textRenderingStyle = new IlvMapTextRenderingStyle();
        return textRenderingStyle;
    }
   
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        // Skipped when null, matching the optional read in the stream constructor.
        if (textRenderingStyle != null)
            stream.write("textStyle", textRenderingStyle);
        stream.write("attributeNames", attributeNames);
        stream.write("rejectedValues", rejectedValues);
        stream.write("alwaysProduce", alwaysProduce);
    }

   
     /*
     * Returns a String which contains the concatenation of given attributes
     * for this feature.
     * @param feature The current feature.
     */
    public String getName(IlvMapFeature feature) {
        String name = null;
        IlvAttributeInfoProperty attributeInfo = feature.getAttributeInfo();
        IlvAttributeProperty attributeProp = feature.getAttributes();
        if ((attributeInfo != null) && (attributeProp != null)) {
            int count = attributeInfo.getAttributesCount();
            int i = 0;
            // Label lines follow the feature's attribute order, not the order of attributeNames; a
            // duplicated name adds its value twice.
            for (int index = 0; index < count; index++) {
                String key = attributeInfo.getAttributeName(index);
                if (attributeNames != null)
                    for (i = 0; i < attributeNames.length; i++) {
                        if (key.equals(attributeNames[i])) {
                            // A null attribute value is treated as empty and so dropped.
                            Object rawValue = attributeProp.getValue(index);
                            String value = (rawValue == null) ? "" : rawValue.toString();
                            // Empty values are dropped so no blank line appears in the label.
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
                                    // Values are joined one per line; "A" then "B" gives "A\nB".
                                    name = name + "\n" + value;
                                }
                            }
                        }
                    }
            }
        }
        // Null when nothing matched or every matched value was empty or rejected.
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
        // With no name and alwaysProduce false the base marker is not built and null is returned.
        if ((name != null) || alwaysProduce) {   
            IlvGraphic g = super.makeGraphic(feature, transformation);
            // get marker's reference point
            
            IlvPoint anchor = ((IlvMarker)g).getPoint();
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
                        // Scales by sf around the anchor point so the label grows or shrinks in
                        // place; with sf=0.5 and anchor.x=100, x maps to 0.5x+50, leaving 100
                        // fixed.
                        transformer.setValues(sf, 0, 0, sf, anchor.x * (1 - sf), anchor.y * (1 - sf));
                        label.applyTransform(transformer);
                    }
                }
            }
           
            // Label may be null, leaving just the marker; the connecting line keeps its default
            // visibility here.
            IlvAnchoredLabel ag = new IlvAnchoredLabel(g, label);
            return ag;
        } else
            return null;
    }
}
