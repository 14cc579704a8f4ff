/*
 * Records rectangles already taken by labels so new labels can be tested against them. Rectangles
 * are split into left and right lists around the vertical center line of a reference rectangle:
 * one lying wholly on one side joins that list, one crossing the line joins both. intersects then
 * scans only the lists that could hold an overlapping rectangle, which cuts the number of tests.
 */
package ilog.views.maps.label;

import java.awt.geom.Rectangle2D;
import java.util.AbstractList;
import java.util.ArrayList;

public class IlvLabelingAreas
{

    public IlvLabelingAreas(Rectangle2D r)
    {
        leftAreas = null;
        rightAreas = null;
        leftAreas = new ArrayList(100);
        rightAreas = new ArrayList(100);
        centerX = r.getCenterX();
    }

    public void add(Rectangle2D r)
    {
        // Example with centerX 50: x=60 goes right; x=10, width 30 ends at 40 and goes left; x=40,
        // width 20 crosses 50 and goes to both lists.
        if(r.getX() > centerX)
            rightAreas.add(r);
        else
        if(r.getX() + r.getWidth() < centerX)
            leftAreas.add(r);
        else
        {
            rightAreas.add(r);
            leftAreas.add(r);
        }
    }

    public boolean intersects(Rectangle2D r)
    {
        // A rectangle wholly right of center can only meet stored ones that reach right of center,
        // and those are all in the right list.
        if(r.getX() > centerX)
        {
            for(int i = 0; i < rightAreas.size(); i++)
                if(r.intersects((Rectangle2D)rightAreas.get(i)))
                    return true;

        } else
        if(r.getX() + r.getWidth() < centerX)
        {
            for(int i = 0; i < leftAreas.size(); i++)
                if(r.intersects((Rectangle2D)leftAreas.get(i)))
                    return true;

        } else
        if(r.getCenterX() < centerX)
        {
            // A crossing rectangle must check both lists; its center decides which is scanned
            // first, and stored crossing rectangles may be tested twice.
            for(int i = 0; i < leftAreas.size(); i++)
                if(r.intersects((Rectangle2D)leftAreas.get(i)))
                    return true;

            for(int i = 0; i < rightAreas.size(); i++)
                if(r.intersects((Rectangle2D)rightAreas.get(i)))
                    return true;

        } else
        {
            for(int i = 0; i < rightAreas.size(); i++)
                if(r.intersects((Rectangle2D)rightAreas.get(i)))
                    return true;

            for(int i = 0; i < leftAreas.size(); i++)
                if(r.intersects((Rectangle2D)leftAreas.get(i)))
                    return true;

        }
        // Also the result when both lists are empty.
        return false;
    }

    private AbstractList leftAreas;
    private AbstractList rightAreas;
    private double centerX;
}
