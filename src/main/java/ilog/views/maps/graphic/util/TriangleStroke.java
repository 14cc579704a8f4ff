package ilog.views.maps.graphic.util;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * A {@link Stroke} modifier that draws an outline as if it were running through a wave.
 * The wave consists of triangles.
 */

public class TriangleStroke implements Stroke {

  /**
   * Constructor.
   *
   * @param width line width, result of getWidth, must be greater than 0.
   */

  public TriangleStroke(float width)
  {
   this(width, defaultWaveLength, defaultWaveAmplitude);
  }

  /**
   * Constructor.
   *
   * @param width line width, result of getWidth, must be greater than 0.
   * @param waveLength length of the wave, must be greater than 0.
   * @param waveAmplitude amplitude of the wave, must be greater than 0.
   */

  public TriangleStroke(float width, float waveLength, float waveAmplitude)
  {
    // All three values must be positive. A zero waveLength would lead to a division by zero when
    // waves are counted.
    if (waveLength <= 0.f || waveAmplitude <= 0.f || width <= 0.f) {
      throw new IllegalArgumentException(
        "Arguments should be greater than zero");
    }
    ////
    // The wave points are defined in defaultWaveLength/defaultWaveAmplitude space
    // and then scaled into the required space.
    ////
    basicStroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
    AffineTransform transform = new AffineTransform();
    transform.setToScale(waveLength / defaultWaveLength, waveAmplitude / defaultWaveAmplitude);
    // The wave arrays are per-instance fields, so scaling them in place affects only this stroke.
    // For example, waveLength 8 and waveAmplitude 2 give the scale (2, 0.5), so the point (1, 2)
    // becomes (2, 1).
    transform.transform(wavePoints, 0, wavePoints, 0, wavePoints.length / 2);
    transform.transform(flippedWavePoints, 0, flippedWavePoints, 0, flippedWavePoints.length / 2);

    this.waveLength = waveLength;
    this.waveAmplitude = waveAmplitude;
    this.width = width;
  }
  
  /**
   * Create a stroked outline of a Shape. The Shape is wavered using
   * the {@link #createWavyOutline} method and then this Shape is converted
   * into a stroked outline using a BasicStroke with the same line width
   * as a normal outline.
   * 
   * @param shape the Shape to stroke
   * @return the wavered and stroked Shape
   * 
   * @see BasicStroke
   */

  public Shape createStrokedShape(Shape shape)
  {
    // The outline is made wavy first and then given its width. Doing it the other way round would
    // make the edges of the thick outline wavy instead of its centre line.
    return basicStroke.createStrokedShape(createWavyOutline(shape));
  }

  /**
   * Create a wavered transformation of a Shape. The Shape is converted
   * into a GeneralPath by connecting wave segments in straight lines.
   * 
   * @param shape the Shape to stroke
   * @return the wavered Shape filled with straight lines; not guaranteed
   *   to be of the same class.
   */

  public Shape createWavyOutline(Shape shape)
  {
    // A flatness of 1 turns curves into straight lines, so only MOVETO, LINETO and CLOSE segments
    // can appear below.
    PathIterator pathIterator = shape.getPathIterator(null, 1);
    float[] coords = new float[6];
    int seg = 0;
    AddSegmentControl control = new AddSegmentControl();
    GeneralPath path = new GeneralPath();
    control.path = path;

    while (!pathIterator.isDone()) {
      seg = pathIterator.currentSegment(coords);
      switch (seg) {
      case PathIterator.SEG_MOVETO:
        control.currentX = coords[0];
        control.currentY = coords[1];
        control.startX = control.currentX;
        control.startY = control.currentY;
        control.newSubpath = true;
      break;
      case PathIterator.SEG_LINETO:
        control.targetX = coords[0];
        control.targetY = coords[1];
        // a line ending at the start of the subpath closes it
        control.closing = (control.targetX == control.startX &&
                           control.targetY == control.startY);
        addSegment(control);
        control.newSubpath = false;
        control.currentX = control.targetX;
        control.currentY = control.targetY;
      break;
      case PathIterator.SEG_CLOSE:
        // not so many checks required here
        control.closing = true;
        control.targetX = control.startX;
        control.targetY = control.startY;
        addSegment(control);
        control.newSubpath = false;
        control.currentX = control.startX;
        control.currentY = control.startY;
      break;

      default:
        throw new Error("Illegal seg type : " + seg);
      }

      pathIterator.next();
    }
    return path;
  }

  /*****************
   * Internal methods
   *****************/

