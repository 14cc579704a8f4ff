package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class builds a set of polygons from a TIGER data file.
 * Polygons are built from the line segments that describe the
 * boundary of that polygon. Each edge or line segment has a
 * polygon id on each of its sides. A polygon's boundary is
 * constructed by linking all of the edges that contain that
 * polygon id on one of their sides.
 * The TIGER polygon file to be read is specified in the
 * constructor. The method buildAreas creates the polygons
 * from the supplied hashtable. Each value in that hashtable
 * is expected to be an IlvMapLineString, and the hashtable
 * is indexed by the edge id. The returned hashtable is
 * keyed by polygon id.
 */
class IlvTigerRTIPolygonReader {

    /**
     * Maps a polygon key (census id text followed by polygon id) to a Vector of Integer edge ids.
     * An edge with the same key on both sides is listed twice under that key.
     */
    private Hashtable edgesByKey;
    /**
     * Record type 'i' picks the .rti / .RTI file and its field layout in the data dictionary.
     */
    private char recordType = 'i';
    /**
     * Join code set by findClosestEdge and read by buildRing. 0: edge start meets ring start, 1:
     * edge start meets ring end, 2: edge end meets ring start, 3: edge end meets ring end.
     */
    int joinSide = 0;
    /**
     * Distance of the last best match, in millionths of a unit. buildRing treats anything above
     * zero as no join.
     */
    double bestDistance = 0.0;

    /**
     * Creates a new tiger polygons data reader given the file name,
     * which should be specified in the same way that IlvTigerRT1BasicDataReader
     * specifies it.
     * @see ilog.views.maps.format.tiger.IlvTigerRT1BasicDataReader
     */
    public IlvTigerRTIPolygonReader(String fileName) throws IOException {
        // All edges are read in the constructor, so buildAreas works only from edgesByKey and
        // never from the file.
        BufferedReader dataReader = IlvTigerReader.openReaderFromPath(fileName,
                                                                      recordType);
        try {
            // An IOException while reading lines is swallowed, so edgesByKey keeps whatever was
            // read up to that point. Only a failure to open the file reaches the caller.
            readEdges(dataReader);
        } catch (IOException e) {
        }
    }

    /**
     * Creates a new tiger polygons data reader given the URL of the data file.
     * @see ilog.views.maps.format.tiger.IlvTigerRT1BasicDataReader
     */
    public IlvTigerRTIPolygonReader(URL dataURL) throws IOException {
        BufferedReader dataReader = IlvTigerReader.openReaderFromUrl(dataURL,
                                                                     recordType);
        try {
            readEdges(dataReader);
        } catch (IOException e) {
        }
    }

    /**
     * Fills edgesByKey from every line of the polygon file and closes the reader at the end. A
     * line that fails to parse ends the read, and the reader is left open.
     */
    private void readEdges(BufferedReader dataReader) throws IOException {
        // Read all lines of TIGER data and build up a hashtable keyed
        // on the left and right side id fields. Each hash key returns
        // a vector of edge ids.
        //
        edgesByKey = new Hashtable();
        String line;
        while ((line = dataReader.readLine()) != null) {
            IlvFeatureAttributeProperty attrs =
                                      IlvTigerReader.parseRecord(line,
                                                                 recordType);
            String key;
            int edgeID = IlvIntegerAttribute.IntValue(attrs,
                                                      "TLID");
            // Key is CENIDL text with POLYIDL appended, for example "12345" and 7 give "123457".
            // Keys are compared as strings, so two different pairs can give the same key.
            key = new StringBuffer().append(
                                               IlvStringAttribute.StringValue(attrs,
                                                                              "CENIDL"))
                                    .append(IlvIntegerAttribute.IntValue(attrs,
                                                                         "POLYIDL"))
                                    .toString();
            Vector v = (Vector)edgesByKey.get(key);
            if (v == null) {
                v = new Vector();
                edgesByKey.put(key,
                               v);
            }
            // Each edge is stored under both its left and its right polygon, so a shared boundary
            // belongs to both areas.
            v.add(new Integer(edgeID));

            // Now repeat for the polygon id on the right of the edge
            //
            key = new StringBuffer().append(
                                               IlvStringAttribute.StringValue(attrs,
                                                                              "CENIDR"))
                                    .append(IlvIntegerAttribute.IntValue(attrs,
                                                                         "POLYIDR"))
                                    .toString();
            v = (Vector)edgesByKey.get(key);
            if (v == null) {
                v = new Vector();
                edgesByKey.put(key,
                               v);
            }
            v.add(new Integer(edgeID));
        }
        dataReader.close();
        dataReader = null;

    }

