/*
 * Models a picture placed on the map as a rectangular area between two public corner coordinates.
 * It holds an AWT image and a rendered image that nothing here ties to those corners. Containment,
 * outline and bounds read only the corners and treat y as growing upward, so the upper-left corner
 * has the smaller x and the larger y.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

public class IlvMapImage
extends ilog.views.maps.geometry.IlvMapArea
{ 
    private java.awt.Image image;
    private java.awt.image.RenderedImage renderedImage;
    public IlvCoordinate upperLeftCorner; ;
    public IlvCoordinate lowerRightCorner;
    // corner points reused by getOutline
    private IlvCoordinate upperRightCorner = null;
    private IlvCoordinate lowerLeftCorner ;
    public java.awt.image.ImageProducer imageProducer;
    
    public IlvMapImage(){
        super();
        upperLeftCorner = new IlvCoordinate();
        lowerRightCorner = new IlvCoordinate();
    }
    
    public void setImage(java.awt.Image image){
        this.image = image;
    }
    
    public java.awt.Image getImage(){
        return image;
    }
    
    public void setRenderedImage(java.awt.image.RenderedImage image){
        renderedImage = image;
    }
    
    public java.awt.image.RenderedImage getRenderedImage(){
        return renderedImage;
    }
    
    /**
     * Inclusive box test: points on an edge count as inside.
     */
    public boolean contains(IlvCoordinate coordinate) {
        return (coordinate.getX() >= upperLeftCorner.getX() &&
                coordinate.getX() <= lowerRightCorner.getX() &&
                coordinate.getY() >= lowerRightCorner.getY()&&
                coordinate.getY() <= upperLeftCorner.getY());
    }
    
    public IlvMapCurve getOutline() {
        IlvMapLineString outline = new IlvMapLineString();
        // The two derived corners live in fields that are overwritten on each call, so an outline
        // returned earlier changes with the next call.
        if(upperRightCorner == null) upperRightCorner = new IlvCoordinate();
        upperRightCorner.setX(lowerRightCorner.getX());
        upperRightCorner.setY(upperLeftCorner.getY());
        
        if(lowerLeftCorner == null) lowerLeftCorner = new IlvCoordinate();
        lowerLeftCorner.setX(upperLeftCorner.getX());
        lowerLeftCorner.setY(lowerRightCorner.getY());
        
        // The new line string reports no points yet, so setStartPoint appends the upper-left
        // object itself; the four lineTo calls then close the ring with five points.
        outline.setStartPoint(upperLeftCorner);
        outline.lineTo(upperRightCorner);
        outline.lineTo(lowerRightCorner);
        outline.lineTo(lowerLeftCorner);
        outline.lineTo(upperLeftCorner);
        return outline;
    }
    
    public java.awt.geom.Rectangle2D getBounds(java.awt.geom.Rectangle2D target) {
        if(target == null) target = new java.awt.geom.Rectangle2D.Double();
        // Example: upper-left (0,10) and lower-right (20,0) give x 0, y 0, width 20, height 10.
        target.setFrame(upperLeftCorner.getX(),lowerRightCorner.getY(),
        lowerRightCorner.getX()-upperLeftCorner.getX(),
        upperLeftCorner.getY()-lowerRightCorner.getY());
        return target;
    }
}
