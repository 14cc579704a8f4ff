package ilog.views.maps.labelling;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvSingleValueNamedProperty;

/**
 * This class represents the global parameters used by
 * {@link ilog.views.maps.labelling.IlvMapLabeler}.
 */
public class IlvMapLayoutParameters
{
    // Sets the base distance between the labels and the reference point 
    // or line.
    // The default value is 1.0f.
    private float labelOffset = 1.0f;

    // Sets the base distance between the obstacles (point or line) 
    // and the reference point or line.
    // The default value is 1.0f.
    private float obstacleOffset = 1.0f;

    // Sets the default half width of a path if the reference of an anchored
    // label is a point.
    // The default value is 1.0f.
    private float halfPathWidth = 1.0f;

    // Sets the default half height of a path if the reference of an anchored
    // label is a point.
    // The default value is 1.0f.
    private float halfPathHeight = 1.0f;

    // Sets the maximum distance that can separate the anchor of a label and
    // the reference of the associated graphic. 
    private float maxDistFromPath = 30.0f;

    // Sets the preferred distance between the anchor of the label and 
    // its reference graphic.
    // The default value is 1.0f.
    private float preferredDistFromPath = 1.0f;

    // Defines the minimum distance between a label and other obstacles
    // (labels and point obstacles).
    // The default value is 1.0f.
    private float distFromOtherObstacles = 1.0f;

    // Defines the default preferred direction of the points labels.
    // The default value is 4 (IlvDirection.Top).
    private int preferredDirection = 4;

    // Defines if the obstacles will be considered as rectangular or elliptic.
    // The default value is 1 (IlvAnnealingPointLabelDescriptor.RECTANGULAR).
    private int obstacleShape
        = 1;

    // Sets if the graphic reference will be used or if the reference point
    // will be used instead.
    // The default value is true
    private boolean usingGraphicReference = true;

    /**
     * Prefix shared by all named properties written by PutParameters and read by GetParameters;
     * changing it stops existing managers from being read back.
     */
    private static final String propertyPrefix = "__IlvMapLabelLayout";

    /**
     * Retuns the labelOffset.
     *
     * @return The labelOffset.
     */
    public float getLabelOffset() {
        return labelOffset;
    }

    /**
     * Sets the labelOffset.
     * @param labelOffset the new labelOffset.
     */
    public void setLabelOffset(float labelOffset) {
        this.labelOffset = labelOffset;
    }

    /**
     * Retuns the obstacleOffset.
     *
     * @return The obstacleOffset.
     */
    public float getObstacleOffset() {
        return obstacleOffset;
    }

    /**
     * Sets the obstacleOffset.
     * @param obstacleOffset the new obstacleOffset.
     */
    public void setObstacleOffset(float obstacleOffset) {
        this.obstacleOffset = obstacleOffset;
    }

    /**
     * Retuns the halfPathWidth.
     *
     * @return The halfPathWidth.
     */
    public float getHalfPathWidth() {
        return halfPathWidth;
    }

    /**
     * Sets the halfPathWidth.
     * @param halfPathWidth the new halfPathWidth.
     */
    public void setHalfPathWidth(float halfPathWidth) {
        this.halfPathWidth = halfPathWidth;
    }

    /**
     * Retuns the halfPathHeight.
     *
     * @return The halfPathHeight.
     */
    public float getHalfPathHeight() {
        return halfPathHeight;
    }

    /**
     * Sets the halfPathHeight.
     * @param halfPathHeight the new halfPathHeight.
     */
    public void setHalfPathHeight(float halfPathHeight) {
        this.halfPathHeight = halfPathHeight;
    }

    /**
     * Retuns the maxDistFromPath.
     *
     * @return The maxDistFromPath.
     */
    public float getMaxDistFromPath() {
        return maxDistFromPath;
    }

    /**
     * Sets the maxDistFromPath.
     * @param maxDistFromPath the new maxDistFromPath.
     */
    public void setMaxDistFromPath(float maxDistFromPath) {
        this.maxDistFromPath = maxDistFromPath;
    }

    /**
     * Retuns the preferredDistFromPath.
     *
     * @return The preferredDistFromPath.
     */
    public float getPreferredDistFromPath() {
        return preferredDistFromPath;
    }

    /**
     * Sets the preferredDistFromPath.
     * @param preferredDistFromPath the new preferredDistFromPath.
     */
    public void setPreferredDistFromPath(float preferredDistFromPath) {
        this.preferredDistFromPath = preferredDistFromPath;
    }

    /**
     * Retuns the distFromOtherObstacles.
     *
     * @return The distFromOtherObstacles.
     */
    public float getDistFromOtherObstacles() {
        return distFromOtherObstacles;
    }