  private void addSegment(AddSegmentControl control)
  {
    float lastX = control.currentX;
    float lastY = control.currentY;
    float targetX = control.targetX;
    float targetY = control.targetY;
    GeneralPath path = control.path;

    // If the next is a connected segment and there are
    // too minor parts then try to correct:
    if (!control.newSubpath && control.hasPending) {
      // The previous segment stopped its wave short of its end point. Starting from the pending
      // point keeps the wave continuous across the corner instead of restarting it.
      lastX = control.pendingX;
      lastY = control.pendingY;
    }

    if (control.newSubpath) {
      control.path.moveTo(lastX, lastY);
    }

    // Choose the wave points arrangement by checking the current flipped state:
    float[] points = wavePoints;
    if (control.flipped) {
      points = flippedWavePoints;
    }

    float dx = targetX - lastX;
    float dy = targetY - lastY;

    // A zero-length segment is skipped. Going on would give waveCount 0 and a division by zero
    // below.
    if (lastX == targetX && lastY == targetY) {
      // do nothing
    } else {
      float length = (float) Point2D.distance(lastX, lastY, targetX, targetY);
      double angle = Math.atan2(dy, dx);
      float waveCount = (length / waveLength);
      int fullWaveCount = (int) Math.floor(waveCount);
      transform.setToScale(1, 1);
      transform.translate(lastX, lastY);

      // A fresh array is needed because it is shifted in place once per full wave.
      float[] firstWave = new float[points.length];

      transform.rotate(angle);

      // If the non waved part after the last full wave is less than half a
      // wave length, stretch the full waves to cover it.
      if (fullWaveCount > 1 && waveCount - (float) fullWaveCount < 0.5)
      {
        // For example, a length of 9 with waveLength 4 gives waveCount 2.25, fullWaveCount 2 and a
        // scale of 1.125, so the two waves are each 4.5 long and no remainder is left.
        transform.scale(waveCount / fullWaveCount, 1);
        waveCount = fullWaveCount;
      }
      transform.transform(points, 0, firstWave, 0, points.length / 2);

      // dx,dy are used as deltax, deltay for waves:
      dx /= waveCount;
      dy /= waveCount;
      int flexionPointCount = firstWave.length / 2;
      // Each pass moves the wave by one step (dx, dy) along the segment.
      transform.setToTranslation(dx, dy);
      for (int j = 0; j < fullWaveCount; j++) {
        for (int i = 0; i < flexionPointCount; i++) {
          path.lineTo(firstWave[i * 2], firstWave[i * 2 + 1]);
        }
        // Transform the first wave for the next complete wave:
        transform.transform(firstWave, 0, firstWave, 0, firstWave.length / 2);
      }

      // Check the state of the current waved shape:
      // The deviation of the current wave position from the last point is
      // measured. If a full wave can be rendered then do
      // complete the wave. Otherwise complete the first half of the wave and
      // continue with 'pending' and 'flipped'.
      if (control.closing) {
        // Always close the wave!
        if (waveCount - (float)fullWaveCount > 0.75) {
          // render full wave:
          path.lineTo(firstWave[0], firstWave[1]);
          path.lineTo(firstWave[2], firstWave[3]);
          path.lineTo(firstWave[4], firstWave[5]);
          path.lineTo(targetX, targetY);
          control.hasPending = false;
        } else if (waveCount - (float)fullWaveCount > 0.25) {
          // render up to the next layer:
          path.lineTo(firstWave[0], firstWave[1]);
          path.lineTo(firstWave[2], firstWave[3]);
          path.lineTo(targetX, targetY);
          control.flipped = !control.flipped;
          control.hasPending = false;
        } else {
          // render a line:
          path.lineTo(targetX, targetY);
          control.hasPending = false;
        }
      } else {
        // With at least half a wave left, the first half of a wave is drawn up to the axis. The
        // arrangement then flips, so the next segment continues with the other half.
        if (waveCount - (float) fullWaveCount >= 0.5) {
          path.lineTo(firstWave[0], firstWave[1]);
          path.lineTo(firstWave[2], firstWave[3]);
          control.flipped = !control.flipped;
          control.hasPending = true;
          // The pending point lies fullWaveCount + 0.5 wave steps from the start, which is where
          // the half wave ended on the axis.
          control.pendingX = lastX + (fullWaveCount + 0.5f) * dx;
          control.pendingY = lastY + (fullWaveCount + 0.5f) * dy;
        } else {
          // No sufficient segment for non-complete wave found.
          // Wait for a sufficient segment...
          control.hasPending = true;
          // The remainder is not drawn here. The next connected segment starts from this point and
          // absorbs it.
          control.pendingX = lastX + (float) fullWaveCount * dx;
          control.pendingY = lastY + (float) fullWaveCount * dy;
        }
      }
    }
  }

  /**
   * This holds the state carried between segments of one outline: the current, target and subpath
   * start points, the pending point where the wave actually stopped, and the flip phase.
   */
  static class AddSegmentControl {
    float currentX;
    float currentY;
    float targetX;
    float targetY;
    float startX;
    float startY;
    float pendingX;
    float pendingY;
    GeneralPath path;
    boolean newSubpath;
    boolean flipped;
    boolean hasPending;
    boolean closing;
  }

  public float getWidth()
  {
    return width;
  }
  
  public float getWaveLength()
  {
    return waveLength;
  }
  
  public float getWaveAmplitude()
  {
    return waveAmplitude;
  }

  private AffineTransform transform =
    new AffineTransform();
    
  private static final float defaultWidth = 1.0f;
  private static final float defaultWaveLength = 4.0f;
  private static final float defaultWaveAmplitude = 4.0f;
  private static final float defaultSpacing = 1.0f;

  // A wave in default space   waveLength=4.0f, waveAmplitude=4.0f
  // a wave:
  private float wavePoints[] =
    new float[] { 1.f, 2.f,
                  2.f, 0.f,
                  3.f, -2.f,
                  4.f, 0.f };
  // a mirrored wave:
  private float flippedWavePoints[] =
    new float[] { 1.f, -2.f,
                  2.f, 0.f,
                  3.f, 2.f,
                  4.f, 0.f };

  private float waveLength = defaultWaveLength;  // length of wave
  private float waveAmplitude = defaultWaveAmplitude;  // amplitude of wave
  private float width = defaultWidth;

  private BasicStroke basicStroke;
  
}