    /**
     * Build polygon features for the edges supplied in
     * the geometry table.
     * Each value in the hashtable is expected to be an IlvMapLineString,
     * and the hashtable is indexed by the edge id.
     * @param geometries  Should be a hashtable whose
     * values are line strings.
     * @return A hashtable of polygon features, keyed by polygon id.
     */
    public Hashtable buildAreas(Hashtable geometries) {

        // Construct a set of polygons. Each edge is registered
        // in the edge table under the polygon id of both of its
        // sides, so each entry holds all the edges of one polygon.
        //
        Hashtable areas = new Hashtable();
        // Hashtable order is unspecified, so the order of polygons has no meaning.
        Enumeration keys = edgesByKey.keys();
        while (keys.hasMoreElements()) {
            String polyKey = (String)keys.nextElement();
            Vector edges = (Vector)edgesByKey.get(polyKey);

            // Find all edges that go with this polygon.
            int nedges = edges.size();

            boolean addIt = true;
            Vector lineStrings = new Vector();
            for (int j = 0; j < nedges; j++) {
                // Edge ids are looked up as Integer keys. This matches how the geometry table is
                // keyed by IlvTigerReader.loadRecords.
                IlvMapLineString edge = (IlvMapLineString)geometries.get((Integer)edges.get(j));

                // The geometry for this edge may not be present. In this
                // case, abandon the construction of this polygon.
                //
                if (edge == null) {
                    // A polygon with any missing edge is dropped completely, so a partial ring is
                    // never produced.
                    addIt = false;
                    break;
                }
                lineStrings.add(edge);
            }

            // Build a polygon from the current edges
            //
            if (addIt) {
                // The ring with the largest area becomes the exterior, since it contains the
                // others. Every other ring is added as an interior ring.
                Vector rings = new Vector();
                int outer = 0;
                // buildRing removes the edges it uses, so this loop ends once every edge has been
                // placed in some ring.
                while (lineStrings.size() > 0) {
                    IlvMapLineString lineString = buildRing(lineStrings);
                    if (rings.size() > 0
                        && ringArea(lineString) > ringArea((IlvMapLineString)rings.get(outer)))
                        outer = rings.size();
                    rings.add(lineString);
                }
                IlvMapPolygon polygon = new IlvMapPolygon(
                    new IlvMapSegmentRing((IlvMapLineString)rings.get(outer)));
                for (int r = 0; r < rings.size(); r++) {
                    if (r != outer)
                        polygon.addInteriorRing(
                            new IlvMapSegmentRing((IlvMapLineString)rings.get(r)));
                }

                IlvMapFeature polyFeature = new IlvMapFeature();
                polyFeature.setGeometry(polygon);
                // The feature is keyed by the same string as edgesByKey, which IlvTigerReader
                // later matches against key locations and landmarks.
                areas.put(polyKey,
                          polyFeature);
            }
        }
        return areas;
    }

    // Build a single ring of the closed area definition. The edges
    // used are removed from the given vector.
    //
    private IlvMapLineString buildRing(Vector edges) {
        Vector points = new Vector();

        // Grab the first edge
        //
        IlvMapLineString lineString = (IlvMapLineString)edges.get(0);
        // The first remaining edge seeds the ring with its original direction.
        edges.remove(0);

        // Build up a vector of all points from the first edge
        //
        for (int i = 0; i < lineString.getPointCount(); i++) {
            points.add(lineString.getPoint(i));
        }

        // Stitch other edges onto this one
        //
        while (edges.size() > 0) {
            // Both ring ends are tested, so the ring can grow at the front as well as the back.
            int bestMatch =
                findClosestEdge(edges,
                                (IlvCoordinate)points.get(0),
                                (IlvCoordinate)points.get(points.size() - 1));
            // Even a nearly touching endpoint ends the ring. The edges left over go to the next
            // ring.
            if (bestDistance > 0.0) {
                // No edge joins onto an end: the ring is complete.
                break;
            }

            // Insert it in a position where it joins an end appropriately
            //
            lineString = (IlvMapLineString)edges.get(bestMatch);

            // If the line string's start joins onto the last point, add it on
            // to the end of the list.
            //
            if (joinSide == 1) {
                for (int i = 0; i < lineString.getPointCount(); i++) {
                    points.add(lineString.getPoint(i));
                }
            } else {
                // If the line string's end joins onto the last point,
                // add it reversed to the end of the list.
                //
                if (joinSide == 3) {
                    for (int i = lineString.getPointCount() - 1; i >= 0;
                         i--) {
                        points.add(lineString.getPoint(i));
                    }
                } else {
                    // If the line string joins onto the first point of the
                    // polygon, add it on the front of the points list.
                    //
                    if (joinSide == 2) {
                        // Going backwards and inserting at index 0 each time puts the edge in
                        // forward order in front, so its last point sits next to the old first
                        // point.
                        for (int i = lineString.getPointCount() - 1; i >= 0;
                             i--) {
                            points.add(0,
                                       lineString.getPoint(i));
                        }
                    } else {
                        // Inserting the points in forward order at index 0 reverses the edge,
                        // which puts its start point next to the old first point.
                        if (joinSide == 0) {
                            for (int i = 0; i < lineString.getPointCount();
                                 i++) {
                                points.add(0,
                                           lineString.getPoint(i));
                            }
                        }
                    }
                }
            }

            // Remove it and continue
            //
            edges.remove(bestMatch);
        }

        // Shared endpoints are kept twice, once from each joined edge.
        lineString = new IlvMapLineString();
        for (int i = 0; i < points.size(); i++)
            lineString.addPoint((IlvCoordinate)points.get(i));
        return lineString;
    }