    /**
     * Sets the distFromOtherObstacles.
     * @param distFromOtherObstacles the new distFromOtherObstacles.
     */
    public void setDistFromOtherObstacles(float distFromOtherObstacles) {
        this.distFromOtherObstacles = distFromOtherObstacles;
    }

    /**
     * Retuns the preferredDirection.
     *
     * @return The preferredDirection.
     */
    public int getPreferredDirection() {
        return preferredDirection;
    }

    /**
     * Sets the preferredDirection.
     * @param preferredDirection the new preferredDirection.
     */
    public void setPreferredDirection(int preferredDirection) {
        this.preferredDirection = preferredDirection;
    }


    /**
     * Retuns the obstacle shape.
     * The default is IlvAnnealingPointLabelDescriptor.RECTANGULAR
     * @return The obstacle shape.
     * @see ilog.views.graphlayout.labellayout.annealing.IlvAnnealingPointLabelDescriptor
     */
    public int getObstacleShape() {
        return obstacleShape;
    }

    /**
     *  Sets the obstacle shape.
     * The default is IlvAnnealingPointLabelDescriptor.RECTANGULAR
     * @param obstacleShape the new obstacle shape.
     * @see ilog.views.graphlayout.labellayout.annealing.IlvAnnealingPointLabelDescriptor
     */
    public void setObstacleShape(int obstacleShape) {
        this.obstacleShape = obstacleShape;
    }

    /**
     * Sets the usingGraphicReference.
     * @param usingGraphicReference the new usingGraphicReference.
     */
    public void setUsingGraphicReference(boolean usingGraphicReference) {
        this.usingGraphicReference = usingGraphicReference;
    }

    /**
     * Returns the usingGraphicReference.
     * @return The usingGraphicReference.
     */
    public boolean isUsingGraphicReference() {
        return usingGraphicReference;
    }

    /**
     * Throws IllegalArgumentException instead of returning text when the preferred direction is
     * not 1, 2, 4 or 8, or the obstacle shape is not 0 or 1.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(64);
        buffer.append("IlvMapLayoutParameters ");
        buffer.append("\n\t LabelOffset : ");
        buffer.append(getLabelOffset());
        buffer.append("\n\t ObstacleOffset : ");
        buffer.append(getObstacleOffset());
        buffer.append("\n\t HalfPathWidth : ");
        buffer.append(getHalfPathWidth());
        buffer.append("\n\t HalfPathHeight : ");
        buffer.append(getHalfPathHeight());
        buffer.append("\n\t MaxDistFromPath : ");
        buffer.append(getMaxDistFromPath());
        buffer.append("\n\t PreferredDistFromPath : ");
        buffer.append(getPreferredDistFromPath());
        buffer.append("\n\t DistFromOtherObstacles : ");
        buffer.append(getDistFromOtherObstacles());
        buffer.append("\n\t UsingGraphicReference : ");
        buffer.append(isUsingGraphicReference());
        buffer.append("\n\t PreferredDirection : ");
        String direction = null;
        // Only the four values below are accepted; combined bit values such as 5 are rejected.
        switch(getPreferredDirection()) {
            case 1 :
                direction = "IlvDirection.Left";
                break;
            case 2 :
                direction = "IlvDirection.Right";
                break;
            case 4 :
                direction = "IlvDirection.Top";
                break;
            case 8 :
                direction = "IlvDirection.Bottom";
                break;
            default :
                throw new IllegalArgumentException("Bad Preferred Direction : "+getPreferredDirection());
        }
        buffer.append(direction);
        buffer.append("\n\t ObstacleShape : ");
        String shape = null;
        // Only 0 and 1 are accepted.
        switch(getObstacleShape()) {
            case 0 :
                shape = "IlvAnnealingPointLabelDescriptor.ELLIPTIC";
                break;
            case 1 :
                shape = "IlvAnnealingPointLabelDescriptor.RECTANGULAR";
                break;
            default :
                throw new IllegalArgumentException("Bad Obstacle Shape : "+getObstacleShape());
        }
        buffer.append(shape);

        return buffer.toString();
    }

    /**
     * Sets map layout parameter properties in the specifed
     * {@link ilog.views.IlvManager}.
     * The giving parameters will be used when for layouting the managed
     * {@link ilog.views.maps.IlvMapLayer}s in its associated
     * {@link ilog.views.IlvManagerView}.
     * @param manager The specified {@link ilog.views.IlvManager}.
     * @param parameters the layout parameters to be set.
     */
    public static void PutParameters(IlvManager manager,
                                     IlvMapLayoutParameters parameters) {
        // Each parameter is stored as a separate named property on the manager under the shared
        // prefix; a later call replaces the earlier values.
        manager.setNamedProperty(new IlvSingleValueNamedProperty(propertyPrefix+"LabelOffset",  
                                                                 parameters.getLabelOffset()));
        manager.setNamedProperty(new IlvSingleValueNamedProperty(propertyPrefix+"ObstacleOffset",
                                                            parameters.getObstacleOffset()));
        manager.setNamedProperty(new IlvSingleValueNamedProperty(propertyPrefix+"HalfPathWidth",
                                                            parameters.getHalfPathWidth()));
        manager.setNamedProperty(new IlvSingleValueNamedProperty(propertyPrefix+"HalfPathHeight",
                                                            parameters.getHalfPathHeight()));
        manager.setNamedProperty(new IlvSingleValueNamedProperty(propertyPrefix+"MaxDistFromPath",
                                                            parameters.getMaxDistFromPath()));
        manager.setNamedProperty(new IlvSingleValueNamedProperty(propertyPrefix+"PreferredDistFromPath",
                                                            parameters.getPreferredDistFromPath()));
        manager.setNamedProperty(new IlvSingleValueNamedProperty(propertyPrefix+"DistFromOtherObstacles",
                                                            parameters.getDistFromOtherObstacles()));
        manager.setNamedProperty(new IlvSingleValueNamedProperty(propertyPrefix+"PreferredDirection",
                                                            parameters.getPreferredDirection()));
        manager.setNamedProperty(new IlvSingleValueNamedProperty(propertyPrefix+"ObstacleShape",
                                                            parameters.getObstacleShape()));
        // The key names written here must match the keys read back in GetParameters.
        manager.setNamedProperty(new IlvSingleValueNamedProperty(propertyPrefix+"UsingGraphicReference",
                                                            parameters.isUsingGraphicReference()));
    }

