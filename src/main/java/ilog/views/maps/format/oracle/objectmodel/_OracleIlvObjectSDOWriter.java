/*
 * Writes map features as rows of an Oracle Spatial table, each geometry built as an
 * MDSYS.SDO_GEOMETRY value inside a JDBC insert. writeFeature calls bindFeature, which calls
 * writeGeometry; writeGeometry picks a writer by geometry type. Most writers append element-info
 * triplets (offset, etype, interpretation) and x/y ordinates to growable buffers. A shared
 * _DoubleInt carries the geometry type code and the next 1-based ordinate offset through these
 * writers. Point features are the exception: they produce an SDO_POINT_TYPE struct and go through
 * a separate prepared statement. The buffers are emptied after every bind, so each feature starts
 * from zero.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapArcSegment;
import ilog.views.maps.geometry.IlvMapArcString;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapCircle;
import ilog.views.maps.geometry.IlvMapCircularRing;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapCurveString;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapLinearSegment;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapRingInterface;
import ilog.views.maps.geometry.IlvMapSegment;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.geometry.IlvMapSegmentString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Uses fields inherited from _IlvObjectSDOWriter (connection, owner, tableName, geometryColumn,
 * withAttributes, offsetCounter, using816, usingOrderedRings and the minX/maxX/minY/maxY bounds),
 * which every coordinate writer here updates.
 */