    /**
     * Returns the index of the edge with the nearest endpoint, and sets bestDistance and joinSide
     * as side effects. The tests run in code order 0 to 3, and a later test replaces an earlier
     * one only when strictly closer. The scan stops at the first exact match. If edges is empty,
     * it returns 0 and bestDistance stays at Double.MAX_VALUE.
     */
    private int findClosestEdge(Vector edges,
                                IlvCoordinate start1,
                                IlvCoordinate end1) {
        // Find the edge whose start or end point is closest to either
        // the given start or end point. Returns the index of that edge;
        // the distance is stored in bestDistance and the kind of join
        // in joinSide.
        //
        bestDistance = Double.MAX_VALUE;
        int bestMatch = 0;
        for (int i = 0; i < edges.size(); i++) {
            IlvMapLineString edge = (IlvMapLineString)edges.get(i);

            // Start of the edge against the start point: code 0.
            //
            double distance =
                manhattanDistance(start1,
                                  edge.getPoint(0));
            if (distance < bestDistance) {
                bestDistance = distance;
                bestMatch = i;
                joinSide = 0;
            }

            // Start of the edge against the end point: code 1.
            //
            distance = manhattanDistance(end1,
                                         edge.getPoint(0));
            if (distance < bestDistance) {
                bestDistance = distance;
                bestMatch = i;
                joinSide = 1;
            }

            // End of the edge against the start point: code 2.
            //
            distance = manhattanDistance(start1,
                                         edge.getPoint(edge.getPointCount() -
                                                       1));
            if (distance < bestDistance) {
                bestDistance = distance;
                bestMatch = i;
                joinSide = 2;
            }

            // End of the edge against the end point: code 3.
            //
            distance = manhattanDistance(end1,
                                         edge.getPoint(edge.getPointCount() -
                                                       1));
            if (distance < bestDistance) {
                bestDistance = distance;
                bestMatch = i;
                joinSide = 3;
            }
            if (bestDistance == 0.0)
                break;

        }
        return bestMatch;
    }

    private double ringArea(IlvMapLineString ring) {
        double sum = 0.0;
        int n = ring.getPointCount();
        for (int i = 0; i < n; i++) {
            IlvCoordinate a = ring.getPoint(i);
            IlvCoordinate b = ring.getPoint((i + 1) % n);
            sum += a.x * b.y - b.x * a.y;
        }
        return Math.abs(sum) / 2.0;
    }

    /**
     * Coordinates are truncated to whole millionths before comparing, for example 1.0000004 and
     * 1.0000001 both give 1000000, distance 0. This lets endpoints that differ only by
     * floating-point noise count as equal. Values above about 2147 overflow int.
     */
    private double manhattanDistance(IlvCoordinate c1,
                                     IlvCoordinate c2) {
        int x1 = (int)(1000000 * c1.x);
        int y1 = (int)(1000000 * c1.y);
        int x2 = (int)(1000000 * c2.x);
        int y2 = (int)(1000000 * c2.y);
        return (double)(Math.abs(x2 - x1) + Math.abs(y2 - y1));
    }
}
