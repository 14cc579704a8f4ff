package ilog.views.maps.graphic;

import ilog.views.IlvPoint;
import ilog.views.graphic.IlvPointArray;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvGeodeticComputation;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class used to compute the geodetic path on the screen for a symbol.
 */
public class IlvGeodeticPathComputation {
    /**
     * Default step between intermediate geodesic points, in the same units as the distance from
     * the geodetic computation.
     */
    public static double DefaultGeodeticStepSize = 1e4;
    public static double DefaultMinDistance = 10;

    /**
     * Used to compute a quarter meridian (a·π/2), the threshold for treating a jump between
     * consecutive document points as a wrap-around.
     */
    static final double HALF = 0.5;

    // Results of the last path computation
    double distance;
    double bearing;
    /**
     * A quarter of the equatorial circumference in the units of the ellipsoid radius; for a radius
     * of 6378137 it is about 10018754.
     */
    final double quarterMeridian;
    final IlvGeodeticComputation geodeticComputation;
    final IlvUnit unit;
    final IlvCoordinateTransformation kernelToSystem;
    final IlvCoordinateTransformation systemToKernel;
    double stepDistance = DefaultGeodeticStepSize;
    double minDistance = DefaultMinDistance;

    public IlvGeodeticPathComputation(IlvCoordinateSystem coordsys) {
        // Geographic systems use the sphere; only projected systems supply their own ellipsoid.
        IlvEllipsoid ellipsoid = getEllipsoid2(coordsys);
        quarterMeridian = (ellipsoid.getA() * Math.PI * HALF);
        geodeticComputation = new IlvGeodeticComputation(ellipsoid);
        unit = getLinearUnit(coordsys);
        kernelToSystem =
            IlvCoordinateTransformation.CreateTransformation(IlvGeographicCoordinateSystem.KERNEL,
                                                             coordsys);
        systemToKernel =
            IlvCoordinateTransformation.CreateTransformation(coordsys,
                                                             IlvGeographicCoordinateSystem.KERNEL);

    }

    /**
     * Returns the distance for which the geodesic between two connected coordinates
     * is segmented into linear sub-segments to ensure the curvature of the
     * segment converges to its geodesic path.
     * @return The distance for which the geodesic between two connected
     * coordinates is segmented into linear sub-segments
     */
    public double getStepDistance() {
        return stepDistance;
    }

    /**
     * Step distance for which the geodesic between two connected coordinates
     * is segmented into linear sub-segments to ensure the curvature of the
     * segment converges to its geodesic path.
     * @param stepDistance Step distance.
     */
    public void setStepDistance(double stepDistance) {
        this.stepDistance = stepDistance;
    }

    /**
     * Returns the minimal geodetic distance below which the bisection of a
     * path stops.
     * @return the minimal bisection distance.
     */
    double getMinDistance() {
        return minDistance;
    }

