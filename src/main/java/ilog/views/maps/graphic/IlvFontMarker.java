package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvSelection;
import ilog.views.IlvTransformer;
import ilog.views.IlvUnresizeableDrawSelection;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.internalutil.IlvMapGraphicUtility;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * An IlvGraphic class that displays a marker using a character within a font.
 *
 */
public class IlvFontMarker
    extends IlvGraphic
{

    /**
     * IlvPoint
     */
    private IlvPoint      location = new IlvPoint();

    /**
     * Font used to draw character
     */
    private Font          font;

    /**
     * Character to draw
     */
    private char          character;

    /**
     * antialising
     */
    private boolean       antialiasing = true;

    /**
     * Stroke Paint
     */
    private Paint         strokePaint;

    /**
     * Fill color
     */
    private Paint   fillPaint    = Color.black;

    /**
     * The rotation of this marker, in degrees.
     */
    private double        rotation;

    /**
     * Glyph vector holding the character
     */
    private GlyphVector   glyphVector;

    /**
     * Font render context
     */
    private FontRenderContext fontRenderContext;

    /**
     * Glyph width, computed from the visual bounds of the glyph vector.
     */
    private double        width;

    /**
     * Glyph height, computed from the visual bounds of the glyph vector.
     */
    private double        height;

    /**
     * Checks that the font can display the character.
     *
     * @param font     the specified font
     * @param charcode the specified character code
     * @exception IllegalArgumentException
     *            if the font cannot display the character
     */
    private static void checkDisplayable(Font font, char charcode)
        throws IllegalArgumentException
    {
        if (!font.canDisplay(charcode)) {
            throw new IllegalArgumentException("The specified font "+font+
                                               "\ncannot display the "+
                                               "specified character "+
                                               (int)charcode);
        }
    }

    /**
     * Initializes the object.
     * @param p the specified point
     * @param f the specified font
     * @param s the specified character
     * @param antialiased the antialiased flag
     * @throws IllegalArgumentException
     *      - when the font cannot display the specified character
     */
    private void initialize(IlvPoint p,
                            Font f,
                            char s,
                            boolean antialiased)
        throws IllegalArgumentException
    {
        // The point's coordinates are copied into the marker's own location, so later changes to
        // the caller's point do not move the marker.
        this.location.x        = p.x;
        this.location.y        = p.y;
        this.character         = s;
        this.font              = f;
        this.antialiasing      = antialiased;

        // Validated before the glyph vector is built, so an undisplayable character throws
        // IllegalArgumentException instead of rendering a missing-glyph box.
        checkDisplayable(f, s);

        // The render context uses no transform, with anti-aliasing as requested and fractional
        // metrics on; the glyph vector and its bounds are measured in font units at the origin.
        this.fontRenderContext = new FontRenderContext(null, antialiasing,
                                                       true);
        char[] htab = {s};
        this.glyphVector
            = this.font.createGlyphVector(this.fontRenderContext, htab);
        
        // Width and height are cached here because boundingBox relies on them without recomputing
        // the glyph vector.
        updateBounds();
    }

    /**
     * Constructs a new instance of IlvFontMarker.
     * @param p the specified point
     * @param f the specified font
     * @param s the specified character
     * @throws IllegalArgumentException
     *      - when the font cannot display the character
     */
    public IlvFontMarker(IlvPoint p,
                         Font f,
                         char s)
        throws IllegalArgumentException
    {
        initialize(p,f,s,false);
    }

    /**
     * Constructs a new instance from the specified marker.
     * @param m the marker to clone
     */
    public IlvFontMarker(IlvFontMarker m)
    {
        // Paints and rotation are copied after initialize, which rebuilds the glyph vector from
        // the source's font and character rather than sharing it.
        super(m);
        initialize(m.getPoint(),
                   m.getFont(),
                   m.getChar(),
                   m.isAntialiasing());

        this.rotation    = m.rotation;
        this.strokePaint = m.strokePaint;
        this.fillPaint   = m.fillPaint;
    }

    /**
     * The constructor used by an input stream. Invokes the corresponding
     * superclass constructor.
     * @param input The input stream to read the definition of this object
     *        from.
     * @exception IlvReadFileException Thrown if a problem occurs while
     *            reading in the object.
     */
    public IlvFontMarker(final IlvInputStream input) throws IlvReadFileException {
        super(input);
        // Fields are read in the same order write emits them: point, font, character, antialiased,
        // then angle.
        initialize(input.readPoint("point"),
                   input.readFont("font"),
                   (char)(input.readInt("character")),
                   input.readBoolean("antialiased"));
        
        // "fill" and "stroke" are written only when non-null, so a missing field means the paint
        // was null and must stay null here, not default to black.
        rotation = input.readDouble("angle");
        try {
            fillPaint = IlvMapGraphicUtility.ReadPaint("fill", input);
        }
        catch (IlvFieldNotFoundException e1) {
            // field "fill" is not set, set fillPaint to null
            fillPaint = null;
        }
        try {
            strokePaint = IlvMapGraphicUtility.ReadPaint("stroke", input);

        }
        catch (IlvFieldNotFoundException e1) {
            // field "stroke" is not set, set strokePaint to null
            strokePaint = null;
        }
    }

    /**
     * Set the location of this marker taken in document coordinates.
     * @param point the specified point
     */
    public void setPoint(IlvPoint point) {
        this.location.x = point.x;
        this.location.y = point.y;
    }

    /**
     * Get the location of this marker in document coordinates.
     * @return the location of this marker in document coordinates.
     */
    public IlvPoint getPoint() {
        return location;
    }

    /**
     * Set the font. The current character must be displayable in the
     * specified font.
     * @param font the specified font.
     * @throws IllegalArgumentException
     *      - when the font cannot display the current character.
     */
    public void setFont(Font font) throws IllegalArgumentException {
        // The check comes before assignment, so a rejected font leaves the marker unchanged.
        checkDisplayable(font, this.character);
        this.font = font;
        // The glyph vector must be rebuilt for the new font or draw and boundingBox would still
        // show the old glyph.
        this.glyphVector
            = this.font.createGlyphVector(this.fontRenderContext,
                                          new char[] {this.character});
        updateBounds();
    }

    /**
     * Get the font.
     * @return the font
     */
    public Font getFont() {
        return this.font;
    }

    /**
     * Set the character. The character must be displayable in the
     * current font.
     * @param character the character.
     * @throws IllegalArgumentException
     *      - when the current font cannot display the character.
     */
    public void setChar(char character) {
        // The check comes before assignment, so a rejected character leaves the marker unchanged.
        checkDisplayable(this.font, character);
        this.character = character;
        this.glyphVector
            = this.font.createGlyphVector(this.fontRenderContext,
                                          new char[] {this.character});
        updateBounds();
    }

    /**
     * Get the character.
     * @return the character
     */
    public char getChar() {
        return this.character;
    }

    /**
     * Set the anti-aliasing flag.
     * @param antialiasing the anti-aliasing flag.
     */
    public void setAntialiasing(boolean antialiasing) {
        // Only the render context is replaced; the current glyph vector keeps its old settings
        // until the font or character is next set.
        if (this.antialiasing == antialiasing)
            return;
        this.antialiasing      = antialiasing;
        this.fontRenderContext = new FontRenderContext(null, antialiasing,
                                                       true);
    }

    /**
     * Get the state of the anti-aliasing flag.
     * @return the anti-aliasing flag
     */
    public boolean isAntialiasing() {
        return this.antialiasing;
    }

    /**
     * Writes out this object and all of its associated objects to the output
     * stream object referenced by 'output'.
     * @param output the stream to write this object to.
     * @exception IOException Thrown if a problem occurs while
     *            writing this object.
     */
    @Override
    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        
        output.write("point", location);
        output.write("font", font);
        output.write("character", character);
        output.write("antialiased", antialiasing);
        output.write("angle", rotation);
        
        // Null paints are skipped so the reading constructor's IlvFieldNotFoundException path
        // restores them as null.
        if (fillPaint != null) {
            IlvMapGraphicUtility.WritePaint("fill", output, fillPaint);
        }
        if (strokePaint != null) {
            IlvMapGraphicUtility.WritePaint("stroke", output, strokePaint);
        }
    }

    @Override
    public IlvGraphic copy() {
        return new IlvFontMarker(this);
    }

    @Override
    public void draw(Graphics g, IlvTransformer trans) {
        IlvPoint p;
        // The stored location is copied before transforming, so drawing never moves the marker in
        // document coordinates.
        if ((trans != null) && !trans.isIdentity())
        {
            p = new IlvPoint(location);
            trans.apply(p);
        }
        else
            p = location;

        // The glyph outline lies around its baseline origin; the translation below moves the
        // centre of its visual bounds onto the transformed point, e.g. bounds (2,-10,8,12) at
        // p=(100,50) give a translation of (94,46).
        Rectangle2D rect = glyphVector.getVisualBounds();
        double bx   = rect.getX();
        double by   = rect.getY();
        double bw   = rect.getWidth();
        double bh   = rect.getHeight();
        Shape shape = glyphVector.getOutline();

        Graphics2D g2d = (Graphics2D)g;
        double bb1 = bx + bw / 2;
        double bb2 = by + bh / 2;
        double tx  = p.x - bb1;
        double ty  = p.y - bb2;
        AffineTransform at = g2d.getTransform();

        // Compute rotation and fill shape with selected paint
        double theta = rotation * Math.PI / 180.;
        // The rotation is about the glyph's visual centre in its own coordinates, so the marker
        // spins in place rather than around its baseline origin.
        if (theta != 0) {
            AffineTransform rotate = new AffineTransform();
            rotate.rotate(theta, bb1, bb2);
            shape = rotate.createTransformedShape(shape);
        }
        // Only a translation is applied to the graphics, never the view transformer's scale, so
        // the glyph keeps its font size at every zoom level.
        g2d.translate(tx, ty);

        if (fillPaint != null) {
            g2d.setPaint(fillPaint);
            g2d.fill(shape);
        }

        if (strokePaint != null) {
            g2d.setPaint(strokePaint);
            g2d.draw(shape);
        }
        // The saved transform is restored so the translation does not leak into later drawing on
        // the same Graphics.
        g2d.setTransform(at);
    }

    /**
     * Only the size is kept; the offset of the visual bounds is not needed because boundingBox
     * centres the box on the location.
     */
    private void updateBounds() {
        Rectangle2D rect = glyphVector.getVisualBounds();
        width  = rect.getWidth();
        height = rect.getHeight();
    }
    
    @Override
    public void applyTransform(IlvTransformer trans) {
        if (trans != null) {
            // Only the anchor point is transformed; the glyph size and rotation stay as set,
            // matching zoomable() returning false.
            trans.apply(location);
        }
    }

    /**
     * Sets the Stroke Paint for this Font marker.
     * @param strokePaint Stroke paint to apply.
     */
    public void setStrokePaint(Paint strokePaint) {
        this.strokePaint = strokePaint;
    }

    /**
     * Returns the Stroke paint of this marker.
     * @return The stroke paint of this Marker.
     */
    public Paint getStrokePaint() {
        return strokePaint;
    }

    /**
     * Sets the Fill Paint for this Font Marker.
     * @param fillPaint Fill paint to apply.
     */
    public void setFillPaint(Paint fillPaint) {
        this.fillPaint = fillPaint;
    }

    /**
     * Returns the Fill paint of this marker.
     * @return The fill paint of this Marker.
     */
    public Paint getFillPaint() {
        return fillPaint;
    }

    /**
     * Sets the rotation of the bounding box of this marker.
     * @param rotation The specified rotation.
     */
    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    /**
     * Returns the rotation of this marker.
     * @return The rotation of this marker.
     */
    public double getRotation() {
        return rotation;
    }

    /**
     * Returns the bounding rectangle of this object taking the transformer
     * parameter into account.
     * @param trans The transformer to apply.
     * @return the bounding rectangle of this object
     */
    @Override
    public IlvRect boundingBox(IlvTransformer trans) {
        IlvPoint p;
        if ((trans != null) && !trans.isIdentity())
        {
            p = new IlvPoint(location);
            trans.apply(p);
        }
        else
            p = location;

        // The box is centred on the transformed point and keeps the glyph's unscaled size, the
        // same placement draw uses.
        float x      = (float)(p.x - width/2);
        float y      = (float)(p.y - height/2);
        float width  = (float)this.width;
        float height = (float)this.height;
        IlvRect bbox = new IlvRect();
        
        // For a rotated marker, the four corners are rotated about the box centre and their extent
        // is taken, giving an axis-aligned box that encloses the turned glyph.
        if (rotation != 0) {
            IlvPoint center
                = new IlvPoint(x + width/2,y + height/2);
            // The centre point object is reused to transform each corner in turn; its first value
            // only defines the rotation centre.
            IlvTransformer rotationTransformer
                = new IlvTransformer(center, rotation);
            center.x = x;
            center.y = y;
            rotationTransformer.apply(center);
            float minX = center.x;
            float minY = center.y;
            float maxX = center.x;
            float maxY = center.y;
            center.x = x + width;
            center.y = y;
            rotationTransformer.apply(center);
            if (center.x > maxX)
                maxX = center.x;
            if (center.y > maxY)
                maxY = center.y;
            if (center.x < minX)
                minX = center.x;
            if (center.y < minY)
                minY = center.y;
            center.x = x;
            center.y = y + height;
            rotationTransformer.apply(center);
            if (center.x > maxX)
                maxX = center.x;
            if (center.y > maxY)
                maxY = center.y;
            if (center.x < minX)
                minX = center.x;
            if (center.y < minY)
                minY = center.y;
            center.x = x + width;
            center.y = y + height;
            rotationTransformer.apply(center);
            if (center.x > maxX)
                maxX = center.x;
            if (center.y > maxY)
                maxY = center.y;
            if (center.x < minX)
                minX = center.x;
            if (center.y < minY)
                minY = center.y;
            bbox.x      = minX;
            bbox.y      = minY;
            bbox.width  = maxX - minX;
            bbox.height = maxY - minY;
        }
        else {
            bbox.x      = x;
            bbox.y      = y;
            bbox.width  = width;
            bbox.height = height;
        }
        return bbox;
    }
    
    @Override
    public IlvSelection makeSelection() {
        // The selection cannot resize the marker, since its size comes from the font rather than
        // from the view.
        return new IlvUnresizeableDrawSelection(this);
    }

    @Override
    public boolean zoomable() {
        // Returning false tells the manager that the drawn size does not scale with the
        // transformer.
        return false;
    }
}
