/*
 * Strokes shapes as a square wave. createWavyOutline flattens the input into straight segments and
 * replaces each with copies of a six-point wave pattern, then createStrokedShape outlines that
 * path with a BasicStroke of the given width. An AddSegmentControl made per outline carries state
 * from one addSegment call to the next: the subpath start, a pending moveTo, the wave phase and a
 * carry point where the next segment resumes. The constructor scales the instance's pattern arrays
 * once, and addSegment resets and reuses the transform field.
 */
package ilog.views.maps.graphic.util;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * A <code>SquareStroke</code> is a stroke which gives a square wave appearance
 * to the shapes it strokes.
 */
public class SquareStroke implements Stroke {

    /**
     * Creates a <code>SquareStroke</code>.
     * 
     * @param width the width of the stroke
     */
    public SquareStroke(float width) {
        this(width,
                DEFAULT_WAVE_LENGTH,
                DEFAULT_WAVE_AMPLITUDE);
    }

    /**
     * Creates a <code>SquareStroke</code>.
     * 
     * @param width the width of the stroke
     * @param waveLength the length of a square wave
     * @param waveAmplitude the amplitude of a square wave
     */
    public SquareStroke(float width, float waveLength, float waveAmplitude) {
        // All three sizes must be strictly positive; a zero wave length would make the repeat
        // count in addSegment infinite.
        if (waveLength <= 0 || waveAmplitude <= 0 || width <= 0) {
            throw new IllegalArgumentException("Arguments should be greater than zero");
        }

        basicStroke = new BasicStroke(width,
                BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_BEVEL);

        // scale wave default pattern
        AffineTransform transform = new AffineTransform();
        // The patterns are drawn for the default length and amplitude of 4, so dividing by the
        // defaults rescales them. Example: length 10, amplitude 6
        // gives x at 0, 5, 10 and y at plus or minus 3.
        transform.setToScale(waveLength / DEFAULT_WAVE_LENGTH,
                waveAmplitude / DEFAULT_WAVE_AMPLITUDE);
        // Scales this instance's own pattern arrays in place, using a local transform rather than
        // the transform field.
        transform.transform(wavePattern,
                0,
                wavePattern,
                0,
                wavePattern.length / 2);
        transform.transform(mirroredWavePattern,
                0,
                mirroredWavePattern,
                0,
                mirroredWavePattern.length / 2);

        this.waveLength = waveLength;
        this.waveAmplitude = waveAmplitude;
        this.width = width;
    }

    @Override
    public Shape createStrokedShape(Shape p) {
        return basicStroke.createStrokedShape(createWavyOutline(p));
    }

    /**
     * Transforms a shape into a wavy-outlined shape.
     * 
     * @param sh the shape to transform
     * @return the transformed shape
     */
    public Shape createWavyOutline(Shape sh) {
        // A flatness of 1.0 turns curves into line segments, so the iterator yields only MOVETO,
        // LINETO and CLOSE; any other type ends in the Error below.
        PathIterator pi = sh.getPathIterator(null,
                1.0);
        float[] seg = new float[6];

        int segType;

        AddSegmentControl control = new AddSegmentControl();
        GeneralPath path = new GeneralPath();
        control.path = path;

        while (!pi.isDone()) {
            segType = pi.currentSegment(seg);
            switch (segType) {
                case PathIterator.SEG_MOVETO :
                    control.startX = seg[0];
                    control.startY = seg[1];
                    control.subpathStartX = control.startX;
                    control.subpathStartY = control.startY;
                    // phaseInverted is not reset here, so a new subpath continues the previous
                    // one's phase; carrying is ignored for the first segment after a moveTo.
                    control.moveToPending = true;
                    break;
                case PathIterator.SEG_LINETO :
                    control.endX = seg[0];
                    control.endY = seg[1];
                    // A LINETO back onto the subpath start is handled like a close, so the wave
                    // ends exactly on that point instead of leaving a carry.
                    control.closing = control.endX == control.subpathStartX
                            && control.endY == control.subpathStartY;
                    addSegment(control);
                    control.moveToPending = false;
                    control.startX = control.endX;
                    control.startY = control.endY;
                    break;
                case PathIterator.SEG_CLOSE :
                    control.closing = true;
                    control.endX = control.subpathStartX;
                    control.endY = control.subpathStartY;
                    addSegment(control);
                    control.moveToPending = false;
                    control.startX = control.subpathStartX;
                    control.startY = control.subpathStartY;
                    break;
                default :
                    throw new Error("Illegal seg type : " + segType);
            }
            pi.next();
        }
        return path;
    }