    /**
     * Minimal geodetic distance below which the bisection of a path stops.
     * @param minDistance min distance
     */
    void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    /**
     * Computes the geodetic path linking two points on the screen, taking into
     * account the fact that screen coordinates can wrap and that there are
     * possible singularities that occur along the path.
     * @param coords1 The start coordinate.
     * @param coords3 The end coordinate.
     * @param reproject If true, intermediate points are computed along the
     * geodesic; otherwise they are linearly interpolated in geographic
     * coordinates.
     * @return A geodetic path on the screen joining the two geodetic coordinates.
     */
    public PointVector computePath(IlvPoint coords1,
                                   IlvPoint coords3,
                                   boolean reproject) {
        PointVector pathVector = new PointVector();
        pathVector.addPoint(coords1);
        // Handle singularities that might occur
        IlvCoordinate start = new IlvCoordinate(coords1.x, -coords1.y);
        IlvCoordinate end = new IlvCoordinate(coords3.x, -coords3.y);

        try {
            // Transform start/end points into kernel coordinates.
            systemToKernel.transform(start, start);
            systemToKernel.transform(end, end);
        } catch (IlvCoordinateTransformationException eCT) {
            Logger.getLogger("ilog.views.maps.graphic",
                             "ilog.views.maps.graphic.messages")
                .log(Level.SEVERE,
                     "IlvGeodeticPathComputation.transformationError",
                     new Object[] { eCT });
            // A null entry marks a break in the path; the end point starts a new piece joined to
            // nothing.
            pathVector.addPoint(null);
            pathVector.addPoint(coords3);
            return pathVector;
        }
        // Check for singularities on the origin or destination point
        if (Math.abs(start.y) > Math.PI / 2
            || Math.abs(end.y) > Math.PI / 2) {
            // Point (start or end) on a singularity, draw just a segment
            // without computations
            pathVector.addPoint(null);
            pathVector.addPoint(coords3);
            return pathVector;
        }

        geodeticComputation.setPoint1(start.x, start.y);
        geodeticComputation.setPoint2(end.x, end.y);
        geodeticComputation.computeGeodeticInverse();
        distance = geodeticComputation.getDistance();
        bearing = geodeticComputation.getForwardAzimuth();

        // The number of whole steps that fit in the distance, truncated; the last partial step is
        // covered by the final segment to coords3, e.g. 35000 with a step of 10000 gives 3
        // intermediate points.
        int numIntermediate = (int)(distance / getStepDistance());

        IlvCoordinate tmpCoords = new IlvCoordinate(coords1.x, coords1.y);
        IlvCoordinate coords2 = new IlvCoordinate();
        IlvCoordinate geodeticStart = new IlvCoordinate();
        for (int c = 0; c < numIntermediate; c++) {
            // start moves forward each iteration, so every step is measured from the previous
            // intermediate point towards the same end.
            stepAlongGeodesic(start, end, getStepDistance(), geodeticStart,
                              reproject);

            try {
                // Transform the intermediate points into document coordinates.
                kernelToSystem.transform(geodeticStart, coords2);

                // Take care that y is negative in document coordinate systems
                coords2.y = -coords2.y;

                double nodeDistance = planarDistance(tmpCoords, coords2);

                // Does path need bisecting?
                if (unit.toKernel(nodeDistance) > quarterMeridian) {
                    // Starts from the previous document point with one step, halving towards the
                    // last point still near it.
                    IlvCoordinate bisectedStart = bisectPath(start, end,
                                                             getStepDistance(),
                                                             tmpCoords,
                                                             reproject);
                    pathVector.addPoint((float)bisectedStart.x,
                                        (float)bisectedStart.y);
                    pathVector.addPoint(null);
                    // Runs back from the new point towards the previous one, so it finds the
                    // first point near coords2.
                    IlvCoordinate bisectedEnd = bisectPath(geodeticStart, start,
                                                           getStepDistance(),
                                                           coords2, reproject);
                    pathVector.addPoint((float)bisectedEnd.x,
                                        (float)bisectedEnd.y);
                }

                pathVector.addPoint((float)coords2.x, (float)coords2.y);

                // Update start coordinates for the next segment
                tmpCoords.x = coords2.x;
                tmpCoords.y = coords2.y;
            } catch (IlvCoordinateTransformationException eCT) {
                // Can occur if part of the path is not displayable. We then
                // will try to display interpolated positions with the geodetic
                // start as the last valid position.
                
                // Compute path from start to geodetic start
                IlvCoordinate bisectedStart = bisectPath(start, geodeticStart,
                                                         getStepDistance(),
                                                         null, reproject);
                pathVector.addPoint((float)bisectedStart.x,
                                    (float)bisectedStart.y);
                // Splits the path where the transformation failed, so the unreachable part is not
                // bridged by a straight line.
                pathVector.addPoint(null);
                // Compute path from geodetic start to end
                IlvCoordinate bisectedEnd = bisectPath(geodeticStart, end,
                                                       getStepDistance(), null,
                                                       reproject);
                // Add the end of the path, will be used to compute next path
                // when starting from here
                pathVector.addPoint((float)bisectedEnd.x, (float)bisectedEnd.y);
                // The next segment's distance is measured from the last point bisection reached,
                // not from the failed point.
                tmpCoords.x = bisectedEnd.x;
                tmpCoords.y = bisectedEnd.y;
                
                Logger.getLogger("ilog.views.maps.graphic",
                                 "ilog.views.maps.graphic.messages")
                    .log(Level.WARNING,
                         "IlvGeodeticPathComputation.transformationError",
                         new Object[] { eCT });
            }


            // Prepare the next start position to the next geodetic position
            start.x = geodeticStart.x;
            start.y = geodeticStart.y;
        }

        coords2.x = coords3.x;
        coords2.y = coords3.y;

        // The closing segment to the true end point gets the same wrap-around test as each
        // intermediate step.
        double nodeDistance = planarDistance(tmpCoords, coords2);
        // Does path need bisecting?
        if (unit.toKernel(nodeDistance) > quarterMeridian) {
            IlvCoordinate bisectedStart = bisectPath(start, end,
                                                     getStepDistance(),
                                                     tmpCoords, reproject);
            pathVector.addPoint((float)bisectedStart.x, (float)bisectedStart.y);
            pathVector.addPoint(null);
            // The second bisection runs backwards from end towards start so it finds the last
            // point still near coords3.
            IlvCoordinate bisectedEnd = bisectPath(end, start,
                                                   getStepDistance(), coords2,
                                                   reproject);
            pathVector.addPoint((float)bisectedEnd.x, (float)bisectedEnd.y);
        }

        pathVector.addPoint(coords3);

        return pathVector;
    }

