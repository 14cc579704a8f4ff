package ilog.views.maps.graphic;

import ilog.views.IlvFontInterface;
import ilog.views.IlvGraphic;
import ilog.views.IlvLabelInterface;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvToolkit;
import ilog.views.IlvTransformer;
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
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A multi-line text graphic anchored either on a point (anchor set) or inscribed in a rectangle
 * (rectAnchor set); exactly one of the two is non-null. Anchor and rectangle are kept in the
 * label's own space, and transform maps that space to map coordinates.
 */
public class IlvMapLabel
        extends IlvGraphic
        implements IlvFontInterface,
        IlvLabelInterface {
    /**
     * Label-to-map transform. Getters copy it so callers never alter it through a returned value.
     */
    private _IlvAffineTransform transform = new _IlvAffineTransform();
    private _IlvAffineTransform spareTransform = new _IlvAffineTransform();
    // ___________________________________________________________________ //
    // Members initialized in the constructors
    private IlvPoint anchor;
    /**
     * One entry per non-empty line of label; lineBounds and lineScales must always have the same
     * length as this array.
     */
    private String[] lines;
    private String label;
    private IlvRect[] lineBounds;
    /**
     * Only allocated in rect mode; layoutLines writes it without a null check, so it must be
     * re-created whenever lines changes while rectAnchor is set.
     */
    private float[] lineScales;
    private IlvRect layoutBounds = new IlvRect();
    /**
     * Cache flag for layoutLines. Every setter that changes text, font, alignment, spacing or
     * metrics clears it; layoutLines mutates lineBounds in place, so reusing stale bounds would
     * shift lines twice.
     */
    private boolean layoutValid = false;

    // If different then null we are in rect mode
    private IlvRect rectAnchor = null;

    // Attachment of the text relative to the anchor point.
    private int attachment = 16;

    // Offset between the anchor and the text
    private IlvPoint offset;

    private Paint backgroundPaint = null;
    private Paint strokePaint = null;
    private Paint fillPaint = Color.black;
    private Paint framePaint = null;

    // Text alignment: LEFT, CENTER, RIGHT
    private int alignment = 2;

    // Interline between 2 lines
    private float interline = 1.0f;
    // Font of the label
    private Font font = IlvToolkit.defaultFont;

    // Interior margin
    private float innerMargin = 0f;

    // Anti-aliasing
    private boolean antialiasing;
    /**
     * Changing antialiasing or fractional metrics changes glyph widths, so glyphContext is rebuilt
     * whenever either flag changes.
     */
    private boolean fractionalMetrics;
    private FontRenderContext glyphContext; // used to measure and outline the glyphs

    // Minimum height when painting the graphic
    private int minimumHeight = 0;

    // Maximum label height.
    private int maximumHeight = Integer.MAX_VALUE;

    // Maximum character height.
    private int maximumLineHeight = Integer.MAX_VALUE;

    // Misc fields points, ...Allow reusable temporary objects for computation
    private Point2D.Float topPoint = new Point2D.Float();
    /**
     * Shared scratch points reused by computeScale, checkMinimumHeight and applyMaximumHeight;
     * these methods overwrite them, so they are not reentrant.
     */
    private Point2D.Float bottomPoint = new Point2D.Float();
    private IlvPoint scaleFactors = new IlvPoint();
    private boolean fitToRect = false;
    /**
     * Ratio of the widest line to the rectangle width from the last fit-to-rect layout, read by
     * paintText to shrink glyphs horizontally.
     */
    private double fitScale;

    public IlvMapLabel(IlvPoint anchor,
                       String label) {
        // Built from the field defaults (both false) because the fields are not yet assigned in
        // the constructor.
        glyphContext = new FontRenderContext(null, antialiasing,
                fractionalMetrics);
        this.offset = new IlvPoint();
        this.label = label;
        // StringTokenizer skips empty tokens, so "a\n\nb" gives two lines and a label of only
        // newlines gives zero lines.
        this.lines = splitLines(label, "\n");
        this.lineBounds = new IlvRect[lines.length];
        this.anchor = new IlvPoint(anchor);
        updateLayout();
    }

    public IlvMapLabel(IlvRect rectAnchor,
                       String label) {
        glyphContext = new FontRenderContext(null, antialiasing,
                fractionalMetrics);
        this.offset = new IlvPoint();
        this.label = label;
        this.lines = splitLines(label, "\n");
        int n = lines.length;
        this.lineBounds = new IlvRect[n];
        // Point mode leaves lineScales null; only rect mode scales lines.
        this.lineScales = new float[n];
        this.rectAnchor = new IlvRect(rectAnchor);
        updateLayout();
    }


    public IlvMapLabel(IlvMapLabel


                               label) {
        glyphContext = new FontRenderContext(null, antialiasing,
                fractionalMetrics);
        this.offset = new IlvPoint();
        // Copies the source transform into this label's own instance rather than sharing it.
        setTransformer(label.getTransformer());

        if (label.anchor != null)
            this.anchor = new IlvPoint(label.anchor);
        else
            this.rectAnchor = new IlvRect(label.rectAnchor);

        // Creating a new String leaves no shared reference between copies; a null label would
        // throw here.
        this.label = new String(label.label);
        this.lines = splitLines(this.label, "\n");
        int n = lines.length;
        this.lineBounds = new IlvRect[n];

        // Re-copies rectAnchor, which the if/else above already set; the array allocation is what
        // matters here.
        if (rectAnchor != null) {
            this.lineScales = new float[n];
            this.rectAnchor = new IlvRect(label.rectAnchor);
        }

        setFont(label.getFont());
        setFillPaint(label.getFillPaint());
        setStrokePaint(label.getStrokePaint());
        setBackgroundPaint(label.getBackgroundPaint());
        setFramePaint(label.getFramePaint());
        setAlignment(label.getAlignment());
        setAntialiasing(label.isAntialiasing());
        setUsingFractionalMetrics(label.isUsingFractionalMetrics());
        setOffset(label.getOffset());
        setAttachment(label.getAttachment());
        setInnerMargin(label.getInnerMargin());
        setInterline(label.getInterline());
        // Uses the misspelled getter, which returns the same value as getMinimumHeight.
        setMinimumHeight(label.getMinimunHeight());
        setMaximumHeight(label.getMaximumHeight());
        setMaximumLineHeight(label.getMaximumLineHeight());
        // Layout must be recomputed after the setters, since the font, alignment and flags all
        // affect line bounds.
        invalidate();
        updateLayout();
    }

    public IlvMapLabel(IlvInputStream istr) throws IlvReadFileException {
        super(istr);
        // Built early with defaults so that nothing reading the context fails; rebuilt below once
        // the flags are read.
        glyphContext = new FontRenderContext(null, antialiasing,
                fractionalMetrics);
        this.offset = new IlvPoint();
        IlvTransformer tx = istr.readTransformer("transformer");
        this.transform = new _IlvAffineTransform(tx);
        try {
            // A stream holds either "anchor" or "rectAnchor"; a missing field means the other
            // mode.
            this.anchor = istr.readPoint("anchor");
        } catch (IlvFieldNotFoundException exc) {
            this.anchor = null;
        }
        try {
            this.rectAnchor = istr.readRect("rectAnchor");
        } catch (IlvFieldNotFoundException exc) {
            this.rectAnchor = null;
        }

        label = istr.readString("label");
        lines = splitLines(label, "\n");
        int n = lines.length;
        lineBounds = new IlvRect[n];

        if (rectAnchor != null) {
            lineScales = new float[n];
        }

        font = istr.readFont("font");

        fillPaint = IlvMapGraphicUtility.ReadPaint("fill", istr);
        strokePaint = IlvMapGraphicUtility.ReadPaint("stroke", istr);
        backgroundPaint = IlvMapGraphicUtility.ReadPaint("background", istr);
        framePaint = IlvMapGraphicUtility.ReadPaint("frame", istr);

        alignment = istr.readInt("alignment");
        antialiasing = istr.readBoolean("antialiasing");
        fractionalMetrics = istr.readBoolean("fractionalMetrics");
        // Must follow the two boolean reads, or glyphs would be measured with the default
        // rendering flags.
        glyphContext = new FontRenderContext(null, antialiasing,
                fractionalMetrics);

        offset = istr.readPoint("offset");
        attachment = istr.readInt("attachment");
        innerMargin = istr.readFloat("margin");
        interline = istr.readFloat("interline");
        minimumHeight = istr.readInt("minimumHeight");
        maximumHeight = istr.readInt("maximumHeight");
        maximumLineHeight = istr.readInt("maximumLineHeight");
        // Older streams may lack "fit"; treat as not fitting.
        try {
            fitToRect = istr.readBoolean("fit");
        } catch (IlvFieldNotFoundException exc) {
            fitToRect = false;
        }
        layoutValid = false;
        updateLayout();
    }

    @Override
    public void write(IlvOutputStream ostr) throws IOException {
        super.write(ostr);
        ostr.write("transformer", transform.toTransformer());
        // Exactly one of the two anchor fields is written, matching the optional reads in the
        // stream constructor.
        if (anchor != null)
            ostr.write("anchor", anchor);
        else if (rectAnchor != null)
            ostr.write("rectAnchor", rectAnchor);
        ostr.write("label", label);
        ostr.write("font", font);
        IlvMapGraphicUtility.WritePaint("fill",
                ostr,
                getFillPaint());
        IlvMapGraphicUtility.WritePaint("stroke",
                ostr,
                getStrokePaint());
        IlvMapGraphicUtility.WritePaint("background",
                ostr,
                getBackgroundPaint());
        IlvMapGraphicUtility.WritePaint("frame",
                ostr,
                getFramePaint());
        ostr.write("alignment", alignment);
        ostr.write("antialiasing", antialiasing);
        ostr.write("fractionalMetrics", fractionalMetrics);
        ostr.write("offset", offset);
        ostr.write("attachment", attachment);
        ostr.write("margin", innerMargin);
        ostr.write("interline", interline);
        ostr.write("minimumHeight", minimumHeight);
        ostr.write("maximumHeight", maximumHeight);
        ostr.write("maximumLineHeight", maximumLineHeight);
        ostr.write("fit", fitToRect);
    }

    // ===================================================================
    // Text painting code.

    /**
     * Returns an array containing the "lines" of a String. The String is cut at
     * the delimiters.
     */
    private static String[] splitLines(String label,
                                       String delimiters) {
        // Each delimiter character is a separator and consecutive delimiters collapse, so no empty
        // line is produced.
        StringTokenizer tok = new StringTokenizer(label, delimiters);
        String[] lines = new String[tok.countTokens()];
        int count = 0;
        while (tok.hasMoreTokens()) {
            lines[count++] = tok.nextToken();
        }
        return lines;
    }

    /**
     * Computes the bounds of a given line using the label font and the
     * FontRenderContext. No transformations has been applied on the resulting IlvRect
     * bounds in this space.
     */
    private IlvRect measureLine(String line,
                                IlvRect bounds) {
        if (bounds == null) {
            bounds = new IlvRect();
        }
        // Logical bounds include ascent and descent, so y is negative (above the baseline) and
        // height is the full line height.
        GlyphVector glyphVector = getFont().createGlyphVector(glyphContext, line);
        Rectangle2D logicalBounds = glyphVector.getLogicalBounds();
        bounds.x = (float) logicalBounds.getX();
        bounds.y = (float) logicalBounds.getY();
        bounds.width = (float) logicalBounds.getWidth();
        bounds.height = (float) logicalBounds.getHeight();
        return bounds;
    }

    /**
     * Layout a label. Each line is laid out sequentialy using the font's
     * interline distance. The bounds of the layout is returned. All the
     * internal members are set up to later draw the label.
     */
    private IlvRect layoutLines() {
        // Returns the same layoutBounds object, which updateLayout later shifts in place.
        if (layoutValid) {
            return layoutBounds;
        }

        float interline = getInterline();

        int n = lines.length;
        // measureLine reuses each existing IlvRect, so bounds from an earlier layout are
        // overwritten, not accumulated.
        for (int i = 0; i < n; i++) {
            String line = lines[i];
            lineBounds[i] = measureLine(line,
                    lineBounds[i]);
        }

        // Point mode: lines stacked under each other and the block is placed against anchor
        // according to attachment.
        if (rectAnchor == null)
        // Text anchored on an IlvPoint
        {
            // First pass gives the width of the widest line.
            float labelW = 0f;
            for (int i = 0; i < lineBounds.length; i++) {
                if (lineBounds[i].width > labelW) {
                    labelW = lineBounds[i].width;
                }
            }

            float x = 0f;
            float y = 0f;
            float h = 0f;

            for (int i = 0; i < lineBounds.length; i++) {
                if (i > 0) {
                    // Extra gap after the previous line. With interline 1.5 and a 20 high line,
                    // diff is 10, so the next line starts 30 below the previous line's top.
                    float diff = lineBounds[i - 1].height * (interline - 1.0f);
                    lineBounds[i].y = lineBounds[i - 1].y + lineBounds[i - 1].height + diff;
                    h += lineBounds[i].height + diff;
                } else {
                    y = lineBounds[i].y;
                    h = lineBounds[i].height;
                }

                // Alignment 0 centers, 2 left-aligns and 4 right-aligns within the widest line;
                // other values leave the measured x.
                switch (getAlignment()) {
                    case 0:
                        lineBounds[i].x = (labelW - lineBounds[i].width) / 2;
                        break;
                    case 2:
                        lineBounds[i].x = x;
                        break;
                    case 4:
                        lineBounds[i].x = labelW - lineBounds[i].width;
                        break;
                }
            }

            // Compute translations depending on attachement.
            float ax = anchor.x;
            float ay = anchor.y;
            float tx = 0f;
            float ty = 0f;
            // Compute x,y offset in respect with
            // alignement and attachement
            switch (getAttachment()) {
                // Attachment codes place the anchor at a corner, edge middle or center of the
                // block; an unknown code leaves tx and ty at 0, so the block's origin sits at the
                // origin.
                case 5:
                    // top left
                    tx = ax - x;
                    ty = ay - y;
                    break;
                case 6:
                    // top right
                    tx = (ax - x) - labelW;
                    ty = ay - y;
                    break;
                case 8:
                    // bottom center
                    tx = (ax - x) - (labelW) / 2;
                    ty = (ay - y) - (h);
                    break;
                case 16:
                    // center
                    tx = (ax - x) - labelW / 2;
                    ty = (ay - y) - h / 2;
                    break;
                case 9:
                    // bottom left
                    tx = (ax - x);
                    ty = (ay - y) - (h);
                    break;
                case 4:
                    // top center
                    tx = (ax - x) - labelW / 2;
                    ty = ay - y;
                    break;
                case 10:
                    // bottom right
                    tx = (ax - x) - labelW;
                    ty = (ay - y) - (h);
                    break;
                case 2:
                    // right middle
                    tx = (ax - x) - labelW;
                    ty = ay - y - h / 2;
                    break;
                case 1:
                    // left middle
                    tx = ax - x;
                    ty = ay - y - h / 2;
                    break;
            }

            // x stays 0, so layoutBounds.x equals tx; y is the first line's (negative) ascent
            // offset.
            layoutBounds.x = x + tx;
            layoutBounds.y = y + ty;
            layoutBounds.width = labelW;
            layoutBounds.height = h;

            // Offset all the lines.
            for (int i = 0; i < lineBounds.length; i++) {
                lineBounds[i].x += tx;
                lineBounds[i].y += ty;
            }
            layoutValid = true;
            return layoutBounds;
        } else
        // Text inscribed in a rectangle
        {
            // Rect mode: lines share the rectangle height and each line is scaled vertically to
            // fit its slot.
            float ax = rectAnchor.x;
            float ay = rectAnchor.y;
            float labelW = rectAnchor.width;
            float labelH = rectAnchor.height;

            layoutBounds.x = ax;
            layoutBounds.y = ay;
            layoutBounds.width = labelW;
            layoutBounds.height = labelH;

            // Height of one line slot. For a 100 high rectangle, 3 lines and interline 1.5, avgH =
            // 100 / (3 + 2*0.5) = 25. With no lines, n is 0 and the loops below do not run.
            float avgH = labelH / (n + (n - 1) * (interline - 1.0f));
            // Gap between slots so that n slots plus gaps fill the height exactly; in the example
            // diff = (100 - 75) / 2 = 12.5.
            float diff = (n > 1) ? ((rectAnchor.height - (n * avgH)) / (n - 1)) : 0f;
            float nw = 0;
            double maxWidth = 0;
            double maxx = 1.0;
            for (int i = 0; i < n; i++) {
                IlvRect lb = lineBounds[i];
                // Factor that maps a measured line height to the slot height; a line 50 high in a
                // 25 slot gets 2, and paintText draws it at 1/2.
                lineScales[i] = lb.height / avgH;
                lb.height /= lineScales[i];
                if (!isFitToRect()) {
                    // Without fitting, the width shrinks by the same factor and the layout may
                    // grow wider than the rectangle; nw sums every widening amount.
                    lb.width /= lineScales[i];
                    if (lb.width > layoutBounds.width) {
                        nw += lb.width - layoutBounds.width;
                        layoutBounds.width = lb.width;
                    }
                } else {
                    if (lb.width > maxWidth) {
                        maxWidth = Math.max(maxWidth, lb.width);
                        // Fit mode: maxx becomes widest line width over rectangle width, so every
                        // line is divided by it and the widest one fits exactly.
                        maxx = maxWidth / layoutBounds.width;
                    }
                }
            }
            fitScale = maxx;
            if (isFitToRect()) {
                for (int i = 0; i < n; i++) {
                    IlvRect lb = lineBounds[i];
                    lb.width = (float) (lb.width / maxx);
                }
            }
            if (!isFitToRect()) {
                // Widened layout is spread around the rectangle per alignment: centered half each
                // side, right-aligned all to the left.
                switch (getAlignment()) {
                    case 0:
                        layoutBounds.x -= nw / 2;
                        break;
                    case 2:
                        layoutBounds.x = ax;
                        break;
                    case 4:
                        layoutBounds.x -= nw;
                        break;
                }
            }
            for (int i = 0; i < n; i++) {
                IlvRect lb = lineBounds[i];
                // Slots start at the rectangle top, not at the font ascent, because paintText adds
                // the ascent back when drawing.
                lb.y = ay;
                ay += (avgH + diff);
                switch (getAlignment()) {
                    case 0:
                        lineBounds[i].x = layoutBounds.x + (layoutBounds.width
                                - lineBounds[i].width) / 2;
                        break;
                    case 2:
                        lb.x = layoutBounds.x;
                        break;
                    case 4:
                        lineBounds[i].x = layoutBounds.x + layoutBounds.width - lineBounds[i].width;
                        break;
                }

            }
            layoutValid = true;
            return layoutBounds;
        }
    }

    /**
     * Update the layout bounds of the object. Perform appropriate translations
     * of line bounds.
     */
    private void updateLayout() {
        float tx = 0f;
        float ty = 0f;
        // Bounds include transform and maximum height but not offset, which draw applies; tx and
        // ty here come from those transformed bounds, not from the raw layout.
        _IlvAffineTransform boundsTransform = copyTransform();
        applyMaximumHeight(boundsTransform);
        IlvRect bounds = transformRect(layoutLines(), boundsTransform);
        if (anchor != null) {
            float ax = anchor.x;
            float ay = anchor.y;
            // Compute x,y offset in respect with
            // alignement and attachement
            switch (getAttachment()) {
                case 5:
                    // top left
                    tx = ax - bounds.x;
                    ty = ay - bounds.y;
                    break;
                case 6:
                    // top right
                    tx = (ax - bounds.x) - bounds.width;
                    ty = ay - bounds.y;
                    break;
                case 8:
                    // bottom center
                    tx = (ax - bounds.x) - (bounds.width) / 2;
                    ty = (ay - bounds.y) - (bounds.height);
                    break;
                case 16:
                    // center
                    tx = (ax - bounds.x) - bounds.width / 2;
                    ty = (ay - bounds.y) - bounds.height / 2;
                    break;
                case 9:
                    // bottom left
                    tx = (ax - bounds.x);
                    ty = (ay - bounds.y) - (bounds.height);
                    break;
                case 4:
                    // top center
                    tx = (ax - bounds.x) - bounds.width / 2;
                    ty = ay - bounds.y;
                    break;
                case 10:
                    // bottom right
                    tx = (ax - bounds.x) - bounds.width;
                    ty = (ay - bounds.y) - (bounds.height);
                    break;
                case 2:
                    // right middle
                    tx = (ax - bounds.x) - bounds.width;
                    ty = ay - bounds.y - bounds.height / 2;
                    break;
                case 1:
                    // left middle
                    tx = ax - bounds.x;
                    ty = ay - bounds.y - bounds.height / 2;
                    break;
            }
        }

        // In point mode layoutLines already placed the block against anchor; these shifts are
        // added on top of that placement when layout is recomputed. In rect mode tx and ty stay 0.
        layoutLines();

        layoutBounds.x += tx;
        layoutBounds.y += ty;
        int len = lineBounds.length;
        for (int i = 0; i < len; i++) {
            IlvRect bbox = lineBounds[i];
            bbox.x += tx;
            bbox.y += ty;
        }
    }

    /**
     * Compute the bounding box of the anchored text. Apply all the
     * transformations including zoom and rect anchors.
     */
    public IlvRect boundingBox(IlvTransformer tx) {
        // Works on a copy so that the maximum height scaling and the offset never alter the stored
        // transform.
        _IlvAffineTransform transform = copyTransform();
        if (tx != null) {
            transform.concatenate(tx);
        }
        // Must run before layoutLines: it can clear layoutValid, forcing a fresh layout.
        applyMaximumHeight(transform);
        IlvRect b = layoutLines();
        // Offset is applied after the view transform, so it is measured in view units.
        transform.translate(offset.x, offset.y);

        return transformRect(b,
                transform);
    }

    private IlvRect transformRect(IlvRect b,
                                  _IlvAffineTransform transform) {
        Shape shape = new Rectangle2D.Float(b.x,
                b.y,
                b.width,
                b.height);
        // Bounds of the transformed shape, so a rotated label yields the axis-aligned box
        // enclosing it.
        shape = transform.createTransformedShape(shape);
        Rectangle2D rect = shape.getBounds2D();
        return new IlvRect((float) rect.getX(),
                (float) rect.getY(),
                (float) rect.getWidth(),
                (float) rect.getHeight());
    }

    private void paintBackground(Graphics g,
                                 _IlvAffineTransform transform) {
        Paint bckPaint = getBackgroundPaint();
        Paint frmPaint = getFramePaint();
        if (bckPaint == null && frmPaint == null) {
            return;
        }
        // Drawing requires a Graphics2D; any other Graphics throws ClassCastException.
        Graphics2D g2D = (Graphics2D) g;

        IlvRect b = layoutLines();
        Shape shape = new Rectangle2D.Float(b.x,
                b.y,
                b.width,
                b.height);

        shape = transform.createTransformedShape(shape);

        if (bckPaint != null) {
            g2D.setPaint(bckPaint);
            g2D.fill(shape);
        }

        if (frmPaint != null) {
            g2D.setPaint(frmPaint);
            g2D.draw(shape);
        }
    }

    /**
     * Outlines the layout in blue, each line in green and the anchor rectangle in red.
     */
    private void drawBounds(Graphics2D g2D,
                            _IlvAffineTransform transform) {
        IlvRect b = layoutLines();

        g2D.setColor(Color.blue);
        Shape shape = new Rectangle2D.Float(b.x,
                b.y,
                b.width,
                b.height);
        shape = transform.createTransformedShape(shape);
        g2D.draw(shape);

        int len = lineBounds.length;
        for (int i = 0; i < len; i++) {
            IlvRect bb = lineBounds[i];
            shape = new Rectangle2D.Float(bb.x,
                    bb.y,
                    bb.width,
                    bb.height);
            shape = transform.createTransformedShape(shape);
            g2D.setColor(Color.green);
            g2D.draw(shape);
        }

        if (rectAnchor != null) {
            g2D.setColor(Color.red);
            shape = new Rectangle2D.Float(rectAnchor.x,
                    rectAnchor.y,
                    rectAnchor.width,
                    rectAnchor.height);
            shape = transform.createTransformedShape(shape);
            g2D.draw(shape);
        }
    }

    private void paintText(Graphics2D g2D,
                           _IlvAffineTransform transform) {
        AffineTransform ttx = null;
        Font font = getFont();

        int len = lineBounds.length;
        // Computed but not used for drawing; fit mode uses fitScale from the layout instead.
        double fs = 1.0;
        if (isFitToRect()) {
            double ww = 0;
            for (int i = 0; i < len; i++) {
                ww = Math.max(ww, lineBounds[i].width);
            }
            fs = ww / layoutBounds.width;
        }
        for (int i = 0; i < len; i++) {
            IlvRect bb = lineBounds[i];
            float bbx = bb.x;
            float bby = bb.y;

            String text = lines[i];
            GlyphVector glyphVector = font.createGlyphVector(glyphContext,
                    text);
            // Glyph outlines sit on the baseline, so the ascent is added to move from the line's
            // top to its baseline.
            Shape shape = glyphVector.getOutline(bbx,
                    bby + font.
                            getLineMetrics(text,
                                    glyphContext).
                            getAscent());

            ttx = transform;
            if (rectAnchor != null) {
                // Copies the transform per line so one line's scale does not carry over to the
                // next.
                ttx = new _IlvAffineTransform(transform);
                // Apply a scale transformation
                double scalay = 1.0 / lineScales[i];
                double sx;
                if (!isFitToRect()) {
                    sx = scalay;
                } else {
                    sx = 1.0 / fitScale;
                }
                // Scales about the line's top-left point (bbx, bby), so the line stays in its slot
                // while its size changes.
                ttx.concatenate(new AffineTransform(sx,
                        0.0,
                        0.0,
                        scalay,
                        bbx - sx * bbx,
                        bby - scalay * bby));
            }

            shape = ttx.createTransformedShape(shape);
            Paint fillp = getFillPaint();
            if (fillp != null) {
                g2D.setPaint(fillp);
                g2D.fill(shape);
            }

            Paint strokep = getStrokePaint();
            if (strokep != null) {
                g2D.setPaint(strokep);
                g2D.draw(shape);
            }
        }
    }

    /**
     * Returns the view scale along the box's vertical and horizontal axes as square roots of
     * squared-length ratios. The shared scaleFactors object is overwritten on every call. Its x
     * holds the vertical factor and y the horizontal one.
     */
    private IlvPoint computeScale(_IlvAffineTransform transform) {
        IlvRect b = boundingBox();
        Point2D.Float pt1 = topPoint;
        Point2D.Float pt2 = bottomPoint;
        pt1.x = b.x + b.width / 2;
        pt1.y = b.y;
        pt2.x = b.x + b.width / 2;
        pt2.y = b.y + b.height;

        // Zero height or width makes l1 zero and the ratio infinite or NaN.
        double l1 = (pt1.x - pt2.x) * (pt1.x - pt2.x) + (pt1.y - pt2.y) * (pt1.y - pt2.y);

        transform.transform(pt1, pt1);
        transform.transform(pt2, pt2);

        double l2 = (pt1.x - pt2.x) * (pt1.x - pt2.x) + (pt1.y - pt2.y) * (pt1.y - pt2.y);
        double sy = l2 / l1;

        pt1.x = b.x;
        pt1.y = b.y + b.height / 2;
        pt2.x = b.x + b.width;
        pt2.y = b.y + b.height / 2;

        l1 = (pt1.x - pt2.x) * (pt1.x - pt2.x) + (pt1.y - pt2.y) * (pt1.y - pt2.y);

        transform.transform(pt1, pt1);
        transform.transform(pt2, pt2);

        l2 = (pt1.x - pt2.x) * (pt1.x - pt2.x) + (pt1.y - pt2.y) * (pt1.y - pt2.y);

        double sx = l2 / l1;
        scaleFactors.x = (float) Math.sqrt(sy);
        scaleFactors.y = (float) Math.sqrt(sx);
        return scaleFactors;
    }

    /**
     * Shrinks the drawing toward the inside of its box so margin view units stay free on each
     * side; margins of zero or less do nothing.
     */
    private void applyInnerMargin(_IlvAffineTransform transform) {
        // Interior margin
        float margin = getInnerMargin();
        if (margin <= 0f) {
            return;
        }

        IlvRect b = layoutLines();
        IlvRect nb = new IlvRect(b);

        IlvPoint s = computeScale(transform);
        // Margin is in view units, so it is divided by the scale to get label units; at scale 2 a
        // margin of 4 becomes 2.
        float tx = margin / s.x;
        float ty = margin / s.y;

        nb.x += tx;
        nb.y += ty;
        nb.width -= (2 * tx);
        nb.height -= (2 * ty);

        _IlvAffineTransform ctx = new _IlvAffineTransform();

        _IlvAffineTransform.createFit(b,
                nb,
                ctx);
        transform.concatenate(ctx);
    }

    /**
     * Returns false when the transformed box height is below minimumHeight view units; zero or
     * negative disables the check. Compares squared lengths to avoid a square root.
     */
    private boolean checkMinimumHeight(IlvRect b,
                                       _IlvAffineTransform transform) {

        int minHeight = getMinimumHeight();
        if (minHeight <= 0) {
            return true;
        }

        Point2D.Float pt1 = topPoint;
        Point2D.Float pt2 = bottomPoint;
        pt1.x = b.x + b.width / 2;
        pt1.y = b.y;
        pt2.x = b.x + b.width / 2;
        pt2.y = b.y + b.height;

        transform.transform(pt1, pt1);
        transform.transform(pt2, pt2);

        if ((double) ((pt1.x - pt2.x) * (pt1.x - pt2.x) + (pt1.y - pt2.y) * (pt1.y - pt2.y)) < minHeight * minHeight) {
            return false;
        }

        return true;
    }

    /**
     * Scales the transform about the anchor point or the rectangle center so the label is at most
     * maximumHeight view units tall, or each line at most maximumLineHeight. Only one of the two
     * limits is ever applied.
     */
    private void applyMaximumHeight(_IlvAffineTransform transform) {
        // Maximum height
        IlvRect b = layoutLines();

        Point2D.Float pt1 = topPoint;
        Point2D.Float pt2 = bottomPoint;
        pt1.x = b.x + b.width / 2;
        pt1.y = b.y;
        pt2.x = b.x + b.width / 2;
        pt2.y = b.y + b.height;

        transform.transform(pt1, pt1);
        transform.transform(pt2, pt2);

        double diff = Math.sqrt((pt1.x - pt2.x) * (pt1.x - pt2.x) + (pt1.y - pt2.y) * (pt1.y - pt2.y));

        if (diff > getMaximumHeight()) {
            // A 200 high label with a limit of 50 gets scale 0.25.
            float scale = (float) getMaximumHeight() / (float) diff;
            double x, y;
            if (anchor != null) {
                x = anchor.x;
                y = anchor.y;
            } else {
                x = rectAnchor.x + rectAnchor.width / 2;
                y = rectAnchor.y + rectAnchor.height / 2;
            }

            transform.concatenate(new _IlvAffineTransform(scale,
                    0.0,
                    0.0,
                    scale,
                    x - scale * x,
                    y - scale * y));
            layoutValid = false;
        } else {
            // Average line height. With zero lines this divides by zero and gives infinity or NaN.
            diff /= lines.length;
            if (diff > getMaximumLineHeight()) {
                float scale = (float) getMaximumLineHeight() / (float) diff;

                double x, y;
                if (anchor != null) {
                    x = anchor.x;
                    y = anchor.y;
                } else {
                    x = rectAnchor.x + rectAnchor.width / 2;
                    y = rectAnchor.y + rectAnchor.height / 2;
                }

                transform.concatenate(new _IlvAffineTransform(scale,
                        0.0,
                        0.0,
                        scale,
                        x - scale * x,
                        y - scale * y));
                layoutValid = false;
            }
        }
    }

    /**
     * Only the minimum height decides visibility; the maximum limits only scale the label.
     */
    public boolean isVisible(IlvTransformer v) {
        _IlvAffineTransform vtx = copyTransform();
        if (v != null && !v.isIdentity()) {
            vtx.concatenate(v);
        }
        return checkVisible(vtx);
    }

    private boolean checkVisible(_IlvAffineTransform vtx) {
        IlvRect b = layoutLines();
        return checkMinimumHeight(b,
                vtx);
    }

    public void draw(Graphics g,
                     IlvTransformer v) {
        _IlvAffineTransform vtx = copyTransform();
        if (v != null && !v.isIdentity()) {
            vtx.concatenate(v);
        }

        // Returning here skips painting for labels too small on screen.
        if (!checkVisible(vtx))
        // This only check the height.
        {
            return;
        }

        Graphics2D g2D = (Graphics2D) g;

        // Save the current transform
        AffineTransform oldTx = g2D.getTransform();

        // Order matters: maximum height first, then offset, then background; the margin comes
        // after the background so it shrinks only the text, not the frame.
        applyMaximumHeight(vtx);
        vtx.translate(offset.x, offset.y);
        paintBackground(g2D,
                vtx);

        // Apply the interior margin transformation.
        applyInnerMargin(vtx);

        // Paint text.
        paintText(g2D,
                vtx);

        // Restore the transform
        g2D.setTransform(oldTx);
    }

    /**
     * Concatenates the specified transformation to the transformer of the
     * label and updates the layout.
     */
    public void applyTransform(IlvTransformer tx) {
        if (tx != null) {
            transform.concatenate(tx);
        }
        // Layout depends on the transform through updateLayout's bounds, so the cache is cleared
        // first.
        invalidate();
        updateLayout();
    }

    public IlvGraphic copy() {
        return new IlvMapLabel(this);
    }

    private _IlvAffineTransform copyTransform() {
        return new _IlvAffineTransform(transform);
    }

    /**
     * Returns a copy of the transformer associated with this label.
     */
    public IlvTransformer getTransformer() {
        return transform.toTransformer();
    }

    /**
     * Sets the transformer associated with this label.
     */
    public void setTransformer(IlvTransformer transformer) {
        // Does not clear layoutValid; callers that change the transform then rely on an explicit
        // invalidate.
        this.transform.set(transformer);
    }

    public boolean zoomable() {
        return true;
    }

    public void setOffset(float x,
                          float y) {
        this.offset.x = x;
        this.offset.y = y;
    }

    public void setOffset(IlvPoint offset) {
        setOffset(offset.x,
                offset.y);
    }

    /**
     * Returns the offset.
     */
    public IlvPoint getOffset() {
        // Returns the live field, so changing the result changes the label without clearing the
        // layout.
        return this.offset;
    }

    /**
     * Sets the background paint of the label.
     */
    public void setBackgroundPaint(Paint paint) {
        this.backgroundPaint = paint;
    }

    /**
     * Returns the background paint of the label.
     */
    public Paint getBackgroundPaint() {
        return this.backgroundPaint;
    }

    /**
     * Sets the fill paint of the label.
     */
    public void setFillPaint(Paint fillPaint) {
        this.fillPaint = fillPaint;
    }

    /**
     * Returns the fill paint of the label.
     */
    public Paint getFillPaint() {
        return this.fillPaint;
    }

    /**
     * Sets the stroke paint of the label.
     */
    public void setStrokePaint(Paint paint) {
        // Only this paint setter clears the layout; the other paints never affect bounds.
        this.strokePaint = paint;
        layoutValid = false;
    }

    /**
     * Returns the stroke paint of the label.
     */
    public Paint getStrokePaint() {
        return this.strokePaint;
    }

    /**
     * Sets the frame Paint.
     */
    public void setFramePaint(Paint framePaint) {
        this.framePaint = framePaint;
    }

    /**
     * Returns the frame Paint.
     */
    public Paint getFramePaint() {
        return this.framePaint;
    }

    /**
     * Returns the text alignement.
     */
    public int getAlignment() {
        return this.alignment;
    }

    /**
     * Sets the alignement of a text label.
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
        layoutValid = false;
    }

    /**
     * Returns the font used to paint the label.
     */
    public Font getFont() {
        return this.font;
    }

    /**
     * Sets the font used to paint the label.
     */
    public void setFont(Font font) {
        this.font = font;
        layoutValid = false;
    }

    /**
     * Returns the interline scale for a text label. Default is set to 1.0. The
     * interline is the ratio between the text height and the actual vertical
     * spacing.
     */
    public float getInterline() {
        return this.interline;
    }

    /**
     * Sets the interline scale for a text label. Default is set to 1.0. The
     * interline is the ratio between the text height and the actual vertical
     * spacing.
     */
    public void setInterline(float interline) {
        this.interline = interline;
        layoutValid = false;
    }

    /**
     * Returns the attachment of this label relative to its anchor.
     */
    public int getAttachment() {
        return this.attachment;
    }

    /**
     * Sets the attachment of this label relative to its anchor.
     */
    public void setAttachment(int attachment) {
        this.attachment = attachment;
        layoutValid = false;
    }

    /**
     * Returns the inner margin of the label.
     */
    public float getInnerMargin() {
        return this.innerMargin;
    }

    /**
     * Sets the inner margin. This margin leaves a blank space between the
     * border and the text. It is especially useful when a Paint is set to the
     * background or the frame of the object.
     */
    public void setInnerMargin(float margin) {
        this.innerMargin = margin;
        layoutValid = false;
    }

    /**
     * Sets the label of the shape.
     */
    public void setLabel(String label) {
        this.label = label;
        // Arrays are re-created for the new line count; rect mode also needs lineScales, or
        // layoutLines would fail.
        lines = splitLines(label, "\n");
        lineBounds = new IlvRect[lines.length];
        if (rectAnchor != null) {
            lineScales = new float[lines.length];
        }
        layoutValid = false;
    }

    /**
     * Returns the label of the shape.
     */
    public String getLabel() {
        return this.label;
    }

    public boolean supportMultiline() {
        return true;
    }

    public IlvRect getLabelBBox(IlvTransformer v) {
        return boundingBox(v);
    }

    /**
     * Sets the anti-aliasing mode.
     */
    public void setAntialiasing(boolean antialiasing) {
        if (this.antialiasing == antialiasing) {
            return;
        }
        this.antialiasing = antialiasing;
        this.glyphContext = new FontRenderContext(null,
                this.antialiasing,
                this.fractionalMetrics);
        layoutValid = false;
    }

    /**
     * Returns true is anti-aliasing mode is on.
     */
    public boolean isAntialiasing() {
        return this.antialiasing;
    }

    /**
     * Sets the fractional metrics mode.
     */
    public void setUsingFractionalMetrics(boolean fractionalMetrics) {
        if (this.fractionalMetrics == fractionalMetrics) {
            return;
        }
        this.fractionalMetrics = fractionalMetrics;
        this.glyphContext = new FontRenderContext(null,
                this.antialiasing,
                this.fractionalMetrics);
        layoutValid = false;
    }

    /**
     * Returns true is fractional metrics mode is on.
     */
    public boolean isUsingFractionalMetrics() {
        return this.fractionalMetrics;
    }

    /**
     * Sets the minimum height for the text to be drawn.
     *
     * @see #setMaximumHeight(int)
     */
    public void setMinimumHeight(int minimumHeight) {
        this.minimumHeight = minimumHeight;
        layoutValid = false;
    }

    /**
     * Returns the minimum height for the text to be drawn.
     *
     * @see #getMinimumHeight()
     */
    public int getMinimunHeight() {
        return minimumHeight;
    }

    /**
     * Returns the minimum height for the text to be drawn.
     *
     * @see #getMaximumHeight()
     */
    public int getMinimumHeight() {
        return minimumHeight;
    }

    /**
     * Sets the maximum height for the text to be drawn. May be used with
     * <code>setMinimumHeight</code> so that the label will be displayed only
     * between a certain range of height
     *
     * @see #setMinimumHeight(int)
     */
    public void setMaximumHeight(int maximumHeight) {
        this.maximumHeight = maximumHeight;
        layoutValid = false;
    }

    /**
     * Returns the maximum height for the text to be drawn.
     */
    public int getMaximumHeight() {
        return maximumHeight;
    }

    /**
     * Sets the maximum height for each line to be drawn. May be used with
     * <code>setMinimumHeight</code> so that the label will be displayed only
     * between a certain range of height
     *
     * @see #setMaximumHeight(int)
     */
    public void setMaximumLineHeight(int maximumLineHeight) {
        this.maximumLineHeight = maximumLineHeight;
        layoutValid = false;
    }

    /**
     * Returns the maximum height for each line to be drawn.
     */
    public int getMaximumLineHeight() {
        return maximumLineHeight;
    }

    /**
     * Sets the anchor of the label. The anchor is specified in the map
     * coordinate system. Has no effect on a label anchored on a rectangle.
     */
    public void setAnchor(IlvPoint anchor) {
        // Only acts in point mode. The map point is brought back into label space; a
        // non-invertible transform is only printed and the point is stored untransformed.
        if (this.anchor != null) {
            Point2D.Float p = new Point2D.Float(anchor.x,
                    anchor.y);
            try {
                transform.inverseTransform(p,
                        p);
            } catch (NoninvertibleTransformException exc) {
                System.err.println(exc);
            }
            this.anchor.x = p.x;
            this.anchor.y = p.y;
            invalidate();
            updateLayout();
        }
    }

    /**
     * Returns an IlvPoint object which represents the anchor location in the map
     * coordinate system.
     */
    public IlvPoint getAnchor() {
        if (anchor == null) {
            return null;
        }
        Point2D.Float p = new Point2D.Float(anchor.x,
                anchor.y);
        transform.transform(p,
                p);
        return new IlvPoint((float) p.getX(),
                (float) p.getY());

    }

    /**
     * Sets the rectangular anchor of the label. The rectangle is specified in
     * the map coordinate system and becomes the layout bounding box of the
     * text. Has no effect on a label anchored on a point.
     */
    public void setRectAnchor(IlvRect rectAnchor) {
        // Only acts in rect mode. The four corners are brought into label space and their
        // enclosing box is stored, so under rotation the stored rectangle grows.
        if (this.rectAnchor != null) {
            Point2D.Float p0 = new Point2D.Float(rectAnchor.x,
                    rectAnchor.y);
            Point2D.Float p1 = new Point2D.Float(rectAnchor.x + rectAnchor.width,
                    rectAnchor.y);
            Point2D.Float p2 = new Point2D.Float(rectAnchor.x + rectAnchor.width,
                    rectAnchor.y + rectAnchor.height);
            Point2D.Float p3 = new Point2D.Float(rectAnchor.x,
                    rectAnchor.y + rectAnchor.height);

            try {
                transform.inverseTransform(p0,
                        p0);
                transform.inverseTransform(p1,
                        p1);
                transform.inverseTransform(p2,
                        p2);
                transform.inverseTransform(p3,
                        p3);
            } catch (NoninvertibleTransformException exc) {
                System.err.println(exc);
            }

            float minx = Math.min(Math.min(Math.min(p0.x,
                    p1.x),
                    p2.x),
                    p3.x);
            float miny = Math.min(Math.min(Math.min(p0.y,
                    p1.y),
                    p2.y),
                    p3.y);
            float maxx = Math.max(Math.max(Math.max(p0.x,
                    p1.x),
                    p2.x),
                    p3.x);
            float maxy = Math.max(Math.max(Math.max(p0.y,
                    p1.y),
                    p2.y),
                    p3.y);

            this.rectAnchor.x = minx;
            this.rectAnchor.y = miny;
            this.rectAnchor.width = maxx - minx;
            this.rectAnchor.height = maxy - miny;

            invalidate();
            updateLayout();
        }
    }

    /**
     * Returns an IlvRect object which represents the rect anchor location in the
     * map coordinate system.
     */
    public IlvRect getRectAnchor() {
        // Returns the axis-aligned box around the transformed corners, so it may not equal the
        // rectangle given to setRectAnchor.
        if (rectAnchor == null) {
            return null;
        }

        Point2D.Float p0 = new Point2D.Float(rectAnchor.x,
                rectAnchor.y);
        Point2D.Float p1 = new Point2D.Float(rectAnchor.x + rectAnchor.width,
                rectAnchor.y);
        Point2D.Float p2 = new Point2D.Float(rectAnchor.x + rectAnchor.width,
                rectAnchor.y + rectAnchor.height);
        Point2D.Float p3 = new Point2D.Float(rectAnchor.x,
                rectAnchor.y + rectAnchor.height);

        transform.transform(p0,
                p0);
        transform.transform(p1,
                p1);
        transform.transform(p2,
                p2);
        transform.transform(p3,
                p3);

        float minx = Math.min(Math.min(Math.min(p0.x,
                p1.x),
                p2.x),
                p3.x);
        float miny = Math.min(Math.min(Math.min(p0.y,
                p1.y),
                p2.y),
                p3.y);
        float maxx = Math.max(Math.max(Math.max(p0.x,
                p1.x),
                p2.x),
                p3.x);
        float maxy = Math.max(Math.max(Math.max(p0.y,
                p1.y),
                p2.y),
                p3.y);

        return new IlvRect(minx,
                miny,
                maxx - minx,
                maxy - miny);
    }

    protected void invalidate() {
        layoutValid = false;
    }

    /**
     * Returns true is fitting to rectang is on.
     */
    public boolean isFitToRect() {
        return fitToRect;
    }

    /**
     * Sets the fittting to rectangle mode. If set to true the text is rescaled
     * to reach the width of the rectangle.
     */
    public void setFitToRect(boolean fitToRect) {
        // Clears layoutValid so the new mode is used at the next layout.
        this.fitToRect = fitToRect;
        layoutValid = false;
    }
}