    /**
     * Adds a wavy segment between two points to the path being built.
     * 
     * @param control the control data
     */
    private void addSegment(AddSegmentControl control) {
        float x1 = control.startX;
        float y1 = control.startY;
        float x2 = control.endX;
        float y2 = control.endY;
        GeneralPath path = control.path;

        // After a carry, the segment starts where the previous wave stopped on its axis rather
        // than at the vertex, so the previous segment's leftover length is skipped.
        if (!control.moveToPending && control.carrying) {
            x1 = control.carryX;
            y1 = control.carryY;
        }

        if (control.moveToPending) {
            control.path.moveTo(x1,
                    y1);
        }

        float[] pattern = wavePattern;
        if (control.phaseInverted) {
            pattern = mirroredWavePattern;
        }

        // A zero-length segment adds only the pending moveTo, since its angle and repeat count
        // would be undefined.
        if (x1 == x2 && y1 == y2) {
            return;
        }

        float segmentLength = (float) Point2D.distance(x1,
                y1,
                x2,
                y2);
        double angle = Math.atan2(y2 - y1,
                x2 - x1);

        // Waves that fit: length 10 with wave length 4 gives fRepeats 2.5 and patterns 2.
        float fRepeats = segmentLength / waveLength;
        int patterns = (int) Math.floor(fRepeats);

        transform.setToScale(UNIT_SCALE,
                UNIT_SCALE);
        transform.translate(x1,
                y1);

        float[] path0 = new float[pattern.length];

        transform.rotate(angle);
        // With at least two whole waves and under half a wave left, waves are stretched to fill
        // the segment: length 41, wave length 4 gives 10.25 repeats, each wave stretched by 1.025,
        // and fRepeats becomes 10 so nothing remains.
        if (patterns > 1 && fRepeats - patterns < 0.5) {
            transform.scale(fRepeats / patterns,
                    1);
            fRepeats = patterns;
        }
        transform.transform(pattern,
                0,
                path0,
                0,
                pattern.length / 2);

        float diffX = x2 - x1;
        float diffY = y2 - y1;
        float grid = (fRepeats);
        // Dividing by fRepeats makes this offset exactly one (possibly stretched) wave along the
        // segment; length 10 with wave length 4 gives 4 units.
        float gridXOffset = diffX / grid;
        float gridYOffset = diffY / grid;
        int points = path0.length / 2;
        transform.setToTranslation(gridXOffset,
                gridYOffset);

        for (int i = 0; i < patterns; i++) {
            for (int j = 0; j < points; j++) {
                path.lineTo(path0[2 * j],
                        path0[2 * j + 1]);
            }
            // Moves the copy one wave on; after the loop path0 holds the next, unfinished wave
            // that the remainder branches draw from.
            transform.transform(path0,
                    0,
                    path0,
                    0,
                    path0.length / 2);
        }

        if (control.closing) {
            // A closing segment must end on the subpath start: over three quarters of a wave left
            // draws five of its six points, over a quarter draws a half wave, less goes straight
            // to the end.
            if (fRepeats - patterns > 0.75) {
                path.lineTo(path0[0],
                        path0[1]);
                path.lineTo(path0[2],
                        path0[3]);
                path.lineTo(path0[4],
                        path0[5]);
                path.lineTo(path0[6],
                        path0[7]);
                path.lineTo(path0[8],
                        path0[9]);
                path.lineTo(x2,
                        y2);
                control.carrying = false;
            } else if (fRepeats - patterns > 0.25) {
                path.lineTo(path0[0],
                        path0[1]);
                path.lineTo(path0[2],
                        path0[3]);
                path.lineTo(path0[4],
                        path0[5]);
                path.lineTo(x2,
                        y2);
                // The half wave ends on the axis after the upper level, so the mirrored pattern
                // keeps the levels alternating.
                control.phaseInverted = !control.phaseInverted;
                control.carrying = false;
            } else {
                path.lineTo(x2,
                        y2);
                control.carrying = false;
            }
        } else {
            // Open segment: with half a wave or more left, a half wave is drawn and the carry is
            // at patterns + 0.5 waves (length 11, wave length 4: 2.75 repeats, carry 10 units
            // along); otherwise the carry is at the end of the last whole wave.
            if (fRepeats - patterns >= 0.5) {
                path.lineTo(path0[0],
                        path0[1]);
                path.lineTo(path0[2],
                        path0[3]);
                path.lineTo(path0[4],
                        path0[5]);
                control.phaseInverted = !control.phaseInverted;
                control.carrying = true;
                control.carryX = x1 + (patterns + 0.5f) * gridXOffset;
                control.carryY = y1 + (patterns + 0.5f) * gridYOffset;
            } else {
                control.carrying = true;
                control.carryX = x1 + patterns * gridXOffset;
                control.carryY = y1 + patterns * gridYOffset;
            }
        }

    }