final class _OracleIlvObjectSDOWriter
    extends _IlvObjectSDOWriter
{
    /**
     * The three descriptors are looked up once per connection by their MDSYS type names.
     * writePoint and bindFeature use them to build the STRUCT and ARRAY values that get bound.
     */
    final StructDescriptor pointDescriptor;
    final ArrayDescriptor elemInfoDescriptor;
    final ArrayDescriptor ordinateDescriptor;

    /**
     * Set by writePoint and read by bindFeature for point features, so it always holds the struct
     * of the most recently written point.
     */
    STRUCT pointStruct;
    /**
     * Only the first elemCount entries belong to the current feature; the rest is spare capacity
     * kept across features. It holds three ints per element.
     */
    int[] elemInfos = new int[8];
    /**
     * Holds x,y pairs, and only the first ordinateCount entries are in use. An ordinate at buffer
     * index k sits at SDO offset k+1, which is what the triplet offsets refer to.
     */
    double[] ordinates = new double[32];
    int elemCount;
    int ordinateCount;
    /**
     * pointStatement has three geometry placeholders, so its attribute values start at parameter
     * 4. geometryStatement has four, so its attributes start at 5.
     */
    OraclePreparedStatement pointStatement;
    OraclePreparedStatement geometryStatement;

    public _OracleIlvObjectSDOWriter(Connection connection,
                                      String srid,
                                      String tableName,
                                      String featureIdName,
                                      String geomName,
                                      boolean coordinateSystemDefined,
                                      IlvAttributeInfoProperty attributeInfo,
                                      IlvCoordinate llor,
                                      IlvCoordinate urur)
        throws SQLException
    {
        // The superclass is called first because prepareStatements below reads owner, tableName,
        // geometryColumn and connection.
        super(connection,
              srid,
              tableName,
              featureIdName,
              geomName,
              coordinateSystemDefined,
              attributeInfo,
              llor,
              urur);

        pointDescriptor =
            StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE",
                                              connection);

        elemInfoDescriptor =
            ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY",
                                             connection);

        ordinateDescriptor =
            ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY",
                                             connection);

        // A null attributeInfo prepares statements that only insert the geometry column.
        // writeFeature re-prepares them whenever the attribute mode changes.
        prepareStatements(attributeInfo);
    }

    /**
     * Builds both inserts with the same column list and differs only in the SDO_GEOMETRY argument
     * pattern. For attributes NAME and POP the point insert reads "insert into O.T (G,NAME,POP)
     * values (MDSYS.SDO_GEOMETRY(?, ?, ?, NULL, NULL), ?, ?)".
     */
    private final void prepareStatements(IlvAttributeInfoProperty newAttInfo)
        throws SQLException
    {
        int newAttCount = 0;
        if (newAttInfo != null) {
            newAttCount = newAttInfo.getAttributesCount();
        }

        String attributes1 =
            "insert into " + owner + "." + tableName + " (" + geometryColumn;

        String attributes2 =
            "insert into " + owner + "." + tableName + " (" + geometryColumn;

        if (newAttInfo != null) {
            for (int i = 0; i < newAttCount; i++) {
                attributes1 += ",";
                attributes1 += newAttInfo.getAttributeName(i);

                attributes2 += ",";
                attributes2 += newAttInfo.getAttributeName(i);
            }
        }

        // The point form fills the SDO_POINT argument and leaves element info and ordinates NULL.
        // The other form does the reverse, so the two need different parameter indexes.
        attributes1 += ") values (MDSYS.SDO_GEOMETRY(?, ?, ?, NULL, NULL)";
        attributes2 += ") values (MDSYS.SDO_GEOMETRY(?, ?, NULL, ?, ?)";

        /* Loop on all the attributes */
        for (int i = 0; i < newAttCount; i++) {
            attributes1 += ", ?";
            attributes2 += ", ?";
        }

        attributes1 += ")";
        attributes2 += ")";

        // Replaces both statement fields, so any parameters bound on the previous statements do
        // not carry over.
        pointStatement =
            (OraclePreparedStatement)connection.prepareStatement(attributes1);

        geometryStatement =
            (OraclePreparedStatement)connection.prepareStatement(attributes2);
    }

    /**
     * Binds one attribute by testing its declared class against the four attribute types in a
     * fixed order. The first test that matches wins, so a declared class that is a supertype of
     * several types is bound as a string. A null attribute is bound as SQL NULL: LONGVARCHAR for
     * strings and NUMERIC for the other three.
     */
    private final static void setAttributeValue(PreparedStatement stmt,
                                                int attrIndex,
                                                Class attributeClass,
                                                IlvFeatureAttribute newAttribute)
        throws ClassNotFoundException,
               SQLException
    {
        // isAssignableFrom is true when attributeClass equals IlvStringAttribute or is one of its
        // supertypes, not when it is a subclass. Class.forName can throw ClassNotFoundException,
        // which is passed on to the caller.
        if (attributeClass.isAssignableFrom
            (Class.forName("ilog.views.maps.attribute.IlvStringAttribute"))) {
            String value = null;
            String str = newAttribute == null ? null :
                    ((IlvStringAttribute)newAttribute).getString();

            if (str != null) {
                value = str;
            }

            if (value != null) {
                stmt.setString(attrIndex, value);
            } else {
                // A null attribute and an attribute whose getString() returns null both end up
                // here.
                stmt.setNull(attrIndex,Types.LONGVARCHAR);
            }
        } else if (attributeClass.isAssignableFrom
              (Class.forName("ilog.views.maps.attribute.IlvIntegerAttribute"))) {
            if (newAttribute != null) {
                stmt.setInt(attrIndex,
                      ((IlvIntegerAttribute)newAttribute).getValue());
            } else {
                stmt.setNull(attrIndex, Types.NUMERIC);
            }
        } else if (attributeClass.isAssignableFrom
              (Class.forName("ilog.views.maps.attribute.IlvDoubleAttribute"))) {
            if (newAttribute != null) {
                stmt.setDouble(attrIndex,
                      ((IlvDoubleAttribute)newAttribute).getValue());
            } else {
                stmt.setNull(attrIndex, Types.NUMERIC);
            }
        } else if (attributeClass.isAssignableFrom
             (Class.forName("ilog.views.maps.attribute.IlvBooleanAttribute"))) {
            if (newAttribute != null) {
                stmt.setBoolean(attrIndex,
                    ((IlvBooleanAttribute)newAttribute).getValue());
            } else {
                // Booleans use NUMERIC for NULL, which matches the integer and double cases rather
                // than a boolean SQL type.
                stmt.setNull(attrIndex, Types.NUMERIC);
            }
        }
    }

  /**
   * Writes and executes one insert per call. hasNewName turns attribute columns on or off. newId
   * is bound as the second SDO_GEOMETRY argument, or NULL when it is absent.
   */
  public void
      writeFeature(IlvMapFeature feature, boolean hasNewName, Long newId)
  throws SQLException, ClassNotFoundException
  {
      IlvAttributeInfoProperty newAttInfo = null;

      // Statements are rebuilt only when the mode flips. While it stays on, later features are
      // bound by index against the attribute layout of the feature that caused the last rebuild,
      // so they must share that layout.
      if (withAttributes != hasNewName) {
          withAttributes = hasNewName;
          if (withAttributes == false) {
              prepareStatements(null);
          }
          else {
              IlvAttributeProperty attProp = feature.getAttributes();
              if (attProp != null) {
                  newAttInfo = attProp.getInfo();
                  if (newAttInfo != null) {
                      prepareStatements(newAttInfo);
                  }
              }
          }
      }

      // Geometry parameters are bound first because the returned flag decides which statement
      // receives the attributes and where their indexes start.
      boolean isPoint = bindFeature(feature, newId);

      if (withAttributes) {
          IlvFeatureAttributeProperty attProp =
              feature.getAttributes();
          if (attProp != null) {
              newAttInfo = ((IlvAttributeProperty)attProp).getInfo();
              if (newAttInfo != null) {
                  int newAttCount = newAttInfo.getAttributesCount();
                  for (int i = 0; i < newAttCount; i++) {
                      // The offsets skip the geometry placeholders: 3 for points and 4 otherwise,
                      // plus one because JDBC indexes are 1-based.
                      setAttributeValue(isPoint ? pointStatement :
                                        geometryStatement,
                                        isPoint ? i + 4 : i + 5,
                                        newAttInfo.getAttributeClass(i),
                                        attProp.getAttribute(i));
                  }
              }
          }
      }
      if (isPoint) {
          pointStatement.execute();
      } else {
          geometryStatement.execute();
      }
  }

    /**
     * Doubles the buffer when it is full, so with the initial 8 slots the ninth value grows it to
     * 16 before storing. Existing entries keep their positions.
     */
    private final void addElemInfo(int value) {
        if (elemInfos.length <= elemCount) {
            int[] newElemInfos = elemInfos;
            int size = newElemInfos.length;
            elemInfos = new int[size * 2];
            System.arraycopy(newElemInfos, 0, elemInfos, 0, size);
        }
        elemInfos[elemCount++] = value;
    }

    private final void addOrdinate(double value) {
        if (ordinates.length <= ordinateCount) {
            double[] newOrdinates = ordinates;
            int size = newOrdinates.length;
            ordinates = new double[size * 2];
            System.arraycopy(newOrdinates, 0, ordinates, 0, size);
        }
        ordinates[ordinateCount++] = value;
    }

    /**
     * Builds the SDO data for one feature and binds it to the matching statement. It returns true
     * when the point statement was used. It resets the shared counter to type 0 and offset 1
     * because SDO ordinate offsets are 1-based.
     */
    private final boolean bindFeature(IlvMapFeature feature, Long newId)
        throws ClassNotFoundException,
               SQLException
    {
        IlvMapGeometry geometry = feature.getGeometry();
        offsetCounter.geomType = 0;
        offsetCounter.startingOffset = 1;
        writeGeometry(geometry, offsetCounter);
        // Points never touch the element or ordinate buffers; only the pointStruct produced by
        // writePoint is bound.
        if (geometry instanceof IlvMapPoint) {
            pointStatement.setInt(1, offsetCounter.geomType);
            if (newId != null) {
                pointStatement.setLong(2, newId);
            } else {
                pointStatement.setNull(2, Types.NUMERIC);
            }
            pointStatement.setSTRUCT(3, pointStruct);
            // The counts are reset on both paths so the next feature does not inherit this
            // feature's buffered entries.
            elemCount = 0;
            ordinateCount = 0;
            return true;
        } else {
            geometryStatement.setInt(1, offsetCounter.geomType);

            if (newId != null) {
                geometryStatement.setLong(2, newId);
            } else {
                geometryStatement.setNull(2, Types.NUMERIC);
            }

            // The copies are trimmed to the used length so that only this feature's entries are
            // sent, not the buffer's spare capacity.
            int[] newElemInfos = new int[elemCount];

            System.arraycopy(elemInfos, 0, newElemInfos, 0, elemCount);

            ARRAY elemList =  new ARRAY(elemInfoDescriptor, connection, newElemInfos);
            geometryStatement.setARRAY(3, elemList);

            double[] newOrdinates = new double[ordinateCount];

            System.arraycopy(ordinates, 0, newOrdinates, 0, ordinateCount);

            ARRAY ordinateList =
                new ARRAY(ordinateDescriptor, connection, newOrdinates);

            geometryStatement.setARRAY(4, ordinateList);
            elemCount = 0;
            ordinateCount = 0;
            return false;
        }
    }

    /**
     * Sets the SDO geometry type code before delegating. With using816 the code is two-dimensional
     * and four digits (2001 point, 2002 line, 2003 polygon, 2004 collection, 2005 multipoint, 2006
     * multiline, 2007 multipolygon); otherwise only the last digit is used. Arc, curve and line
     * strings all count as lines, and a circle counts as a polygon.
     */
    private final void writeGeometry(IlvMapGeometry geometry,
                                     _DoubleInt startingOffset)
        throws SQLException
    {
        if (geometry instanceof IlvMapPoint) {
            startingOffset.geomType = using816 ? 2001 : 1;
            writePoint((IlvMapPoint)geometry, startingOffset);
        } else if (geometry instanceof IlvMapLineString) {
            startingOffset.geomType = using816 ? 2002 : 2;
            writeLineString((IlvMapLineString)geometry, startingOffset);
        } else if (geometry instanceof IlvMapPolygon) {
            startingOffset.geomType = using816 ? 2003 : 3;
            writePolygon((IlvMapPolygon)geometry, startingOffset);
        } else if (geometry instanceof IlvMapMultiPoint) {
            startingOffset.geomType = using816 ? 2005 : 5;
            writeMultiPoint((IlvMapMultiPoint)geometry, startingOffset);
        } else if (geometry instanceof IlvMapArcString) {
            startingOffset.geomType = using816 ? 2002 : 2;
            writeArcString((IlvMapArcString)geometry, startingOffset);
        } else if (geometry instanceof IlvMapCurveString) {
            startingOffset.geomType = using816 ? 2002 : 2;
            writeCurveString((IlvMapCurveString)geometry, startingOffset);
        } else if (geometry instanceof IlvMapCircle) {
            startingOffset.geomType = using816 ? 2003 : 3;
            writeCircle((IlvMapCircle)geometry, startingOffset);
        } else if (geometry instanceof IlvMapMultiCurve) {
            startingOffset.geomType = using816 ? 2006 : 6;
            writeMultiCurve((IlvMapMultiCurve)geometry, startingOffset);
        } else if (geometry instanceof IlvMapMultiArea) {
            // A multi-area is typed as a collection (2004) as soon as any part has an interior
            // ring, otherwise as a multipolygon (2007). For example, two polygons where the second
            // has one hole give 2004. Every part is cast to IlvMapPolygon in this loop.
            IlvMapMultiArea area = (IlvMapMultiArea)geometry;
            int cardinal = area.getCardinal();
            boolean foundPolygon = false;

            for (int partIndex = 0; partIndex < cardinal; partIndex++) {
                IlvMapArea part = area.getArea(partIndex);
                IlvMapPolygon polygon = (IlvMapPolygon)part;
                if (polygon.getInteriorRingCount() > 0) {
                    startingOffset.geomType = using816 ? 2004 : 4;
                    foundPolygon = true;
                    break;
                }
            }
            if (!foundPolygon) {
                startingOffset.geomType = using816 ? 2007 : 7;
            }
            writeMultiArea(area, startingOffset);
        }
        else if (geometry instanceof IlvMapGeometryCollection) {
            // A nested writeGeometry call would overwrite this code, so writeGeometryCollection
            // saves and restores it around each sub-element.
            startingOffset.geomType = using816 ? 2004 : 4;
            writeGeometryCollection((IlvMapGeometryCollection)geometry,
                                    startingOffset);
        } else {
            throw new IllegalArgumentException("Unknown geometry " + geometry);
        }
    }

    /**
     * When includeFirstPoint is false the first vertex is skipped, because in a compound curve it
     * equals the previous segment's end point, which is already in the buffer. Each vertex added
     * also widens the inherited bounds.
     */
    private final void addLineOrdinates(IlvMapLineString lineString,
                                        boolean includeFirstPoint)
    {
        int index = 0, max = lineString.getPointCount();
        if (!includeFirstPoint) index = 1;

        for (; index < max; index++) {
            double X = lineString.getPoint(index).x;
            double Y = lineString.getPoint(index).y;

            addOrdinate(X);
            addOrdinate(Y);

            if (X > maxX) {
                maxX = X;
            } else if (X < minX) {
                minX = X;
            }
            if (Y > maxY) {
                maxY = Y;
            } else if (Y < minY) {
                minY = Y;
            }
        }
    }

    /**
     * Same pattern as addLineOrdinates applied to the points of a multipoint. Every caller shown
     * here passes includeFirstPoint as true.
     */
    private final void addMultiPointOrdinates(IlvMapMultiPoint multiPoint,
                                              boolean includeFirstPoint)
    {
        int index = 0, max = multiPoint.getPointCount();
        if (!includeFirstPoint) index = 1;

        for (; index < max; index++) {
            double X = multiPoint.getPoint(index).x;
            double Y = multiPoint.getPoint(index).y;
            addOrdinate(X);
            addOrdinate(Y);
            if (X > maxX) {
                maxX = X;
            } else if (X < minX) {
                minX = X;
            }
            if (Y > maxY) {
                maxY = Y;
            } else if (Y < minY) {
                minY = Y;
            }
        }
    }


    /**
     * Appends a single x,y pair and widens the running bounds, as the two methods above do per
     * vertex.
     */
    private final void addCoordinate(IlvCoordinate coord) {
        double X = coord.x;
        double Y = coord.y;
        addOrdinate(X);
        addOrdinate(Y);
        if (X > maxX) {
            maxX = X;
        } else if (X < minX) {
            minX = X;
        }
        if (Y > maxY) {
            maxY = Y;
        } else if (Y < minY) {
            minY = Y;
        }
    }

    /**
     * Writes the sub-elements of a compound curve so that consecutive segments share a vertex. The
     * start point is written once, each segment adds only its new points, and each triplet's
     * offset points at the segment's first vertex, which is the previous segment's last one.
     * Example: the start point is at offset 1; a linear segment writes triplet (1,2,1) and moves
     * to 3; an arc segment writes (3,2,2) and moves to 7. The caller then adds 2, landing on 9,
     * the next free position after 8 ordinates.
     */
    private final int
        writeCurveSegments(IlvMapCurveString curveString,
                           _DoubleInt startingOffset)
    {
        int effectiveSegmentCount = 0;
        IlvMapSegment curveSegment = null;
        int segmentCount = curveString.getSegmentCount();

        addCoordinate(curveString.getStartPoint());
        for (int i = 0; i < segmentCount; i++) {
            curveSegment = curveString.getSegment(i);
            if (curveSegment instanceof IlvMapLineString) {
                IlvMapLineString lineString = (IlvMapLineString)curveSegment;
                addLineOrdinates(lineString, false);
                // The triplet offset is the value before the increment, which is the position of
                // the shared start vertex rather than of the ordinates just appended.
                addElemInfo(startingOffset.startingOffset);
                addElemInfo(2);
                addElemInfo(1);
                // The offset grows by two ordinates per segment of the line string, matching the
                // vertices it added with the first point skipped.
                startingOffset.startingOffset +=
                    lineString.getSegmentCount() * 2;
                effectiveSegmentCount++;

            } else if (curveSegment instanceof IlvMapLinearSegment) {
                IlvMapLinearSegment linearSegment =
                    (IlvMapLinearSegment)curveSegment;
                addCoordinate(linearSegment.getEndPoint());

                addElemInfo(startingOffset.startingOffset);
                addElemInfo(2);
                addElemInfo(1);
                startingOffset.startingOffset += 2;
                effectiveSegmentCount++;
            } else if (curveSegment instanceof IlvMapArcSegment) {

                IlvMapArcSegment arcSegment =
                    (IlvMapArcSegment)curveSegment;

                addCoordinate(arcSegment.getIntermediatePoint());
                addCoordinate(arcSegment.getEndPoint());

                addElemInfo(startingOffset.startingOffset);
                addElemInfo(2);
                addElemInfo(2);
                startingOffset.startingOffset += 4;
                effectiveSegmentCount++;
            } else if (curveSegment instanceof IlvMapArcString) {
                IlvMapArcString arcString =
                    (IlvMapArcString)curveSegment;
                // Passing null suppresses writeArcOrdinates' own triplet, so the triplet below is
                // the only one recorded for this arc string.
                writeArcOrdinates(arcString, null, false);
                addElemInfo(startingOffset.startingOffset);
                addElemInfo(2);
                addElemInfo(2);
                startingOffset.startingOffset +=
                    arcString.getSegmentCount() * 4;
                effectiveSegmentCount++;

            } else {
                throw new
                    IllegalArgumentException("UNKNOWN GEOMETRY " +
                                             curveSegment.getClass().getName());
            }
        }
        return effectiveSegmentCount;
    }

    /**
     * Each arc adds its intermediate and end points, so n arcs add 4n ordinates plus 2 when the
     * start point is included. With a non-null counter it also records an arc triplet and advances
     * the offset by 4n; the caller still has to add 2 for the start point. An arc string with no
     * segments adds nothing, not even its start point.
     */
    private final void
        writeArcOrdinates(IlvMapArcString arcString,
                          _DoubleInt startingOffset, boolean includeStartPoint)
    {
        int nbSegs = arcString.getSegmentCount();
        if (nbSegs > 0) {
            if (includeStartPoint) addCoordinate(arcString.getStartPoint());
            for (int index = 0; index < nbSegs; index++) {
                IlvMapArcSegment arcSeg = arcString.getArcSegment(index);
                addCoordinate(arcSeg.getIntermediatePoint());
                addCoordinate(arcSeg.getEndPoint());
            }
            if (startingOffset != null) {
                addElemInfo(startingOffset.startingOffset);
                addElemInfo(2);
                addElemInfo(2);
                startingOffset.startingOffset += nbSegs * 4;
            }
        }
    }

    /**
     * Writes one outline either as a polygon ring (startsARing) or as a plain line element. Ring
     * etypes are 3 or 5, or 1003/2003/1005/2005 under using816 with ordered rings. The 1003/1005
     * form is chosen when isInnerRing is true, and writePolygon passes true for ring 0, the
     * exterior ring.
     */
    private final void writeSegment(IlvMapSegment segment,
                                    _DoubleInt startingOffset,
                                    boolean startsARing,
                                    boolean isInnerRing) {

        int eType;

        if (segment instanceof IlvMapLineString) {
            IlvMapLineString lineString = (IlvMapLineString)segment;
            addLineOrdinates(lineString, true);
            if (startsARing) {
                eType = 3;
                if (using816 && usingOrderedRings) {
                    if (isInnerRing) eType = 1003;
                    else eType = 2003;
                }
                addElemInfo(startingOffset.startingOffset);
                addElemInfo(eType);
                addElemInfo(1);
            } else {
                addElemInfo(startingOffset.startingOffset);
                addElemInfo(2);
                addElemInfo(1);
            }
            // The full vertex list was written, first point included, so the offset advances by
            // two ordinates per point.
            startingOffset.startingOffset += lineString.getPointCount() * 2;
        } else if (segment instanceof IlvMapArcString) {
            IlvMapArcString arcString = (IlvMapArcString)segment;
            if (startsARing) {
                eType = 3;
                if (using816 && usingOrderedRings) {
                    if (isInnerRing) eType = 1003;
                    else eType = 2003;
                }
                addElemInfo(startingOffset.startingOffset);
                addElemInfo(eType);
                addElemInfo(2);
            } else {
                addElemInfo(startingOffset.startingOffset);
                addElemInfo(2);
                addElemInfo(2);
            }
            // writeArcOrdinates adds only the ordinates here; the offset grows by nbSegs*4 plus 2
            // for the start point.
            writeArcOrdinates(arcString, null, true);
            startingOffset.startingOffset += arcString.getSegmentCount() * 4 + 2;
        } else if (segment instanceof IlvMapCurveString) {
            IlvMapCurveString curveString = (IlvMapCurveString)segment;
            // A curve-string ring becomes a compound element. Its third value is the segment
            // count, meaning the number of sub-element triplets that writeCurveSegments appends
            // right after this header.
            if (startsARing) {
                eType = 5;
                if (using816 && usingOrderedRings) {
                    if (isInnerRing) eType = 1005;
                    else eType = 2005;
                }
                addElemInfo(startingOffset.startingOffset);
                addElemInfo(eType);
                addElemInfo(curveString.getSegmentCount());
            } else {
                addElemInfo(startingOffset.startingOffset);
                addElemInfo(4);
                addElemInfo(curveString.getSegmentCount());
            }
            writeCurveSegments(curveString, startingOffset);
            // writeCurveSegments leaves the offset on the final end vertex; adding 2 steps past it
            // to the next free position.
            startingOffset.startingOffset += 2;
        }
    }

    /**
     * Writes each sub-element in turn into the same buffers under one shared offset. A point
     * becomes an inline (offset,1,1) element with its own ordinates, because writePoint would only
     * fill pointStruct, which is not bound for collections.
     */
    private final void
         writeGeometryCollection(IlvMapGeometryCollection geoColl,
                                 _DoubleInt startingOffset)
    throws SQLException
    {
        int subElemCount = geoColl.getSubElementCount();
        for (int i=0; i< subElemCount;i++) {
            IlvMapGeometry subElement = geoColl.getSubElement(i);
            if (subElement instanceof IlvMapPoint) {
                addElemInfo(startingOffset.startingOffset);
                addElemInfo(1);
                addElemInfo(1);
                addCoordinate(((IlvMapPoint)subElement).getPoint());
                startingOffset.startingOffset += 2;
            } else {
                // The collection's own type code is saved so that a nested writeGeometry, which
                // sets its sub-element's code, cannot change the type bound for the feature.
                int geomType = startingOffset.geomType;
                writeGeometry(subElement, startingOffset);
                startingOffset.geomType = geomType;
            }
        }
    }

    /**
     * Writes each polygon with writePolygon, one after another into the same buffers. A part that
     * is not an IlvMapPolygon stops the write with IllegalArgumentException.
     */
    private final void writeMultiArea(IlvMapMultiArea multiArea,
                                _DoubleInt startingOffset)
    {
        int cardinal = multiArea.getCardinal();
        for (int index = 0; index < cardinal; index++) {
            IlvMapArea part = multiArea.getArea(index);
            if (part instanceof IlvMapPolygon) {
                writePolygon((IlvMapPolygon)part, startingOffset);
            } else {
                throw new IllegalArgumentException("Not a polygon geometry " +
                                                   part);
            }
        }
    }

    /**
     * Writes the exterior ring first (ringNumber 0) and then each interior ring, all sharing the
     * offset counter. Segment rings go through writeSegment; circular rings are written inline. A
     * null ring stops the loop, so later rings are not written.
     */
    private final void writePolygon(IlvMapPolygon filledArea,
                    _DoubleInt startingOffset)
    {
        IlvMapRingInterface ring = null;
        int nbInnerRings = filledArea.getInteriorRingCount();

        int eType;

        for (int ringNumber = 0; ringNumber < nbInnerRings + 1; ringNumber++) {
            if (ringNumber == 0) ring = filledArea.getExteriorRing();
            else ring = filledArea.getInteriorRing(ringNumber - 1);
            if (ring == null) break;
            if (ring instanceof IlvMapSegmentRing) {
                IlvMapSegmentString outline = (IlvMapSegmentString)
                    ring.getOutline();
                writeSegment(outline, startingOffset, true, ringNumber == 0);
            } else if (ring instanceof IlvMapCircularRing) {
                IlvMapCircle circle = (IlvMapCircle)ring.getOutline();
                // A circular ring writes its own triplet here, and the triplet that writeCircle
                // appends for the same offset is dropped afterwards.
                addElemInfo(startingOffset.startingOffset);
                // Under ordered rings, ring 0 gets 1003 and the others get 2003. This matters
                // because writeCircle's own triplet always uses 1003 in that mode and is the one
                // removed afterwards.
                if (using816 && usingOrderedRings) {
                    if (ringNumber == 0) {
                        eType = 1003;
                        addElemInfo(eType);
                        addElemInfo(4);
                    }
                    else {
                        eType = 2003;
                        addElemInfo(eType);
                        addElemInfo(4);
                    }
                }
                else {
                    addElemInfo(3);
                    addElemInfo(4);
                }
                writeCircle(circle, startingOffset);
                elemCount -= 3;
            } else throw new IllegalArgumentException("Unknown ring");
        }
    }

    /**
     * Each curve is written as a non-ring element. The isInnerRing value passed in is ignored when
     * startsARing is false. Any curve that is not an IlvMapSegment raises
     * IllegalArgumentException.
     */
    private final void writeMultiCurve(IlvMapMultiCurve curves,
                 _DoubleInt startingOffset)
    {
        int cardinal = curves.getCardinal();
        for (int i = 0; i < cardinal; i++) {
            IlvMapCurve curve = curves.getCurve(i);
            if (curve instanceof IlvMapSegment) {
                writeSegment((IlvMapSegment)curve,startingOffset,false,true);
            } else throw new IllegalArgumentException("Not an IlvMapSegment");
        }
    }

    /**
     * Records one straight-line element (etype 2, interpretation 1) followed by all its vertices,
     * and advances by two ordinates per point.
     */
    private final void writeLineString(IlvMapLineString lineString,
                _DoubleInt startingOffset)
    {
        addElemInfo(startingOffset.startingOffset);
        addElemInfo(2);
        addElemInfo(1);
        addLineOrdinates(lineString, true);
        startingOffset.startingOffset += lineString.getPointCount() * 2;
    }

    /**
     * Rejects an empty arc string, since writeArcOrdinates would write nothing for it. For 2 arcs
     * starting at offset 1, 10 ordinates are added, writeArcOrdinates moves the offset to 9, and
     * the +2 here makes it 11.
     */
    private final void writeArcString(IlvMapArcString arcString,
          _DoubleInt startingOffset)
    {
        int nbSegments = arcString.getSegmentCount();
        if (nbSegments == 0)
            throw new IllegalArgumentException("The arc string has no segments");
        writeArcOrdinates(arcString, startingOffset, true);
        startingOffset.startingOffset += 2;
    }

    /**
     * Writes a compound header (offset, 4, n), then its n sub-elements, then steps 2 past the
     * final shared vertex. An empty curve string is rejected.
     */
    private final void writeCurveString(IlvMapCurveString curveString,
          _DoubleInt startingOffset)
    {
        int nbSegments = curveString.getSegmentCount();
        if (nbSegments == 0)
            throw new
                IllegalArgumentException("The curve string has no segments");
        addElemInfo(startingOffset.startingOffset);
        addElemInfo(4);
        addElemInfo(nbSegments);

        writeCurveSegments(curveString, startingOffset);
        startingOffset.startingOffset += 2;
    }

    /**
     * Encodes a circle as a polygon with interpretation 4, given by three points on its boundary.
     * The three points are 6 ordinates, so the offset advances by 6.
     */
    private final void writeCircle(IlvMapCircle mapCircle,
                 _DoubleInt startingOffset)
    {
        addElemInfo(startingOffset.startingOffset);
        if (using816 && usingOrderedRings) {
            addElemInfo(1003);
            addElemInfo(4);
        }
        else {
            addElemInfo(3);
            addElemInfo(4);
        }
        IlvCoordinate c = mapCircle.getCenter();
        double r = mapCircle.getRadius();
        IlvCoordinate p1 =
        new IlvCoordinate(c.x, c.y); IlvCoordinate p2 = null;
        IlvCoordinate p3 = null;

        // The three points are derived from the center: (cx+r, cy), then (cx-r, cy), then (cx,
        // cy+r), and they are appended in that order. For center (10,5) and r=2 this gives (12,5),
        // (8,5) and (10,7).
        p1.x += r;
        p2 = new IlvCoordinate(p1.x, p1.y);
        p1.x -= 2 * r;
        p3 = new IlvCoordinate(p1.x, p1.y);
        p1.x += r; p1.y += r;

        addCoordinate(p2); addCoordinate(p3);
        addCoordinate(p1);

        p1 = null; p2 = null; p3 = null;

        startingOffset.startingOffset += 6;
    }

    /**
     * One point-cluster element: etype 1, with the interpretation equal to the point count. For
     * example, 3 points at offset 1 write (1,1,3) and move the offset to 7.
     */
    private final void writeMultiPoint(IlvMapMultiPoint multiPoint,
                 _DoubleInt startingOffset)
    {
        addElemInfo(startingOffset.startingOffset);
        addElemInfo(1);
        addElemInfo(multiPoint.getPointCount());
        addMultiPointOrdinates(multiPoint, true);
        startingOffset.startingOffset += multiPoint.getPointCount() * 2;
    }

    /**
     * Builds an SDO_POINT_TYPE struct from x and y with a null z, and leaves the element and
     * ordinate buffers and the offset counter untouched. It still widens the running bounds like
     * the other coordinate writers.
     */
    private final void writePoint(IlvMapPoint mapPoint,
                    _DoubleInt startingOffset)
    throws SQLException {
        IlvCoordinate coord = mapPoint.getPoint();
        Object temp[] = new Object[3];
        double X = coord.x;
        double Y = coord.y;

        temp[0] = new Double(X);
        temp[1] = new Double(Y);
        temp[2] = null;

        // The struct is kept in a field rather than bound here; bindFeature binds it after
        // writeGeometry returns.
        pointStruct = new STRUCT(pointDescriptor, connection, temp);

        if (X > maxX) {
            maxX = X;
        } else if (X < minX) {
            minX = X;
        }
        if (Y > maxY) {
            maxY = Y;
        } else if (Y < minY) {
            minY = Y;
        }
    }
}
