package ilog.views.maps;

import java.io.Serializable;

/**
 * This data type is similar to the {@link java.awt.geom.Point2D}
 * class. However, it is using double precision and it also gives access
 * to the third dimension of the point.
 * <p>
 * Due to the fact that objects of this class are used in many places or
 * iterated a large amount of time, the fields are public to facilitate
 * access.
 */
public final class IlvCoordinate
    implements Cloneable, Serializable
{
    /**
     * The x coordinate.
     */
    public double x;


    /**
     * The y coordinate.
     */
    public double y;


    /**
     * The z coordinate.
     */
    public double z;


    /**
     * Constructor.
     */
    public IlvCoordinate()
    {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }


    /**
     * Constructor.
     * @param x The x coordinate.
     * @param y The y coordinate.
     */
    public IlvCoordinate(double x, double y)
    {
        this.x = x;
        this.y = y;
        // A two-argument point lies at z = 0.
        this.z = 0;
    }


    /**
     * Constructor.
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @param z The z coordinate.
     */
    public IlvCoordinate(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }


    /**
     * Constructor.
     * @param point The coordinates.
     */
    public IlvCoordinate(IlvCoordinate point)
    {
        this.x = point.x;
        this.y = point.y;
        this.z = point.z;
    }


    /**
     * Returns the x coordinate.
     * @return The x coordinate.
     */
    public double getX()
    {
        return x;
    }


    /**
     * Returns the y coordinate.
     * @return The y coordinate.
     */
    public double getY()
    {
        return y;
    }


    /**
     * Sets the x coordinate.
     * @param x The new x coordinate.
     */
    public void setX(double x)
    {
        this.x = x;
    }


    /**
     * Sets the y coordinate.
     * @param y The new y coordinate.
     */
    public void setY(double y)
    {
        this.y = y;
    }


    /**
     * Clones the coordinate.
     * @return A clone of the coordinate.
     */
    @Override
    public Object clone()
    {
        // Built with the copy constructor rather than Object.clone, so all three fields are
        // copied.
        return new IlvCoordinate(this);
    }


    /*
     * Checks whether this coordinate contains the same values than another
     * coordinate.
     * @param o The other coordinate.
     * @return <code>true</code> if the coordinates have the same value;
     * <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof IlvCoordinate)
        {
            // All three fields must match exactly under ==; no tolerance is applied.
            return (x == ((IlvCoordinate)o).x &&
                    y == ((IlvCoordinate)o).y &&
                    z == ((IlvCoordinate)o).z);
        }
        else
        {
            return false;
        }
    }


    /*
     * Returns the hashcode for this Coordinate
     * @return the hashcode for this Coordinate
     */
    @Override
    public int hashCode()
    {
        // * binds tighter than ^, so y and z are weighted by 31 and 61 before mixing. Swapping x
        // and y therefore usually changes the hash.
        long bits = Double.doubleToLongBits(x) ^
                    Double.doubleToLongBits(y) * 31L ^
                    Double.doubleToLongBits(z) * 61L;
        // Folds the high 32 bits into the low 32 bits so both halves affect the int result.
        return (int)bits ^ (int)(bits >> 32);
    }


    @Override
    public String toString()
    {
        // Fields are separated by single spaces, for example "1.0 2.0 0.0"; z is always included.
        return String.valueOf(this.x) + " " +
               String.valueOf(this.y) + " " +
               String.valueOf(this.z);
    }
}