    /**
     * Performs the bisecting on the path when there is something along
     * the path which causes discontinuities (Poles and International Date Line).
     * @param p1 Point 1 in kernel coordinates.
     * @param p2 Point 2 in kernel coordinates.
     * @param distance Geodetic distance being bisected.
     * @param oldcoords Last valid document coordinates.
     * @param shiftCoords Whether to step along the geodesic (true) or to
     * interpolate linearly (false).
     * @return The coordinate where bisection stopped
     */
    IlvCoordinate bisectPath(final IlvCoordinate p1,
                             final IlvCoordinate p2,
                             final double distance,
                             final IlvCoordinate oldcoords,
                             final boolean shiftCoords) {

        // the general idea is to bisect the geodetic path until the bisected
        // distance is less than the min distance.
        if (distance < getMinDistance()) {
            // Returns the last point that transformed to a nearby document position, which may be
            // null when the caller passed null.
            return oldcoords;
        }

        IlvCoordinate pp = new IlvCoordinate();

        stepAlongGeodesic(p1, p2, distance / 2, pp, shiftCoords);

        double nodeDistance;
        IlvCoordinate coords = null;
        try {
            // Transform middle point
            coords = kernelToSystem.transform(pp, null);

            // Take care that y is negative in document coordinate systems
            coords.y = -coords.y;
            // Compute the screen distance
            nodeDistance = oldcoords == null ? 0 : planarDistance(oldcoords, coords);
            nodeDistance = unit.toKernel(nodeDistance);
        } catch (IlvCoordinateTransformationException eCT) {
            // The middle point cannot be transformed: continue bisecting
            // over the first half of the geodetic path.
            nodeDistance = 2 * quarterMeridian;
        }

        if (nodeDistance > quarterMeridian) {
            // Screen distance is too large, continue tracking over the
            // first half of the geodetic path
            return bisectPath(p1, pp, distance / 2, oldcoords, shiftCoords);
        }
        // Continue tracking over the second half of the geodetic path
        return bisectPath(pp, p2, distance / 2, coords, shiftCoords);
    }

