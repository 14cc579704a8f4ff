/*
 * Renders raster features: a feature whose geometry is a raster geometry with a loader becomes an
 * IlvRasterIcon covering the bounding box of its four transformed corners. Any other feature goes
 * to the default image renderer. When the source and target coordinate systems differ, the loader
 * is also given a transformation from the target system to geographic coordinates.
 */
package ilog.views.maps.raster;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvIcon;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.rendering.IlvDefaultImageRenderer;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.geom.Point2D;

/**
 * Specialized <code>IlvDefaultImageRenderer</code> to support raster
 * geodata rendering.
 */
public class IlvRasterImageRenderer extends IlvDefaultImageRenderer {

    public IlvRasterImageRenderer() {
        super();
    }

    public IlvRasterImageRenderer(final IlvInputStream stream) throws IlvReadFileException {
        super(stream);
    }
    
    public IlvGraphic makeGraphic(IlvMapFeature feature,
            IlvCoordinateTransformation coordinateTransformation)
        throws IlvMapRenderException,
               IlvCoordinateTransformationException {
        IlvGraphic ret = null;
        IlvMapGeometry g = feature.getGeometry();
        if (g instanceof IlvMapRasterGeometry) {
            final IlvMapRasterGeometry gt= (IlvMapRasterGeometry) g;
            // A raster geometry without a loader falls through to the default renderer.
            if (gt.loader != null) {
                if (coordinateTransformation != null
                    && coordinateTransformation.getSourceCS() != null
                    && !coordinateTransformation.getSourceCS().equals(coordinateTransformation.getTargetCS())) {
                    // This changes the loader itself, and that loader is shared with the geometry
                    // and with every icon built from it.
                    gt.loader.setTransformation(IlvCoordinateTransformation.CreateTransformation(coordinateTransformation.getTargetCS(), 
                            IlvGeographicCoordinateSystem.KERNEL));
                }
                
                // The y values are negated before the transformation and again afterwards. p3 and
                // p4 are the other two corners: a projection can skew the rectangle, so all four
                // corners feed the bounding box.
                IlvCoordinate p1= new IlvCoordinate(gt.projectedP1.x, -gt.projectedP1.y);
                IlvCoordinate p2= new IlvCoordinate(gt.projectedP2.x, -gt.projectedP2.y);
                IlvCoordinate p3= new IlvCoordinate(gt.projectedP1.x, -gt.projectedP2.y);
                IlvCoordinate p4= new IlvCoordinate(gt.projectedP2.x, -gt.projectedP1.y);
                
                if (coordinateTransformation != null) {
                    coordinateTransformation.transform(p1, p1);
                    coordinateTransformation.transform(p2, p2);
                    coordinateTransformation.transform(p3, p3);
                    coordinateTransformation.transform(p4, p4);
                }
                
                final double minx= Math.min(Math.min(Math.min(p1.x, p2.x), p3.x), p4.x);
                final double miny= Math.min(Math.min(Math.min(p1.y, p2.y), p3.y), p4.y);
                final double maxx= Math.max(Math.max(Math.max(p1.x, p2.x), p3.x), p4.x);
                final double maxy= Math.max(Math.max(Math.max(p1.y, p2.y), p3.y), p4.y);
                
                // If the transformed corners span x from 0 to 10 and y from 5 to 20, pp1 is
                // (0,-20) and pp2 is (10,-5), so pp1 is the upper-left corner.
                Point2D.Double pp1= new Point2D.Double(minx, -maxy);
                Point2D.Double pp2= new Point2D.Double(maxx, -miny); 
                
                // The icon is built at full resolution, with subsampling 1, and takes its quality
                // setting from the loader.
                IlvIcon icon= new IlvRasterIcon(gt.loader, 1, pp1, pp2);
                icon.setHighQualityRendering(gt.loader.isHighQualityRendering());
                return icon;
            }
        }      

        ret = super.makeGraphic(feature, coordinateTransformation);
        return ret;
    }

      
}
