/*
 * Shows a raster as an icon whose image comes from a tile loader, scaled down by a subsampling
 * factor, and optionally recoloured by a map style. The loader, subsampling, style and the two
 * corner points p1 (upper left) and p2 (lower right) form its state, and all of them are written
 * to and read back from the stream. A change of subsampling rebuilds the image at once. A change
 * of loader or style, or a style event, only sets a flag, so the image is rebuilt lazily on the
 * next draw. Drawing maps the corners through the view transformer and stretches the image between
 * them.
 */
package ilog.views.maps.raster;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicUtil;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvIcon;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.raster.datasource.IlvRasterStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.image.ImageProducer;
import java.io.IOException;

/**
 * The <code>IlvRasterIcon</code> class represents the image to
 * display for raster data. It contains the
 * loader that knows how to load data and create the image and the parameters
 * to define the image dimensions (for subsampling for example).<p>
 */
public class IlvRasterIcon
    extends IlvIcon
    implements IlvMapGraphic {
    /**
     * The reading constructor and write look fields up by these same keys, so renaming one stops
     * files written with the old name from loading.
     */
    private static final String LOADER_KEY = "loader";
    private static final String SAMPLING_KEY = "sampling";
    private static final String STYLE_KEY = "style";

    private static final String UPPER_LEFT_KEY= "upperLeftPoint";
    private static final String LOWER_RIGHT_KEY= "lowerRightPoint";

    private IlvRasterTileLoader loader;
    private int subsampling;
    /**
     * Corner points in the icon's own coordinates. The copy constructor and makeGeometry share
     * these objects by reference rather than copying them, so mutating one also moves every copy
     * and geometry built from it.
     */
    Point2D.Double p1, p2;

    // loaded image has changed
    private boolean needsUpdateFlag;

    /**
     * Holds styleListener while set. setStyle moves the listener from the old style to the new
     * one.
     */
    private IlvMapStyle style;

    private StyleListener styleListener = new StyleListener() {
        // Every attribute change except the two visibility flags marks the image stale. The image
        // is then rebuilt on the next draw, not inside this callback.
        public void styleChanged(StyleEvent event) {
            // Ignore change of visibleIn* parameters
            if ("visibleInView".equals(event.getAttribute())) {
                return;
            }
            if ("visibleInOverview".equals(event.getAttribute())) {
                return;
            }
            needsUpdate();
        }
    };

    /**
     * Because subsampling starts at zero, setSubsampling rebuilds the image here with the loader
     * set but no style yet. setStyle then flags a second rebuild at the first draw, so that the
     * style is applied.
     */
    public IlvRasterIcon(IlvRasterIcon icon)
    {
        super(icon);
        setLoader(icon.loader);
        setSubsampling(icon.subsampling);
        setStyle(icon.style);
        p1 = icon.p1;
        p2 = icon.p2;
    }

    /**
     * The loader and subsampling are read before the style, so the image built inside
     * setSubsampling lacks the style. The explicit refreshImage at the end rebuilds it with
     * everything in place.
     */
    public IlvRasterIcon(IlvInputStream input)
        throws IlvReadFileException
    {
        super(input);
        setLoader((IlvRasterTileLoader)input.readPersistentObject(LOADER_KEY));
        setSubsampling(input.readInt(SAMPLING_KEY));
        // Older streams may lack the style or corner fields; the icon then keeps no style, and
        // its corners come from the definition rectangle.
        try {
            setStyle((IlvMapStyle)input.readPersistentObject(STYLE_KEY));
        }
        catch (IlvFieldNotFoundException e) {
            // Field not present in the stream
        }
        try {
            double[] p1array = input.readDoubleArray(UPPER_LEFT_KEY);
            this.p1= new Point2D.Double(p1array[0], p1array[1]);
            double[] p2array = input.readDoubleArray(LOWER_RIGHT_KEY);
            this.p2= new Point2D.Double(p2array[0], p2array[1]);
            
        }
        catch (IlvFieldNotFoundException e) {
            // Fields not present in the stream
            IlvRect r = getDefinitionRect();
            // With a definition rectangle of x=10, y=20, width 30 and height 40, the corners
            // become (10,20) and (40,60).
            this.p1= new Point2D.Double(r.x, r.y);
            this.p2= new Point2D.Double(r.x + r.width, r.y + r.height);
        }
        // Force the image to be computed
        try {
            // This also clears the flag that setLoader and setStyle raised, so the first draw does
            // not rebuild the image again. Errors are printed instead of thrown, so the icon still
            // loads without an image.
            refreshImage();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The definition rectangle is the span between the corners, in floats: p1 (0,0) and p2
     * (100,50) give x=0, y=0, width 100, height 50. setSubsampling runs while the loader is still
     * null, so it sets a null image. setLoader then flags the real build for the first draw.
     */
    public IlvRasterIcon(final IlvRasterTileLoader loader, 
        final int subSampling, Point2D.Double p1, Point2D.Double p2) {
        super((Image) null, new IlvRect((float)p1.x, (float)p1.y, (float)(p2.x - p1.x),
            (float)(p2.y - p1.y)));
        setSubsampling(subSampling);
        setLoader(loader);
        this.p1= p1;
        this.p2= p2;
    }
    
    /**
     * @return the point 1
     */
    public Point2D.Double getP1() {
      return p1;
    }
    
    /**
     * @return the point 2
     */
    public Point2D.Double getP2() {
      return p2;
    }
    
    @Override
    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        output.write(LOADER_KEY, loader);
        output.write(SAMPLING_KEY, subsampling);
        // The style is written only when one is set. The reading constructor tolerates the missing
        // field.
        if (style != null) {
            output.write(STYLE_KEY, style);
        }
        output.write(UPPER_LEFT_KEY, new double[] { p1.getX(), p1.getY() });
        output.write(LOWER_RIGHT_KEY, new double[] { p2.getX(), p2.getY() });
    }

    /**
     * Gets the loader.
     * @return The loader
     */
    public IlvRasterTileLoader getLoader() {
        return loader;
    }

    /**
     * Assigning the same loader does nothing. A different loader only flags a rebuild, so no image
     * work happens here.
     */
    private void setLoader(IlvRasterTileLoader loader) {
        if (this.loader != loader) {
            if (this.loader != null) {
            }
            this.loader = loader;
            
            needsUpdate();
        }
    }

    /**
     * Gets the subsampling.
     * @return The subsampling
     */
    public int getSubsampling() {
        return subsampling;
    }

    /**
     * Sets the subsampling.
     * @param v The new value of subsampling.
     */
    public void setSubsampling(int v) {
        // An unchanged value returns without work. A changed value rebuilds the image immediately,
        // unlike the loader and style setters. Values of zero or below produce a null image.
        if (subsampling != v) {
            this.subsampling = v;
            refreshImage();
        }
    }

    /**
     * Flags the image for a rebuild on the next draw. It is public, so outside code can force a
     * reload without touching the state.
     */
    public void needsUpdate() {
        needsUpdateFlag = true;
    }

    public IlvGraphic copy() {
        return new IlvRasterIcon(this);
    }

    /**
     * The transformation is ignored: the copy keeps the same loader, style and corner objects as a
     * plain copy.
     */
    public IlvGraphic copy(IlvCoordinateTransformation transformation) {
        return (IlvRasterIcon) copy();
    }
    /**
     * Refreshes the image.
     */
    void refreshImage() {
        // The flag is cleared first, in both branches. The style is brought up to date with the
        // loader before the producer is asked for an image, so the image reflects the current
        // style. A style of both types receives both updates.
        needsUpdateFlag = false;
        if (getLoader() != null && getSubsampling() > 0) {
            if (style instanceof IlvRasterStyle) {
                ((IlvRasterStyle)style).updateReader(getLoader().getRasterProperties());
            }
            if (style instanceof IlvShadeableRasterStyle) {
                ((IlvShadeableRasterStyle)style).updateLoader(getLoader());
            }
            ImageProducer producer = getLoader().getScaledImageProducer(getSubsampling(),
                    getDefinitionRect());
            setImage(Toolkit.getDefaultToolkit().createImage(producer));
        }
        else {
            setImage(null);
        }
    }

    /**
     * The old style's listener is removed first; if the same instance is set again, it ends up
     * registered once. The image is marked stale when the new style is null or not equal to the
     * current one, so an equal style keeps the current image.
     */
    public void setStyle(final IlvMapStyle style) {
        if (this.style != null) {
            this.style.removeStyleListener(styleListener);
        }
        if (style == null || !style.equals(this.style)) {
            needsUpdate();
        }
        this.style = style;
        if (this.style != null) {
            this.style.addStyleListener(styleListener);
        }
    }

    public IlvMapStyle getStyle() {
        return style;
    }

    /**
     * Draws this icon with respect to the specified transformer.
     * The image is refreshed first if needed. When the transformer
     * is <code>null</code>, the <code>IlvIcon</code> method with the
     * same name is called.
     */
    public void draw(Graphics g, IlvTransformer t) {
        // A pending change from setLoader, setStyle or a style event is applied here, before
        // drawing.
        if(needsUpdateFlag) {
            refreshImage();
        }
        if (t != null) {
            // Clip, rotation and rendering hints are changed on a copy of the Graphics, and the
            // copy is disposed at the end, so the caller's Graphics keeps its state.
            Graphics2D g2d = (Graphics2D) g.create();
            Shape oldclip = null;
            Shape clip = getClip();
            if(clip != null) {
                oldclip = IlvGraphicUtil.AddClip(g2d, IlvGraphicUtil.CreateTransformedShape(clip, t));
            }

            // Copies are used because transformPoint works in place and would otherwise move the
            // stored corners.
            Point2D.Double p1_= new Point2D.Double(p1.x, p1.y);
            Point2D.Double p2_= new Point2D.Double(p2.x, p2.y);
            
            // Manage rotations by drawing the rotated image into the desired
            // rectangle with the image transformer
            final double theta= Math.atan2(t.getx21(),t.getx11());
            if (theta != 0) {
                // t2 combines t with a rotation by minus theta about the origin. The corners go
                // through t2, and the drawing is rotated by theta about the point where t2 maps
                // the origin.
                IlvTransformer t2= new IlvTransformer(new IlvPoint(0f,0f), -Math.toDegrees(theta));
                t2.compose(t);
                transformPoint(t2, p1_);
                transformPoint(t2, p2_);
                Point2D.Double center= new Point2D.Double(0, 0);
                transformPoint(t2, center);
                g2d.rotate(theta, center.x, center.y);
            }
            else {
              transformPoint(t, p1_);
              transformPoint(t, p2_);
            }
            Object oldqual= null;
            // The previous rendering hint is saved so it can be put back after drawing.
            if (isHighQualityRendering()) {
                oldqual = g2d.getRenderingHint(RenderingHints.KEY_RENDERING);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                                 RenderingHints.VALUE_RENDER_QUALITY);
            }

            // Width and height are differences of the rounded corners, not the rounded difference.
            // For x from 10.4 to 20.6 this draws from 10 with width 11, so icons sharing a corner
            // meet on the same pixel.
            g2d.drawImage(getImage(),
                          (int)Math.round(p1_.x), (int)Math.round(p1_.y), 
                          (int)Math.round(p2_.x)-(int)Math.round(p1_.x),
                          (int)Math.round(p2_.y)-(int)Math.round(p1_.y), null);

            if(clip != null) {
                g2d.setClip(oldclip);
            }
            if (isHighQualityRendering()) {
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, oldqual);
            }
            g2d.dispose();
        } else {
            // Use default implementation
            super.draw(g, null);
        }
    }
    
    /**
     * Applies the affine transformer to p in place, with shortcuts for the identity, translation
     * and scale cases. The scale case ignores x12 and x21. For example, x11=2, x22=3, x0=1, y0=0
     * maps (4,5) to (9,15). In the general case, tx holds the new x so that y is computed from the
     * old x.
     */
    static void transformPoint(IlvTransformer t, Point2D.Double p) {
        final double x0= t.getx0();
        final double y0= t.gety0();
        final double x11= t.getx11();
        final double x12= t.getx12();
        final double x22= t.getx22();
        final double x21= t.getx21();
        
       if (t.isIdentity() ) {
           return;
       }
       else if (t.isTranslation()) {
           p.x+=x0;
           p.y+=y0;
       }
       else if (t.isScale()) {
           p.x=x11*p.x+x0;
           p.y=x22*p.y+y0;
       }
       else {
           final double tx= x11*p.x + x12*p.y + x0;
           p.y= x21*p.x + x22*p.y + y0;
           p.x= tx;
       }
    }
    
    /**
     * Creates a raster geometry from the corner points and the loader.
     */
    public IlvMapGeometry makeGeometry() {

        // The corners become both the corner coordinates and the projected points. The projected
        // points are the same objects as this icon's p1 and p2, and the loader is shared. The
        // renderer below rebuilds an icon from exactly these fields.
        IlvMapRasterGeometry g= new IlvMapRasterGeometry();
        g.upperLeftCorner= new IlvCoordinate(p1.x, p1.y);
        g.lowerRightCorner= new IlvCoordinate(p2.x, p2.y);
        g.projectedP1= p1;
        g.projectedP2= p2;

        g.loader= loader;
        return g;

    }

}