    /**
     * Computes the point at the given distance from start towards the end
     * point.
     * @param start start point
     * @param geodeticEnd End point
     * @param distance Distance.
     * @param pp Resultat.
     * @param shiftCoords Whether to step along the geodesic (true) or to
     * interpolate linearly (false).
     */
    private void stepAlongGeodesic(final IlvCoordinate start,
                                   final IlvCoordinate geodeticEnd,
                                   final double distance, IlvCoordinate pp,
                                   final boolean shiftCoords) {
        geodeticComputation.setPoint1(start.x, start.y);
        geodeticComputation.setPoint2(geodeticEnd.x, geodeticEnd.y);

        // The inverse solution is needed in both branches: for the forward azimuth when stepping
        // along the geodesic, and for the total distance when interpolating.
        geodeticComputation.computeGeodeticInverse();

        if (shiftCoords) {
            geodeticComputation.setDistance(distance);
            geodeticComputation.computeGeodeticForward();
            pp.x = geodeticComputation.getLongitude2();
            pp.y = geodeticComputation.getLatitude2();
        } else {

            double fraction = distance / geodeticComputation.getDistance();
            // The fraction is capped at 1 so a step longer than the remaining distance stops at
            // the end point instead of overshooting.
            if (fraction > 1) {
                fraction = 1;
            }
            pp.x = start.x + fraction * (geodeticEnd.x - start.x);
            pp.y = start.y + fraction * (geodeticEnd.y - start.y);
        }

        // The longitude is wrapped back into [-π, π] so a step over the antimeridian stays within
        // kernel range.
        if (pp.x < -Math.PI)
            pp.x += 2 * Math.PI;
        if (pp.x > Math.PI)
            pp.x -= 2 * Math.PI;

    }

    /**
     *  Computes the geodetic path from a set of arrays of points.
     * @param pointarray  arrays of points, with the order meaningful
     * @param reproject whether intermediate points follow the geodesic
     * @return closed path joining the points through geodetic lines
     */
    public IlvPointArray[] computeClosedPath(final IlvPointArray[] pointarray,
                                             final boolean reproject) {
        PointVector vector = new PointVector();

        // Each ring is separated from the previous one by a null break.
        for (int s = 0; s < pointarray.length; s++) {
            if (s != 0) {
                vector.addPoint(null);
            }
            IlvPoint[] coords = pointarray[s].getPoints();
            for (int s2 = 0; s2 < coords.length; s2++) {
                // The index wraps to 0 on the last point, so each ring gets a closing segment back
                // to its first point.
                vector.append(computePath(coords[s2],
                                          coords[(s2 + 1) % coords.length],
                                          reproject));
            }
        }
        return vector.makeArrays(true);
    }

    /**
     *  Computes the geodetic path from a set of connected points.
     * @param coords Set of connected points, with the order meaningful
     * @param reproject whether intermediate points follow the geodesic
     * @return open path joining the points through geodetic lines
     */
    public IlvPointArray[] computeOpenPath(final IlvPoint[] coords,
                                           final boolean reproject) {
        PointVector vector = new PointVector();

        // Stops one short of the end, since each segment needs a following point; fewer than two
        // points produce an empty result.
        for (int s2 = 0; s2 < coords.length - 1; s2++) {
            vector.append(computePath(coords[s2], coords[s2 + 1], reproject));
        }

        return vector.makeArrays(false);
    }