    /**
     * Returns the length of a square wave.
     * 
     * @return the length of a square wave
     */
    public float getWaveLength() {
        return waveLength;
    }

    /**
     * Returns the amplitude of a square wave.
     * 
     * @return the amplitude of a square wave
     */
    public float getWaveAmplitude() {
        return waveAmplitude;
    }

    /**
     * Returns the width of this stroke
     * 
     * @return the width of this stroke
     */
    public float getWidth() {
        return width;
    }

    private static final float DEFAULT_WIDTH = 1f;

    private static final float DEFAULT_WAVE_LENGTH = 4f;

    private static final float DEFAULT_WAVE_AMPLITUDE = 4.0f;

    /**
     * Six (x, y) points of one default wave: the upper level at half amplitude for the first half
     * length, the lower level for the second, ending on the axis at one wave length.
     */
    private float[] wavePattern = {0f,
            DEFAULT_WAVE_AMPLITUDE / 2,
            DEFAULT_WAVE_LENGTH / 2,
            DEFAULT_WAVE_AMPLITUDE / 2,
            DEFAULT_WAVE_LENGTH / 2,
            0f,
            DEFAULT_WAVE_LENGTH / 2,
            -DEFAULT_WAVE_AMPLITUDE / 2,
            DEFAULT_WAVE_LENGTH,
            -DEFAULT_WAVE_AMPLITUDE / 2,
            DEFAULT_WAVE_LENGTH,
            0f};

    /**
     * Same wave with y negated, used after a half wave so the next wave starts on the lower level.
     */
    private float[] mirroredWavePattern = {0f,
            -DEFAULT_WAVE_AMPLITUDE / 2,
            DEFAULT_WAVE_LENGTH / 2,
            -DEFAULT_WAVE_AMPLITUDE / 2,
            DEFAULT_WAVE_LENGTH / 2,
            0f,
            DEFAULT_WAVE_LENGTH / 2,
            DEFAULT_WAVE_AMPLITUDE / 2,
            DEFAULT_WAVE_LENGTH,
            DEFAULT_WAVE_AMPLITUDE / 2,
            DEFAULT_WAVE_LENGTH,
            0f};

    private float waveLength = DEFAULT_WAVE_LENGTH;

    private float waveAmplitude = DEFAULT_WAVE_AMPLITUDE;

    private static final float UNIT_SCALE = 1f;

    private float width = DEFAULT_WIDTH;

    private BasicStroke basicStroke;

    private AffineTransform transform = new AffineTransform();

    /**
     * Per-outline state shared by createWavyOutline and addSegment; one instance serves every
     * segment of a single shape.
     */
    static class AddSegmentControl {

        float startX;

        float startY;

        float endX;

        float endY;

        float subpathStartX;

        float subpathStartY;

        float carryX;

        float carryY;

        GeneralPath path;

        boolean moveToPending;

        boolean phaseInverted;

        boolean carrying;

        boolean closing;

    }
}
