/*
 * Holds one spatial dimension's name, lower bound, upper bound and tolerance as plain mutable
 * values. The values persist through the persistent-object protocol: write stores four named
 * fields and the stream constructor reads the same four names back. The tile loader picks
 * dimensions by case-insensitive name. It uses the lower bound of the x dimension and the negated
 * upper bound of the y dimension as the tile origin.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

public class IlvObjectSDODimElement
    implements IlvPersistentObject
{
    private String dimName;
    private double lowerBound;
    private double upperBound;
    private double tolerance;
    
    /**
     * Values are stored as given, with no check that the lower bound is below the upper bound.
     */
    public IlvObjectSDODimElement(String name,
                            double lb,
                            double ub,
                            double tolerance)
    {
        this.dimName    = name;
        this.lowerBound = lb;
        this.upperBound = ub;
        this.tolerance  = tolerance;
    }

    /**
     * The field names read here must match those written by write, or reading fails on the missing
     * field.
     */
    public IlvObjectSDODimElement(IlvInputStream istr)
        throws IlvReadFileException
    {
        this.dimName    = istr.readString("dimName");
        this.lowerBound = istr.readDouble("lowerBound");
        this.upperBound = istr.readDouble("upperBound");
        this.tolerance  = istr.readDouble("tolerance");
    }

    public void write(IlvOutputStream ostr)
        throws IOException
    {
        ostr.write("dimName", this.dimName);
        ostr.write("lowerBound", this.lowerBound);
        ostr.write("upperBound", this.upperBound);
        ostr.write("tolerance", this.tolerance);
    }
    
    public String  getDimName()    {return this.dimName;}
    public double  getLowerBound() {return this.lowerBound;}
    public double  getUpperBound() {return this.upperBound;}
    public double  getTolerance()  {return this.tolerance;}
    
    public void setDimName(String name)      {this.dimName = name;} 
    public void setLowerBound(double val)    {this.lowerBound = val;}
    public void setUpperBound(double val)    {this.upperBound = val;}
    public void setTolerance(double toler)   {this.tolerance  = toler;}

    /**
     * For name "X", bounds -180 and 180 and tolerance 0.05, this yields ["X" ; -180.0 ; 180.0 ;
     * 0.05].
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("[\"")
            .append(this.dimName)
            .append("\" ; ")
            .append(this.lowerBound)
            .append(" ; ")
            .append(this.upperBound)
            .append(" ; ")
            .append(this.tolerance)
            .append("]");

        return buffer.toString();
    }
}