    /**
     * Computes the geodetic path, returns as an interpolated path.
     * @param path input path, which is assumed to be over the current SRS surface.
     * @param reproject whether intermediate points follow the geodesic
     * @return the path with the same endpoint, but with a series of interpolated vertices.
     */
    public GeneralPath computePath(final GeneralPath path,
                                   final boolean reproject) {
        IlvPoint priorPosition = new IlvPoint();
        IlvPoint subpathStart = new IlvPoint();
        
        IlvPoint currentVertex = new IlvPoint();
        float[] coords = new float[6];
        PointVector resultVector = new PointVector();
        PathIterator iterator =
            path.getPathIterator(new AffineTransform());

        // For each element in the general path
        // Compute geodetic path for each of its segment
        // Indicates if this is the first element.
        boolean isFirst = true;

        while (!iterator.isDone()) {
            final int pathElement = iterator.currentSegment(coords);

            switch (pathElement) {
            case PathIterator.SEG_MOVETO:
                // The first move only sets the start; later moves insert a break and start a new
                // piece at the move point.
                subpathStart.setLocation(coords[0], coords[1]);
                if (isFirst) {
                    priorPosition.setLocation(coords[0], coords[1]);
                    // First element, no geodetic path to compute
                } else {
                    resultVector.addPoint(null);
                    currentVertex.setLocation(coords[0], coords[1]);
                    resultVector.addPoint(coords[0], coords[1]);
                    priorPosition.setLocation(currentVertex);
                }
                break;
            case PathIterator.SEG_LINETO:
                currentVertex.setLocation(coords[0], coords[1]);
                resultVector.append(computePath(priorPosition, currentVertex, reproject));
                priorPosition.setLocation(currentVertex);
                break;
            // Curves are replaced by a geodesic to their end point; control points are ignored.
            case PathIterator.SEG_QUADTO:
                currentVertex.setLocation(coords[2], coords[3]);
                resultVector.append(computePath(priorPosition, currentVertex, reproject));
                priorPosition.setLocation(currentVertex);
                break;
            case PathIterator.SEG_CUBICTO:
                currentVertex.setLocation(coords[4], coords[5]);
                resultVector.append(computePath(priorPosition, currentVertex, reproject));
                priorPosition.setLocation(currentVertex);
                break;
            case PathIterator.SEG_CLOSE:
                // Close the path back to the first point of the current subpath
                currentVertex.setLocation(subpathStart);
                resultVector.append(computePath(priorPosition, currentVertex, reproject));
                priorPosition.setLocation(currentVertex);
                break;
            default:
                throw new Error("Illegal segment type : " + pathElement);
            }
            
            isFirst = false;
            iterator.next();
        }

        return resultVector.makeShape();
    }
    /**
     * Return the linear unit for a given coordinate system. This method
     * returns the equivalent linear unit for geographic
     * coordinate systems using {@link IlvGeographicCoordinateSystem#equivalentLinearUnit}.
     *
     * @param coordinateSystem The given coordinate system.
     * @return The unit for the given coordinate system.
     */
    private static IlvUnit getLinearUnit(IlvCoordinateSystem coordinateSystem)
    {
        IlvUnit unit;
        if (coordinateSystem instanceof IlvGeographicCoordinateSystem) {
	    unit = ((IlvGeographicCoordinateSystem)coordinateSystem).
	    equivalentLinearUnit();
        } else {
	    unit = coordinateSystem.getUnit(0);
        }
        return unit;
    }
  
    /**
     * Determines the ellipsoid used in this coordinate system.
     *
     * @param coordsys the {@link IlvCoordinateSystem} object from which we get
     *                 the ellipsoid
     * @return the ellipsoid of a projected coordinate system, otherwise
     *         IlvEllipsoid.SPHERE
     */
    private static IlvEllipsoid getEllipsoid2(IlvCoordinateSystem coordsys) {
        IlvEllipsoid ellipsoid;
        if (coordsys instanceof IlvProjectedCoordinateSystem) {
	    IlvProjectedCoordinateSystem pcs =
	        (IlvProjectedCoordinateSystem)coordsys;
	    ellipsoid = pcs.getProjection().getEllipsoid();
        } else {
	    // default value is the Sphere interface
	    ellipsoid = IlvEllipsoid.SPHERE;
        }
        return ellipsoid;
    }
  
