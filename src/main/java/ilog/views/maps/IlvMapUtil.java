package ilog.views.maps;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeocentricCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;
import ilog.views.util.java2d.IlvPattern;
import ilog.views.util.java2d.IlvTexture;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;

/**
 * This class holds various utility methods used by the maps components.
 * 
 * 
 */
public class IlvMapUtil {

    private static final String TEXTURE_SUFFIX = "_texture";
    private static final String PATTERN_SUFFIX = "_pattern";
    private static final String GRADIENT_SUFFIX = "_gradient";
    private static final String PPAINT_SUFFIX = "_ppaint";
    private static final String COLOR_SUFFIX = "_color";

    private static String bundleName = "messages";

    private static Hashtable bundleCache = new Hashtable();

    /**
     * The default number of intervals used when transforming a rectangle. The
     * transformation can be inexact if all or most of the points of the
     * rectangle are not sent through the coordinate conversion.
     * 
     * By changing this number, you allow having better results but this slows
     * down the computation.
     */
    public static int DEFAULT_INTERVALS = 3;

    /**
     * Transform a rectangle using the passed in math transform. The returned
     * rectangle is the extent of the points of the sides after having gone
     * through the projection transformation. Note that the transformation is
     * not valid for some projections as some points may be missing thus the
     * rectangle will be different from what is expected.
     * 
     * @param transform
     * @param min_x
     * @param min_y
     * @param max_x
     * @param max_y
     * @return The transformed bounds
     */
    public static IlvRect computeTransformedBounds(IlvMathTransform transform,
                                                   double min_x,
                                                   double min_y,
                                                   double max_x,
                                                   double max_y) {
        return computeTransformedBounds(transform,
                                        min_x,
                                        min_y,
                                        max_x,
                                        max_y,
                                        false,
                                        DEFAULT_INTERVALS);
    }