    /**
     * Retrieves the map layout parameter properties in the specifed
     * {@link ilog.views.IlvManager}.
     * @return The retrieved layout parameters.
     * @param manager The specified {@link ilog.views.IlvManager}.
     */
    public static IlvMapLayoutParameters GetParameters(IlvManager manager) {
        // Starts from the defaults, so any property missing from the manager keeps its default
        // value.
        IlvMapLayoutParameters parameters = new IlvMapLayoutParameters();
        IlvNamedProperty property = manager.getNamedProperty(propertyPrefix+"LabelOffset");
        if(property != null) {
            // The cast assumes the property under this name was stored as an
            // IlvSingleValueNamedProperty, as PutParameters does; another kind of property under
            // the same name throws ClassCastException.
            parameters.setLabelOffset(((IlvSingleValueNamedProperty) property).floatValue());
        }
        property = manager.getNamedProperty(propertyPrefix+"ObstacleOffset");
        if(property != null) {
            parameters.setObstacleOffset(((IlvSingleValueNamedProperty) property).floatValue());
        }
        property = manager.getNamedProperty(propertyPrefix+"HalfPathWidth");
        if(property != null) {
            parameters.setHalfPathWidth(((IlvSingleValueNamedProperty) property).floatValue());
        }
        property = manager.getNamedProperty(propertyPrefix+"HalfPathHeight");
        if(property != null) {
            parameters.setHalfPathHeight(((IlvSingleValueNamedProperty) property).floatValue());
        }
        property = manager.getNamedProperty(propertyPrefix+"MaxDistFromPath");
        if(property != null) {
            parameters.setMaxDistFromPath(((IlvSingleValueNamedProperty) property).floatValue());
        }
        property = manager.getNamedProperty(propertyPrefix+"PreferredDistFromPath");
        if(property != null) {
            parameters.setPreferredDistFromPath(((IlvSingleValueNamedProperty) property).floatValue());
        }
        property = manager.getNamedProperty(propertyPrefix+"DistFromOtherObstacles");
        if(property != null) {
            parameters.setDistFromOtherObstacles(((IlvSingleValueNamedProperty) property).floatValue());
        }
        property = manager.getNamedProperty(propertyPrefix+"PreferredDirection");
        if(property != null) {
            // The stored direction is not checked here; an unsupported value only shows up later,
            // for example in toString.
            parameters.setPreferredDirection(((IlvSingleValueNamedProperty) property).intValue());
        }
        property = manager.getNamedProperty(propertyPrefix+"ObstacleShape");
        if(property != null) {
            // The stored shape is also not checked here.
            parameters.setObstacleShape(((IlvSingleValueNamedProperty) property).intValue());
        }
        property = manager.getNamedProperty(propertyPrefix+"UsingGraphicReference");
        if(property != null) {
            parameters.setUsingGraphicReference(((IlvSingleValueNamedProperty) property).booleanValue());
        }

        return parameters;
    }
}