    private static double planarDistance(IlvCoordinate p1, IlvCoordinate p2) {
        double dx = p1.x - p2.x;
        double dy = p1.y - p2.y;

        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Return the bearing from the start to the end coordinates
     * @return The bearing
     */
    public double getBearing() {
        return bearing;
    }

    /**
     * Return the distance between the start to the end coordinates
     * @return The distance
     */
    public double getDistance() {
        return distance;
    }

    static public class PointVector {
        Vector points = new Vector();

        public void addPoint(IlvPoint point) {

            // Consecutive equal points and consecutive breaks collapse into one, so appended
            // segments sharing an endpoint are not doubled.
            if (points.size() > 0) {
                IlvPoint p = getPoint(points.size() - 1);
                if (p != null && point != null && p.equals(point)) {
                    return;
                }
                if (p == null && point == null) {
                    return;
                }

            }
            points.add(point);
        }

        public void addPoint(float x, float y) {
            addPoint(new IlvPoint(x, y));
        }

        public void append(PointVector v) {
            for (int c = 0; c < v.getPointCount(); c++) {
                addPoint(v.getPoint(c));
            }
        }

        public int getPointCount() {
            return points.size();
        }

        public IlvPoint getPoint(int p) {
            // Out-of-range indices return null, which makeArrays uses to treat the position past
            // the last point as a final break.
            if (p >= 0 && p < points.size()) {
                return (IlvPoint)points.get(p);
            } else {
                return null;
            }
        }

        public GeneralPath makeShape() {
            int ptcount = getPointCount();

            GeneralPath result = new GeneralPath();

            // An empty vector has no first point here, so makeShape expects at least one point.
            IlvPoint p0 = getPoint(0);
            result.moveTo(p0.x, p0.y);
            result.lineTo(p0.x, p0.y);
            for (int p = 1; p < ptcount; p++) {
                IlvPoint coords = getPoint(p);
                if (coords == null) {
                    // A break skips ahead and moves to the next point; a trailing break would
                    // leave no point to move to.
                    p++;
                    IlvPoint coords2 = getPoint(p);
                    result.moveTo(coords2.x, coords2.y);
                } else {
                    result.lineTo(coords.x, coords.y);
                }
            }
            return result;
        }
        
        public IlvPointArray[] makeArrays(boolean isloop) {
            Vector result = new Vector();

            Vector tmp = new Vector();

            int ptcount = getPointCount();

            // Runs one past the end so the last piece is flushed by the null getPoint returns
            // there.
            for (int index = 0; index < ptcount + 1; index++) {
                IlvPoint coords = getPoint(index);
                if (coords == null) {
                    // For a loop, the final piece is joined in front of the first when it ends
                    // where the first begins, so a ring split at its start comes out as one
                    // continuous array.
                    if (isloop && index == ptcount && result.size() > 0
                        && !tmp.isEmpty()
                        && ((IlvPoint)tmp.lastElement())
                            .equals(((IlvPointArray)result.get(0)).getPoint(0))) {
                        IlvPointArray first =
                            (IlvPointArray)result.get(0);
                        for (int c = 0; c < first.getNumberOfPoints(); c++) {
                            tmp.add(first.getPoint(c));
                        }

                        IlvPoint[] tmp2 =
                            (IlvPoint[])tmp.toArray(new IlvPoint[0]);
                        if (tmp2.length > 0) {
                            result.set(0, new IlvPointArray(tmp2, false));
                        }
                    } else {
                        IlvPoint[] tmp2 =
                            (IlvPoint[])tmp.toArray(new IlvPoint[0]);
                        if (tmp2.length > 0) {
                            result.add(new IlvPointArray(tmp2, false));
                        }
                    }
                    tmp = new Vector();
                } else {
                    tmp.add(coords);
                }
            }
            return (IlvPointArray[])result.toArray(new IlvPointArray[0]);
        }

    }
}
