/*
 * Turns a DXF feature's id into the graphic to display, reprojecting map graphics when their
 * coordinate system differs from the target. It holds no state, so writing and reading it save
 * nothing.
 */
package ilog.views.maps.format.dxf;

import ilog.views.IlvGraphic;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

public class IlvDXFFeatureRenderer
	implements IlvFeatureRenderer {
	
  /**
   * Two nulls count as the same system; one null against a non-null system does not.
   */
  private boolean sameCoordinateSystem(IlvCoordinateSystem first, 
          					IlvCoordinateSystem second) {
      if (first == null && second==null) {
          return true;
      }
      if (first == null) {
          return false;
      }
      if (second == null) {
          return false;
      }
      return first.equals(second);
  }
  
  /**
   * A coordinate system property stored on the graphic overrides the transform's source. A
   * differing system yields a transformed copy tagged with the target; if the transformation
   * cannot be created, null is returned. The graphic is taken out of any bag it is in before it is
   * returned. Other graphics are copied as they are, and any other id gives null.
   */
  public IlvGraphic makeGraphic(IlvMapFeature feature,
								IlvCoordinateTransformation transform) {
      Object thegeom = feature.getId();
	  boolean transformationOK = true;
	  if (thegeom instanceof IlvMapGraphic) {
		  IlvMapGraphic graphic = (IlvMapGraphic) thegeom;
		  IlvGraphic geometry = (IlvGraphic) graphic;
		  // If the coordinate system is the same 
		  // we don't need to do any transformation

		  IlvCoordinateSystem source = transform.getSourceCS();
		  IlvCoordinateSystem target = transform.getTargetCS();
          IlvCoordinateSystemProperty prop = 
            (IlvCoordinateSystemProperty) 
            geometry.getNamedProperty("__IlvCoordinateSystemProperty");
          if (prop != null) {
              source = prop.getCoordinateSystem();
          }
		  
	      if (!sameCoordinateSystem(source, target)) {
			  try {
				  IlvCoordinateTransformation t = IlvCoordinateTransformation.CreateTransformation(source, target);
				  IlvGraphic copy = graphic.copy(t);
                  IlvCoordinateSystemProperty prop2 = 
                  new IlvCoordinateSystemProperty(target);
                  copy.setNamedProperty(prop2);
				  geometry = copy;
			  } catch (IlvCoordinateTransformationException cte) {
				  transformationOK = false;
			  }
          }          
		  if (transformationOK) {
              if (geometry.getGraphicBag() != null) {
                  try {
                      geometry.getGraphicBag().removeObject(geometry, false);
                  } catch (IllegalArgumentException ex) {
                      // A failed removal is printed and the graphic is still returned.
                      System.err.println(ex);
                  }
              }
			  return geometry;
		  }

	  } else if (thegeom instanceof IlvGraphic) {
		  return ((IlvGraphic) thegeom).copy();
	  }
	  return null;
  }
  
  public void write(IlvOutputStream os) {}

  public IlvDXFFeatureRenderer() {}
  
  public IlvDXFFeatureRenderer(IlvInputStream stream) {}
  
  public boolean isPersistent() {
    return true;
  }
  

}
