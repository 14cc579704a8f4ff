/*
 * Represents a grid of short values over the rectangle between two corner coordinates, stored row
 * by row with columns cells per row. Values are read by column and row, or by a map coordinate,
 * which is converted to a cell by scaling its offset from the upper-left corner. Because y grows
 * upward, row 0 is at the top. An optional sentinel marks unknown cells, and reading one throws.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

public class IlvMapRaster 
extends IlvMapArea 
{
    private short[] values;
    private int columns = 0;
    private int rows = 0;
    private short unknownValue = -1;
    /**
     * Set only by the constructor that takes unknownValue; it gates the sentinel check in
     * getValue.
     */
    private boolean hasUnknownValue = false;
    private IlvCoordinate upperLeftCorner;  
    // corner points reused by getOutline
    private IlvCoordinate upperRightCorner = null;
    private IlvCoordinate lowerLeftCorner = null;
    private IlvCoordinate lowerRightCorner;

    public IlvMapRaster(IlvCoordinate upperLeftCorner,
			IlvCoordinate lowerRightCorner,
			int columns,
			int rows,
			short[] values, short unknownValue){
	super();
	hasUnknownValue = true;
	this.unknownValue = unknownValue;
	this.upperLeftCorner = upperLeftCorner;
	this.lowerRightCorner = lowerRightCorner;
	this.columns = columns;
	this.rows = rows;
	this.values = values;
    }

    public IlvMapRaster(IlvCoordinate upperLeftCorner,
			IlvCoordinate lowerRightCorner,
			int columns,
			int rows,
			short[] values){
	super();
	hasUnknownValue = false;
	this.upperLeftCorner = upperLeftCorner;
	this.lowerRightCorner = lowerRightCorner;
	this.columns = columns;
	this.rows = rows;
	this.values = values;
    }

    public short[] getValues(){
	return values;
    }

    public int getRows(){
	return rows;
    }

    public int getColumns(){
	return columns;
    }

    public IlvCoordinate getUpperLeftCorner(){
	return upperLeftCorner;
    }
    
    public IlvCoordinate getLowerRightCorner(){
	return lowerRightCorner;
    }

    /**
     * i is the column and j the row, so the index is j*columns+i; e.g. column 2, row 1 of a
     * 4-column grid reads values[6].
     */
    public short getValue(int i, int j) throws IlvMapUnknownValueException{
	if(!hasUnknownValue){
	    return values[j*columns + i];
	}

	short val = values[j * columns + i];
	if(val == unknownValue) throw new IlvMapUnknownValueException("Unknown Value");
	return val;
    }

    /**
     * The point is rewritten in place to its offset from the upper-left corner, with y flipped.
     * Example: corners (0,100) and (200,0) with 4 columns and 2 rows give 50 by 50 cells; point
     * (120,30) becomes (120,70), which is row 1, column 2, values[6]. A point on the right or
     * bottom edge gives an index equal to columns or rows and throws.
     */
    public short getValue(IlvCoordinate point) throws IlvMapUnknownValueException{
	point.setX(point.getX() - upperLeftCorner.getX());
	point.setY(point.getY() - upperLeftCorner.getY());
	point.setY(-point.getY());
	double vertical = (upperLeftCorner.getY()-lowerRightCorner.getY()) / rows;
	double horizontal = (lowerRightCorner.getX()-upperLeftCorner.getX()) / columns;
	int i = (int)Math.floor(point.getY() / vertical);
	int j = (int)Math.floor(point.getX() / horizontal);
	if(j < 0 || i < 0 || j >= columns || i >= rows)  throw new IlvMapUnknownValueException("Out of raster boundaries");
	return getValue(j,i);
    }

    public boolean contains(IlvCoordinate coordinate) {
	return (coordinate.getX() >= upperLeftCorner.getX() &&
		coordinate.getX() <= lowerRightCorner.getX() &&
		coordinate.getY() >= lowerRightCorner.getY()&&
		coordinate.getY() <= upperLeftCorner.getY());
    }

    public IlvMapCurve getOutline() {
	IlvMapLineString outline = new IlvMapLineString();
	if(upperRightCorner == null) upperRightCorner = new IlvCoordinate();
	upperRightCorner.setX(lowerRightCorner.getX());
	upperRightCorner.setY(upperLeftCorner.getY());
	if(lowerLeftCorner == null) lowerLeftCorner = new IlvCoordinate();
	lowerLeftCorner.setX(upperLeftCorner.getX());
	lowerLeftCorner.setY(lowerRightCorner.getY());
	outline.setStartPoint(upperLeftCorner);
	outline.lineTo(upperRightCorner);
	outline.lineTo(lowerRightCorner);
	outline.lineTo(lowerLeftCorner);
	outline.lineTo(upperLeftCorner);
	return outline;
    }
    
    public java.awt.geom.Rectangle2D getBounds(java.awt.geom.Rectangle2D target) {
	if(target == null) target = new java.awt.geom.Rectangle2D.Double();
	target.setFrame(upperLeftCorner.getX(),lowerRightCorner.getY(),
			lowerRightCorner.getX()-upperLeftCorner.getX(),
			upperLeftCorner.getY()-lowerRightCorner.getY());
	return target;
    }
}
