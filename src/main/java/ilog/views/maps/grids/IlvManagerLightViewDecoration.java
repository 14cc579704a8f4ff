package ilog.views.maps.grids;

import ilog.views.IlvManagerView;

import java.awt.Graphics;

/**
* This interface allows to customize the paint method in a specific
* <code>IlvManagerView</code>, provided the paint action is of a type known only to 
* the specific manager view. 
*/
public interface IlvManagerLightViewDecoration
{
    /**
    *  This method will be called at the end of the painting in the
    * lightManagerView
    * @param g the graphics context
    * @param manView The associated <code>IlvManagerView</code>,
    */
    public void paintLight(Graphics g, IlvManagerView manView);

}