    /**
     * Transform a rectangle using the passed in math transform. The returned
     * rectangle is the extent of the points of the sides (when allPoints is
     * false) or the full transformation (when allPoints is true). Note that the
     * transformation all points is not valid for some projections as some
     * points may be missing.
     * 
     * Note that the full transformation is computationally expensive.
     * 
     * @param transform
     * @param min_x
     * @param min_y
     * @param max_x
     * @param max_y
     * @param allPoints
     *            Use all points of the transformation
     * @param intervals
     *            The number of intervals to use. 2 will only transform the
     *            corners, 3 the corners and the middle of each side,...
     * @return The transformed bounds
     */
    public static IlvRect computeTransformedBounds(IlvMathTransform transform,
                                                   double min_x,
                                                   double min_y,
                                                   double max_x,
                                                   double max_y,
                                                   boolean allPoints,
                                                   int intervals) {
        // A rect of all zeros means no point has been added yet, so a transformed point landing
        // exactly at the origin is treated as the first point again and can drop earlier extent.
        IlvRect result = new IlvRect(0, 0, 0, 0);
        IlvCoordinate transformed = null;

        // Swap inverted bounds so the step (max - min) / (intervals - 1) is never negative.
        if (max_x < min_x) {
            double temp;
            temp = min_x;
            min_x = max_x;
            max_x = temp;
        }
        if (max_y < min_y) {
            double temp;
            temp = min_y;
            min_y = max_y;
            max_y = temp;
        }
        // With intervals of 1 the step divides by zero, so the single sample's coordinate is NaN;
        // with intervals of 0 or less no point is sampled and an empty rect at the origin is
        // returned.
        for (double i = 0; i < intervals; i++) {
            for (double j = 0; j < intervals; j++) {
                // Unless allPoints is set, only the grid points on the border are sampled; with
                // intervals 3 that is 8 of the 9 points, leaving out the centre.
                if (allPoints ||
                    j == 0 ||
                    j == intervals - 1 ||
                    i == 0 ||
                    i == intervals - 1) {
                    // Sample (i, j) of the grid; with intervals 3 over x from 0 to 10 the x values
                    // are 0, 5 and 10.
                    transformed =
                        new IlvCoordinate(min_x + i * ((max_x - min_x) / (intervals - 1)),
                                          min_y + j * ((max_y - min_y) / (intervals - 1)));
                    try {
                        if (transform != null) {
                            // The coordinate is transformed in place; a null transform keeps the
                            // source coordinates.
                            transform.transform(transformed, transformed);
                        }
                        if ((result.x == 0) &&
                            (result.y == 0) &&
                            (result.width == 0) &&
                            (result.height == 0)) {
                            result.x = (float) transformed.x;
                            // The y value is negated so the bounds are in manager coordinates,
                            // where y grows downward.
                            result.y = (float) (-transformed.y);
                        } else {
                            result.add(transformed.x, -transformed.y);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * Computes the scale of the view associated to the manager, using the
     * coordinate system of the manager to convert distances into meters.
     * 
     * The scale is computed from the width in meters represented by a pixel
     * and the screen resolution of the environment.
     * 
     * @param view
     *            The viewer
     * @return The scale of the view, or 0 when the view is null or has no
     *         width
     */
    public static double computeViewScale(IlvManagerView view) {
        // Check the manager's coordinate system
        if (view == null) return 0;

        IlvLinearUnit unit = null;
        IlvCoordinateSystem srs =
            IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager());
        if (srs != null) {
            if (srs instanceof IlvGeographicCoordinateSystem) unit =
                ((IlvGeographicCoordinateSystem) srs).equivalentLinearUnit();
            else if ((srs instanceof IlvGeocentricCoordinateSystem)
                     || (srs instanceof IlvProjectedCoordinateSystem)) unit =
                (IlvLinearUnit) srs.getUnit(0);
        }

        // Compute the scale of the view
        IlvTransformer viewTransformer = view.getTransformer();
        // The span of one pixel row in manager coordinates, divided by the width, gives the
        // manager distance per pixel.
        Dimension size = view.getSize();

        // Returning here avoids dividing by a zero width.
        if (size.width == 0) return 0;

        Point2D.Double p1 = new Point2D.Double(0, 0);
        // The last pixel of the row is at width - 1, yet the distance is divided by the full
        // width, so the result is slightly below the exact per-pixel span.
        Point2D.Double p2 = new Point2D.Double(size.width - 1, 0);

        applyInverseTransform(viewTransformer, p1);
        applyInverseTransform(viewTransformer, p2);

        // When no linear unit is found, the scale stays in manager units and is not converted to
        // meters.
        double scale = p1.distance(p2) / size.width;

        // Need the unit into the srs to compute the meters
        if (unit != null) scale = unit.toMeters(scale);

        // Inches per meter times the screen resolution (96 dpi when headless, as the scale
        // controller assumes)
        return 39.37007874015748 *
            IlvScaleController.getScreenDpi() * scale;
    }

    /*
     * Applies the inverse of the input transformer on a point
     */
    static boolean applyInverseTransform(IlvTransformer t,
                                         Point2D.Double transformedPoint) {
        // Identity transform
        if (t.isIdentity()) return true;
        // If not invertible, do nothing
        if (!(Math.abs(t.getDeterminant()) > Double.MIN_VALUE)) return false;
        // Translation, or translation/scale
        if (t.isTranslation()) {
            transformedPoint.x -= t.getx0();
            transformedPoint.y -= t.gety0();
        } else if (t.isScale()) {
            // For a pure scale, x11 and x22 are the scale factors and cannot be zero, since the
            // determinant test has passed.
            transformedPoint.x = (transformedPoint.x - t.getx0()) / t.getx11();
            transformedPoint.y = (transformedPoint.y - t.gety0()) / t.getx22();
        } else { // General transform
            double x_prime = transformedPoint.x;
            double y_prime = transformedPoint.y;
            // The general case solves the 2x2 affine system by Cramer's rule; x and y are copied
            // first because both new values need the old ones.
            transformedPoint.x =
                ((x_prime - t.getx0()) * t.getx22() - (y_prime - t.gety0())
                    * t.getx12()) / t.getDeterminant();
            transformedPoint.y =
                -(((x_prime - t.getx0()) * t.getx21() - (y_prime - t.gety0())
                    * t.getx11()) / t.getDeterminant());
        }
        return true;
    }

    /**
     * Allow to free memory and report at the same time. This may help when
     * profiling an application.
     * 
     * If a string is passed and is not null, then a line is printed on the
     * standard output with the total of memory and the free memory.
     * 
     * @param info
     *            Information to print out.
     */
    public static final void freeMemoryNow(String info) {
        Runtime rt = Runtime.getRuntime();
        // Finalization and collection are run twice, so objects released by the first pass's
        // finalizers can be reclaimed in the second.
        rt.runFinalization();
        rt.gc();
        rt.runFinalization();
        rt.gc();

        if (info != null) {
            // Despite the labels, the "Memory used" figure is the total heap and the "Total"
            // figure is the memory in use, all in KB.
            System.out.println("**** " +
                               info +
                               " Memory used " +
                               rt.totalMemory() /
                               1024 +
                               "KB, free:" +
                               rt.freeMemory() /
                               1024 +
                               " Total: " +
                               (rt.totalMemory() - rt.freeMemory()) /
                               1024);
        }
    }

    /**
     * Computes the intersection of two line segments.
     * 
     * <p>
     * The method first determines if the given line segments intersect,
     * because this test is much more lightweight than finding the
     * intersection point.
     * </p>
     * 
     * <p>
     * Lines that overlap along a segment and lines on which one endpoint of one
     * line segment lies are considered to intersect.
     * </p>
     * 
     * @param line1
     *            The first line
     * @param line2
     *            The second line
     * @return A point if an intersection was detected, null otherwise
     */
    public static Point2D.Double getIntersection(Line2D line1, Line2D line2) {
        double Ax = line1.getX1(), Ay = line1.getY1();
        double Bx = line1.getX2(), By = line1.getY2();
        double Cx = line2.getX1(), Cy = line2.getY1();
        double Dx = line2.getX2(), Dy = line2.getY2();

        // The cheaper linesIntersect test runs first, so the division below only happens for
        // segments that touch.
        if (Line2D.linesIntersect(Ax, Ay, Bx, By, Cx, Cy, Dx, Dy)) {
            // Direction vectors of both segments and offset between starts
            double Ux = Bx - Ax, Uy = By - Ay;
            double Vx = Dx - Cx, Vy = Dy - Cy;
            double Wx = Ax - Cx, Wy = Ay - Cy;

            // Calculate determinant d = U.Perp(V)
            double d =
                crossProduct(new Point2D.Double(Ux, Uy),
                             new Point2D.Double(Vx, Vy));

            // Collinear segments: return an endpoint lying on the other segment
            if (d == 0) {
                if (inBox(Ax, Ay, Cx, Cy, Dx, Dy)) return new Point2D.Double(Ax, Ay);
                if (inBox(Bx, By, Cx, Cy, Dx, Dy)) return new Point2D.Double(Bx, By);
                if (inBox(Cx, Cy, Ax, Ay, Bx, By)) return new Point2D.Double(Cx, Cy);
                return new Point2D.Double(Dx, Dy);
            }

            // sI is the fraction of segment 1 from A at which it meets segment 2; for example 0.5
            // gives the midpoint of AB.
            double sI = crossProduct(new Point2D.Double(Vx, Vy),
                                     new Point2D.Double(Wx, Wy)) / d;
            return new Point2D.Double(Ax + sI * Ux, Ay + sI * Uy);
        }

        return null;
    }

    /**
     * Finds the localized string for the given key.
     * 
     * The resource bundle used for the localization is "messages" in the
     * package where the class associated with the key is located. If the class
     * is null, a default of "messages" is used. If no bundle or no entry is
     * found, the key is returned.
     * 
     * @param cl
     *            The class where the resource bundle is supposed to be located.
     * @return The localized string or the key
     */
    public static String getString(Class cl, String key) {
        // If this class is null or if its package is null, use "" as package
        // name
        String packageName = cl == null || cl.getPackage() == null ? "" : cl
            .getPackage().getName()
                                           + ".";
        // Bundles are cached per package, so "messages" is loaded at most once per package; a
        // failed lookup is not cached and will be tried again on the next call.
        ResourceBundle bundle = (ResourceBundle) bundleCache.get(packageName);
        if (bundle == null) {
            try {
                bundle = ResourceBundle.getBundle(packageName + bundleName,
                                                  Locale.getDefault());
                bundleCache.put(packageName, bundle);
            } catch (MissingResourceException e) {
            }
        }
        // When no bundle is found, lookupString returns the key unchanged.
        return lookupString(bundle, key);
    }

    private static boolean inBox(double px, double py, double x1, double y1,
                                 double x2, double y2) {
        return px >= Math.min(x1, x2) && px <= Math.max(x1, x2)
            && py >= Math.min(y1, y2) && py <= Math.max(y1, y2);
    }

    private static String lookupString(ResourceBundle bundle, String key) {
        if (bundle == null) {
            return key;
        } else {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
                return key;
            }
        }
    }

    /**
     * Computes cross product of two points.
     * 
     * @param vector1
     *            First point
     * @param vector2
     *            Second point
     * @return The result
     */
    private static double crossProduct(Point2D vector1, Point2D vector2) {
        // The z component of the 3D cross product; its sign tells which side vector2 lies on
        // relative to vector1.
        return vector1.getX() * vector2.getY() - vector1.getY() *
            vector2.getX();
    }

    private IlvMapUtil() {
    }

    /**
     * Splits a rectangle bounds vertically and horizontally, <code>n</code>
     * times.
     * 
     * @param bounds
     *            Rectangular bounds to be splitted.
     * @param n
     *            after calling splitRectangle, the rectangle will be split into
     *            n*n subrectangles
     * 
     * Note : sub rectangles may not fit exactly into the original bounds because
     * of rounding errors
     * @return array containing the n*n subrectangles, or null if n is not
     *         positive
     */
    public static IlvRect[] splitRectangle(IlvRect bounds, int n) {

        // A non-positive n gives null rather than an empty array.
        if (n <= 0) {
            return null;
        }

        // Rectangles are stored column by column: index = i * n + j, where i is the column and j
        // the row.
        IlvRect[] result = new IlvRect[n * n];

        // compute width / height of each small subrectangle
        double h = bounds.width / n;
        double v = bounds.height / n;

        int index = 0;
        // loop on each vertical id
        for (int i = 0; i < n; i++) {
            // loop on each horizontal id
            for (int j = 0; j < n; j++) {
                result[index] =
                    new IlvRect((float) (bounds.x + i * h),
                                (float) (bounds.y + j * v), (float) h,
                                (float) v);
                index++;
            }
        }
        return result;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // ////////////////////////// transform ///////////////////////////////
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Transformation of a point thanks to a IlvCoordinateTransformation.
     * 
     * @param s
     *            The point to be transformed
     * @param trs
     *            The IlvCoordinateTransformation applied to the point
     * @return The transformed point
     * @throws IlvCoordinateTransformationException
     */
    public static IlvPoint transform(IlvPoint s,
                                     IlvCoordinateTransformation trs) throws IlvCoordinateTransformationException {
        IlvCoordinate cIni = new IlvCoordinate(s.x, s.y);
        // Manager y grows downward and map y grows upward, so y is negated before and after the
        // transformation.
        cIni.y = -cIni.y;
        trs.transform(cIni, cIni);
        cIni.y = -cIni.y;

        return new IlvPoint((float) cIni.x, (float) cIni.y);
    }

    /**
     * @param s
     *            The rect to be transformed
     * @param trs
     *            the transformation applied to source
     * @return result, the transformed rect
     */
    public static IlvRect transform(IlvRect s, IlvCoordinateTransformation trs) throws IlvCoordinateTransformationException {
        double minX = 0, minY = 0, maxX = 0, maxY = 0;

        IlvCoordinate cIni = new IlvCoordinate(s.x, s.y);
        // the y axis is inverted before and after the transformation
        cIni.y = -cIni.y;
        trs.transform(cIni, cIni);
        cIni.y = -cIni.y;

        // All four corners are transformed because a non-affine transformation can move any corner
        // to the extreme; the sides between the corners are not sampled.
        IlvCoordinate cXW = new IlvCoordinate(s.x + s.width, s.y);
        cXW.y = -cXW.y;
        trs.transform(cXW, cXW);
        cXW.y = -cXW.y;

        IlvCoordinate cXwYH = new IlvCoordinate(s.x + s.width, s.y + s.height);
        cXwYH.y = -cXwYH.y;
        trs.transform(cXwYH, cXwYH);
        cXwYH.y = -cXwYH.y;

        IlvCoordinate cXYH = new IlvCoordinate(s.x, s.y + s.height);
        cXYH.y = -cXYH.y;
        trs.transform(cXYH, cXYH);
        cXYH.y = -cXYH.y;

        minX = Math.min(Math.min(Math.min(cIni.x, cXW.x), cXwYH.x), cXYH.x);
        minY = Math.min(Math.min(Math.min(cIni.y, cXW.y), cXwYH.y), cXYH.y);
        maxX = Math.max(Math.max(Math.max(cIni.x, cXW.x), cXwYH.x), cXYH.x);
        maxY = Math.max(Math.max(Math.max(cIni.y, cXW.y), cXwYH.y), cXYH.y);

        IlvRect result =
            new IlvRect((float) minX, (float) minY, (float) (maxX - minX),
                        (float) (maxY - minY));

        return result;
    }

    /**
     * Computes the latitude/longitude bounds for the passed in cartesian bounds
     * using the passed in math transform.
     * 
     * @param mt
     *            The math transform applied to the source rect.
     * @param s
     *            The source rectangle, in cartesian coordinates.
     * @return The resulting rectangle, in angular coordinates.
     */
    public static IlvRect computeLatLonBounds(IlvMathTransform mt, IlvRect s) {
        IlvRect result = new IlvRect(0, 0, 0, 0);
        // Try the 4 corners first, then a 3x3 border, then every grid point, stopping at the first
        // pass that reports full coverage.
        boolean gotAll = addLatLonBounds(result, mt, s, false, 2);
        if (!gotAll) {
            gotAll = addLatLonBounds(result, mt, s, false, DEFAULT_INTERVALS);
        }
        if (!gotAll) {
            addLatLonBounds(result, mt, s, true, DEFAULT_INTERVALS);
        }
        return result;
    }

    /*
     * Add the latitudes and longitudes for a set of points designated by the
     * intervals. This method may add coordinates or return False if not all
     * required points are valid using the math transform.
     * 
     * @param result The resulting geographic bounds @param mt The math
     * transform used to create the projection @param s The rect to transforms.
     * @param allPoints When true, process all coordinates inside the rectangle
     * defined by s, when false only process the points of the sides @param
     * intervals The number of intervals.
     */
    public static boolean addLatLonBounds(IlvRect result,
                                          IlvMathTransform mt,
                                          IlvRect s,
                                          boolean allPoints,
                                          int intervals) {
        // The result is reset, so each attempt in computeLatLonBounds replaces the previous one
        // and does not add to it.
        result.setFrame(0, 0, 0, 0);
        IlvCoordinate transformed = null;

        boolean gotMinY = false;
        boolean gotMaxY = false;
        boolean gotMinX = false;
        boolean gotMaxX = false;
        boolean gotAllCornersIfNeeded = true;
        boolean gotAnyPoint = false;
        boolean gotAll = false;

        for (double i = 0; i < intervals; i++) {
            for (double j = 0; j < intervals; j++) {
                if (allPoints ||
                    i == 0 ||
                    i == intervals - 1 ||
                    j == 0 ||
                    j == intervals - 1) {

                    double geoX =
                        (s.getX() + i * (s.getWidth() / (intervals - 1)));
                    // The source y is negated to move from manager coordinates to cartesian ones,
                    // where y grows upward.
                    double geoY =
                        -(s.getY() + j * (s.getHeight() / (intervals - 1)));

                    transformed = new IlvCoordinate(geoX, geoY);
                    try {
                        if (mt != null) {
                            mt.transform(transformed, transformed);
                        }

                        // Results are clamped to longitude in [-PI, PI] and latitude in [-PI/2,
                        // PI/2], so the transform is assumed to yield radians.
                        if (transformed.x < -Math.PI) {
                            transformed.x = -Math.PI;
                        }
                        if (transformed.x > Math.PI) {
                            transformed.x = Math.PI;
                        }
                        if (transformed.y < -Math.PI / 2) {
                            transformed.y = -Math.PI / 2;
                        }
                        if (transformed.y > Math.PI / 2) {
                            transformed.y = Math.PI / 2;
                        }

                        // As in computeTransformedBounds, an all-zero rect means empty, so a first
                        // point exactly at (0, 0) does not start the bounds.
                        if ((result.x == 0) &&
                            (result.y == 0) &&
                            (result.width == 0) &&
                            (result.height == 0)) {
                            result.x = (float) (transformed.x);
                            result.y = (float) (transformed.y);
                        } else {
                            result.add(transformed.x, (transformed.y));
                        }

                        // j fixes the y sample, although the flags are named for x; gotAll only
                        // needs each border line to have at least one valid point.
                        if (j == 0) {
                            gotMinX = true;
                        }
                        if (j == intervals - 1) {
                            gotMaxX = true;
                        }
                        if (i == 0) {
                            gotMinY = true;
                        }
                        if (i == intervals - 1) {
                            gotMaxY = true;
                        }

                        gotAnyPoint = true;

                    } catch (Exception e) {
                        // Only a failed corner counts against gotAllCornersIfNeeded; that flag is
                        // used only when intervals is 2.
                        if (i == 0 || i == intervals - 1) {
                            if (j == 0 || j == intervals - 1) {
                                gotAllCornersIfNeeded = false;
                            }
                        }
                    }
                }
            }
        }

        if (allPoints) {
            gotAll = gotAnyPoint;
        } else if (intervals == 2) {
            gotAll = gotAllCornersIfNeeded;
        } else {
            gotAll = gotMinX && gotMaxX && gotMinY && gotMaxY;
        }
        return gotAll;
    }

    /**
     * Writes a Paint.
     * 
     * @param stream
     *            The write stream.
     * @param paint
     *            The paint to write to the stream.
     * @param fieldname
     *            The field name used to write the paint.
     */
    public static void writePaint(IlvOutputStream stream,
                                  Paint paint,
                                  String fieldname) throws IOException {
        // Color is checked before IlvPersistentObject, so a Color that is also persistent is
        // written with the color suffix; readPaint tries the suffixes in its own order.
        if (paint instanceof Color) {
            stream.write(fieldname + COLOR_SUFFIX, (Color) paint);
        } else if (paint instanceof IlvPersistentObject) {
            stream.write(fieldname + PPAINT_SUFFIX, (IlvPersistentObject) paint);
        } else if (paint instanceof GradientPaint) {
            stream.write(fieldname + GRADIENT_SUFFIX, (GradientPaint) paint);
        } else if (paint instanceof IlvPattern) {
            stream.write(fieldname + PATTERN_SUFFIX, (IlvPattern) paint);
        } else if (paint instanceof IlvTexture) {
            stream.write(fieldname + TEXTURE_SUFFIX, (IlvTexture) paint);
        } else {
            // A null paint also ends here, since instanceof is false for null.
            throw new IllegalArgumentException("Unable to save Paint " + paint);
        }
    }

    /**
     * Reads a paint from a read stream.
     * 
     * @param stream
     *            The input stream to look for the paint.
     * @param fieldName
     *            The name of the field holding the paint.
     * @return The paint read in the stream,
     */
    public static Paint readPaint(IlvInputStream stream, String fieldName) throws IlvReadFileException {
        Paint result = null;
        try {
            // Each type is tried by its suffix in turn; a missing field moves on to the next type.
            result = stream.readColor(fieldName + COLOR_SUFFIX);
        } catch (IlvFieldNotFoundException e) {
            try {
                result = stream.readGradient(fieldName + GRADIENT_SUFFIX);
            } catch (IlvFieldNotFoundException e2) {
                try {
                    result = stream.readPattern(fieldName + PATTERN_SUFFIX);
                } catch (IlvFieldNotFoundException e3) {
                    try {
                        result = stream.readTexture(fieldName + TEXTURE_SUFFIX);
                    } catch (IlvFieldNotFoundException e4) {
                        // This is the last choice, so if no field exists its
                        // IlvFieldNotFoundException reaches the caller.
                        result =
                            (Paint) stream
                                .readPersistentObject(fieldName + PPAINT_SUFFIX);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The default handler throws the exception again, so handleException passes every exception
     * through.
     */
    private static ExceptionHandler exceptionHandler =
        new ExceptionHandler() {
            public void handle(Exception ex) throws Exception {
                throw ex;
            };
        };

    public static ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    public static void handleException(Exception ex) throws Exception {
        getExceptionHandler().handle(ex);
    }

    public static Color RandomDarkColor() {
        return RandomColor.randomHsbColor().darker();
    }

    public static Color RandomLightColor() {
        return RandomColor.randomHsbColor().brighter();
    }

    /**
     * Resets the random color generator to a predetermined seed. This allows
     * reproducability of the colors, which means that the sequence of colors
     * generated is the same for several runs of the program.
     * 
     * Uses a seed of <b>new Long(12345)</b>, saturation of <b>0.5f</b> and
     * brightness of <b>0.6f </b>.
     */
    public static void resetRandomColorGeneration() {
        // This matches the initial state of RandomColor, so after a reset the color sequence
        // repeats from the start.
        RandomColor.reseed(0.5f, 0.6f, new Long(12345));
    }

    static class RandomColor {
        /**
         * The fixed seed makes the color sequence the same on every run until reseed is called.
         */
        static Rnd random = new Rnd(new Long(12345));
        static float saturation = 0.5f;
        static float brightness = 0.6f;

        /**
         * Each channel has 7 bits, from 0 to 127, so these colors are never brighter than half
         * intensity.
         */
        static Color randomColor() {
            return new Color(random.nextRed(), random.nextGreen(), random
                .nextBlue());
        }

        static void reseed(float s, float b, Long seed) {
            random = new Rnd(seed);
            saturation = s;
            brightness = b;
        }

        static long currentSeed() {
            return random.getSeed();
        }

        static Color randomHsbColor() {
            return Color.getHSBColor(random.nextFloat(), saturation, brightness);
        }
    }

    static class Rnd extends Random {
        private static final long serialVersionUID = 185339022566729441L;

        long seed;

        Rnd(Long l) {
            // A null seed falls back to the current time, so the sequence cannot be reproduced;
            // the seed used is kept for getSeed.
            seed = (l != null ? l.longValue() : System.currentTimeMillis());
            setSeed(seed);
        }

        long getSeed() {
            return seed;
        }

        int nextSevenBits() {
            // next(7) gives the top 7 bits of the generator's next value.
            return next(7);
        }

        int nextRed() {
            return nextSevenBits();
        }

        int nextGreen() {
            return nextSevenBits();
        }

        int nextBlue() {
            return nextSevenBits();
        }
    }
}
