package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicUtil;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvMarker;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.util.print.IlvPrintUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * This graphic object should be used to display geographic data. This marker
 * is similar to IlvMarker object. Please refer to the documentation of this
 * class for more information.
 */

public class IlvMapMarker
    extends IlvMarker
    implements IlvMapGraphic
{
    /**
     * Indicates that this marker type is a character.
     * @see #getType
     * @see #setType
     */
    public static final int IlvMarkerCharacter = 1 << 10;

    /**
     * Indicates that this marker type is an Java image.
     * @see #getType
     * @see #setType
     */
    public static final int IlvMarkerImage = 1 << 12;

    private static final String STYLE_KEY = "style";
    private IlvPointStyle pointStyle;
    private StyleListener styleListener;

    /**
     * The glyph cache fields are transient and are rebuilt by updateGlyph when first drawn.
     */
    private transient double scale = 1.0;
    private transient double glyphOffsetX;
    private transient double glyphOffsetY;
    private char [] glyphChars = new char[1];
    
    private transient Font glyphFont;
    private transient int glyphSize;
    private transient char glyphChar; 

    /**
     * Constructs an initially empty IlvMapMarker.
     * @see #IlvMapMarker(ilog.views.IlvPoint, int)
     * @see #IlvMapMarker(ilog.views.IlvPoint, int, int)
     */
    public IlvMapMarker()
    {
        super();
    }

    /**
     * Constructs an IlvMapMarker of type 1.
     * @param position The position of the marker in the MapPane.
     * @see #IlvMapMarker()
     */
    public IlvMapMarker(IlvPoint position)
    {
        super(position, 1);
    }

    /**
     * Constructs a copy of a given marker.
     * @param marker The copied marker.
     */
    public IlvMapMarker(IlvMapMarker marker)
    {
        super(marker);
        setStyle(marker.getStyle());
    }

    /**
     * Constructs a marker with the default size.
     * @param position The position of the marker in the MapPane.
     * @param type     The marker type, one of the IlvMarker types or
     * IlvMarkerCharacter and IlvMarkerImage.
     */
    public IlvMapMarker(IlvPoint position, int type)
    {
        super(position, type);
    }

    /**
     * Constructs a marker.
     * @param position The position of the marker in the MapPane.
     * @param type     The marker type, one of the IlvMarker types or
     * IlvMarkerCharacter and IlvMarkerImage.
     * @param size     The size of the marker.
     */
    public IlvMapMarker(IlvPoint position, int type, int size)
    {
        super(position, type, size);
    }

    /**
     * Constructs an IlvMapMarker from an input stream.
     * @param inputStream The used input stream.
     * @throws IlvReadFileException Occurs when a problem happens during
     * deserialization.
     */
    public IlvMapMarker(IlvInputStream inputStream)
        throws IlvReadFileException
    {
        super(inputStream);
        try {
            // A stream without a style field keeps the marker unstyled until getStyle lazily
            // creates a default one.
            setStyle((IlvMapStyle)inputStream.readPersistentObject(STYLE_KEY));
        } catch (IlvFieldNotFoundException e){}
    }

    public void write(IlvOutputStream outputStream)
        throws IOException
    {
        super.write(outputStream);
        if (pointStyle != null) {
            outputStream.write(STYLE_KEY, pointStyle);
        }
    }

    StyleListener getStyleListener()
    {
        if (styleListener == null) {
            styleListener = new StyleListener() {
                    public void styleChanged(StyleEvent e) {
                        if ("size".equals(e.getAttribute())) {
                            // These are applied to the superclass directly. Using the public
                            // setters would write back into the style and fire this listener
                            // again.
                            applySize(((Integer)e.getNewValue()).intValue());
                        }
                        if ("type".equals(e.getAttribute())) {
                            applyType(((Integer)e.getNewValue()).intValue());
                        }
                        if ("foreground".equals(e.getAttribute())) {
                            applyForeground((Color)e.getNewValue());
                        }
                    }
                };
        }
        return styleListener;
    }

    public Color getForegound() {
        return getPointStyle().getForeground();
    }
    
    public void setForeground(Color foreground) {
        // Public setters change only the style; the marker is updated through the listener, so a
        // style shared by several markers updates all of them.
        getPointStyle().setForeground(foreground);        
    }

    void applyForeground(Color foreground) {
        super.setForeground(foreground);
    }

    /**
     * Returns the size of this marker.
     * @return The size of this marker.
     * @see #setSize
     */
    public int getSize(){
        return getPointStyle().getSize();
    }

    /**
     * Sets the size of this marker.
     * @param size The size of this marker.
     * @see #getSize
     */
    public void setSize(int size) {
        getPointStyle().setSize(size);
    }

    void applySize(int size){
        super.setSize(size);
    }

    /**
     * Returns the marker type.
     * @return The marker type.
     * @see #setType
     * @see #IlvMarkerCharacter
     * @see #IlvMarkerImage
     */
    public int getType(){
        return getPointStyle().getType();
    }

    /**
     * Sets the marker type to the argument t_Marker.
     * @param t_Marker The marker type, one of the IlvMarker types or
     *                 IlvMarkerCharacter and IlvMarkerImage, which draw the
     *                 character or image of the point style.
     * @see #getType
     */
    public void setType(int t_Marker){
        getPointStyle().setType(t_Marker);
    }

    void applyType(int t_Marker) {
        super.setType(t_Marker);
    }

    IlvPointStyle getPointStyle()
    {
        return (IlvPointStyle) getStyle();
    }

    public void setStyle(IlvMapStyle s)
    {
        // The listener is fetched before the old style is dropped, so the same instance that was
        // registered is the one removed.
        StyleListener sl = getStyleListener();
        if (pointStyle != null) {
            pointStyle.removeStyleListener(sl);
        }
        pointStyle = (IlvPointStyle) s;
        if (pointStyle != null) {
            pointStyle.addStyleListener(sl);
        }

        // getPointStyle calls getStyle, so passing null installs a fresh default IlvPointStyle by
        // calling back into this method.
        applySize(getPointStyle().getSize());
        applyForeground(getPointStyle().getForeground());
        applyType(getPointStyle().getType());
    }

    public IlvMapStyle getStyle()
    {
        if (pointStyle == null) {
            // This recursive call is safe because the new style is non-null, so the nested
            // setStyle does not reach this line again.
            setStyle(new IlvPointStyle());
        }
        return pointStyle;
    }

    public IlvGraphic copy()
    {
        IlvMapMarker newMarker = new IlvMapMarker(this);
        newMarker.setStyle(getStyle());
        return newMarker;
    }

    public IlvGraphic copy(IlvCoordinateTransformation out)
        throws IlvCoordinateTransformationException
    {
        IlvMarker newMarker = ((IlvMapMarker) this.copy());
        IlvPoint oldPoint = getPoint();
        IlvPoint newPoint = IlvMapUtil.transform(oldPoint, out);
        newMarker.setPoint(newPoint);
        return newMarker;
    }

    public void draw(Graphics g, IlvTransformer t)
    {
        IlvPoint pt = getPoint();
        if (t != null) {
            // The transformer changes the point in place; this relies on getPoint returning a
            // point that may be modified.
            t.apply(pt);
        }
        g.setColor(getForeground());
        // Scale marker if printing.
        if (IlvGraphicUtil.isPrinting(g)) {
           Graphics2D g2 = (Graphics2D) g.create();
           try {
               AffineTransform pat = (AffineTransform)
                   g2.getRenderingHint(IlvPrintUtil.KEY_PRINTING_TRANSFORM);
               if (pat != null) {
                   // Scale around point.
                   g2.translate(pt.x, pt.y);
                   // Dividing out the printing scale around the marker's position keeps its
                   // printed size equal to its size on screen.
                   g2.scale(1 / pat.getScaleX(), 1 / pat.getScaleY());
                   g2.translate(-pt.x, -pt.y);
               }
               drawByType(g2, pt, getType(), getSize());
           } finally {
               g2.dispose();
           }
        } else {
            drawByType(g, pt, getType(), getSize());
        }
    }

    private void updateGlyph(int size){
        char chr = '@';
        Font f = new java.awt.Font("Arial", java.awt.Font.PLAIN, 12);
        if (getStyle() instanceof IlvPointStyle){
            IlvPointStyle style = (IlvPointStyle) getStyle();
            chr = style.getChar();
            f = style.getFont();
        }

        // The glyph bounds are measured again only when the font, character or size changes. The
        // font is compared by reference.
        if (f != glyphFont || chr != glyphChar || size != glyphSize) {
            
            FontRenderContext frc = new FontRenderContext(null, true, true);
            glyphChars[0] = chr;
            GlyphVector gv = f.createGlyphVector(frc, glyphChars);
            Rectangle2D b = gv.getVisualBounds();
            glyphOffsetX = b.getX();
            glyphOffsetY = b.getY();
            // The glyph is fitted into a 2*size square while keeping its proportions. For size 5
            // and bounds 8 by 12, scale = min(10/8, 10/12) ≈ 0.83.
            scale = Math.min((2 * size) / b.getWidth(),
                             (2 * size) / b.getHeight());
            glyphFont = f;
            glyphSize = size;
            glyphChar = chr;
        }
    }

    private void drawByType(Graphics g, IlvPoint pt, int type, int size) {
        // The character and image types are tested as bits before the standard marker types. If
        // both bits are set, the character wins.
        if ((type & IlvMarkerCharacter) != 0) {    
            updateGlyph(size);
            
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setFont(glyphFont);
            // This places the glyph's visual top-left corner at (x - size, y - size), so it is
            // centred on the point.
            g2d.translate(pt.x - size, pt.y - size);               
            g2d.scale(scale, scale);
            g2d.translate(-glyphOffsetX, -glyphOffsetY);
            g2d.drawChars(glyphChars, 0, 1, 0, 0);
            g2d.dispose();
        } else if ((type & IlvMarkerImage) != 0) {
            if (getStyle() instanceof IlvPointStyle) {
                Image img = ((IlvPointStyle) getStyle()).getImage();
                if (img != null) {
                    int w = img.getWidth(null);
                    int h = img.getHeight(null);

                    int mw, mh;
                    // The longer side of the image becomes 2*size and the other side keeps the
                    // aspect ratio. For example, 100x50 at size 10 is drawn 20x10.
                    if (w > h) {
                        mw = 2 * size;
                        mh = (int)(2.0 * size * h / w);
                    } else {
                        mw = (int)(2.0 * size * w / h);
                        mh = 2 * size;
                    }
                    g.drawImage(img,
                                (int) (pt.x - mw / 2),
                                (int) (pt.y - mh / 2),
                                mw, mh, null);
                }
            }
        } else {
            IlvMarker.DrawMarker(g, pt, type, size);
        }
    }

    public IlvMapGeometry makeGeometry() {
        IlvPoint p = getPoint();
        // Y goes downward from top while geographical Y goes upward
        IlvCoordinate coord = new IlvCoordinate(p.x, -p.y);
        return new IlvMapPoint(coord);
    }
}
