package ilog.views.maps.format.oracle.objectmodel;

import static org.junit.Assert.assertEquals;

import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRendererTest;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.datasource.IlvSDODataSource;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.format.oracle.IlvSDOConnectionFactory;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An object table of SDO_GEOMETRY read by
 * IlvObjectSDOUtil, IlvObjectSDOFeatureIterator, IlvObjectSDOLayer and IlvSDODataSource.
 */
public class IlvObjectSDOFeatureIteratorTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    static final String[] ROWS = {
        "1, 'point', MDSYS.SDO_GEOMETRY(2001, 8307, MDSYS.SDO_POINT_TYPE(1, 2, NULL), NULL, NULL)",
        "2, 'line', MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1), MDSYS.SDO_ORDINATE_ARRAY(0, 0, 5, 5, 10, 0))",
        "3, 'holed', MDSYS.SDO_GEOMETRY(2003, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 1, 11, 2003, 1), "
            + "MDSYS.SDO_ORDINATE_ARRAY(20, 20, 30, 20, 30, 30, 20, 30, 20, 20, 22, 22, 22, 24, 24, 24, 24, 22, 22, 22))",
        "4, 'points', MDSYS.SDO_GEOMETRY(2005, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1, 2), MDSYS.SDO_ORDINATE_ARRAY(1, 1, 2, 2))",
        "5, 'lines', MDSYS.SDO_GEOMETRY(2006, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1, 5, 2, 1), MDSYS.SDO_ORDINATE_ARRAY(0, 0, 1, 1, 2, 2, 3, 3))",
        "6, 'areas', MDSYS.SDO_GEOMETRY(2007, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3, 5, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(44, 44, 45, 45, 46, 46, 47, 47))",
        "7, 'mixed', MDSYS.SDO_GEOMETRY(2004, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1, 1, 3, 2, 1), MDSYS.SDO_ORDINATE_ARRAY(5, 5, 0, 0, 1, 1))",
    };

    /** A connection to a new database holding the table SHAPES (ID, NAME, GEOM) and its metadata. */
    static IlvSDOConnection shapes(String db) throws Exception {
        IlvSDOConnection sdo = new IlvSDOConnection("jdbc:sdostandin:" + db, "scott", "tiger");
        sdo.createConnection();
        Statement st = sdo.getConnection().createStatement();
        st.execute("create table SHAPES (ID NUMBER, NAME VARCHAR2(20), GEOM MDSYS.SDO_GEOMETRY)");
        for (int i = 0; i < ROWS.length; i++)
            st.execute("insert into SHAPES values (" + ROWS[i] + ")");
        st.execute("insert into USER_SDO_GEOM_METADATA values ('SHAPES', 'GEOM', MDSYS.SDO_DIM_ARRAY("
                   + "MDSYS.SDO_DIM_ELEMENT('X', -180, 180, 0.005), MDSYS.SDO_DIM_ELEMENT('Y', -90, 90, 0.005)), 8307)");
        sdo.getConnection().commit();
        return sdo;
    }

    /** What a geometry is, e.g. "IlvMapPolygon holes 1" or "IlvMapMultiPoint 2". */
    static String describe(IlvMapGeometry g) {
        String s = g.getClass().getSimpleName();
        if (g instanceof IlvMapPoint)
            return s + " " + ((IlvMapPoint) g).getPoint().x + " " + ((IlvMapPoint) g).getPoint().y;
        if (g instanceof IlvMapLineString)
            return s + " " + ((IlvMapLineString) g).getPointCount();
        if (g instanceof IlvMapPolygon)
            return s + " holes " + ((IlvMapPolygon) g).getInteriorRingCount();
        if (g instanceof IlvMapMultiPoint)
            return s + " " + ((IlvMapMultiPoint) g).getPointCount();
        if (g instanceof IlvMapMultiCurve)
            return s + " " + ((IlvMapMultiCurve) g).getCardinal();
        if (g instanceof IlvMapMultiArea)
            return s + " " + ((IlvMapMultiArea) g).getCardinal();
        if (g instanceof IlvMapGeometryCollection) {
            IlvMapGeometryCollection c = (IlvMapGeometryCollection) g;
            String r = s;
            for (int i = 0; i < c.getSubElementCount(); i++)
                r += " " + c.getSubElement(i).getClass().getSimpleName();
            return r;
        }
        return s;
    }

    @Test
    public void readsEveryGeometryKind() throws Exception {
        IlvSDOConnection sdo = shapes("kinds");
        Connection con = sdo.getConnection();

        IlvObjectSDOLayerMetaData meta = IlvObjectSDOUtil.GetLayerMetaData(con, "SHAPES", null, null, null);
        assertEquals("SCOTT SHAPES GEOM 8307 X", meta.getOwnerName() + " " + meta.getTableName() + " "
                     + meta.getGeometryColumnName() + " " + meta.getSRID() + " " + meta.getDimElements()[0].getDimName());
        assertEquals(new IlvRect(-180, -90, 360, 180), IlvObjectSDOUtil.GetLayerExtent(con, "SHAPES", "GEOM", "X", "Y", false));
        assertEquals(new IlvRect(0, -47, 47, 47), IlvObjectSDOUtil.GetLayerExtent(con, "SHAPES", "GEOM", "X", "Y", true));

        IlvObjectSDOFeatureIterator it = new IlvObjectSDOFeatureIterator(con, "select * from SHAPES", "GEOM", "ID", "X", "Y");
        List read = new ArrayList();
        for (IlvMapFeature f = it.getNextFeature(); f != null; f = it.getNextFeature())
            read.add(f.getId() + " " + f.getAttributes().getAttribute("NAME") + " " + describe(f.getGeometry())
                     + " " + ((IlvGeographicCoordinateSystem) f.getCoordinateSystem()).getName());
        String cs = " Longitude / Latitude (WGS 84)";
        assertEquals("[1 point IlvMapPoint 1.0 2.0" + cs + ", 2 line IlvMapLineString 3" + cs
                     + ", 3 holed IlvMapPolygon holes 1" + cs + ", 4 points IlvMapMultiPoint 2" + cs
                     + ", 5 lines IlvMapMultiCurve 2" + cs + ", 6 areas IlvMapMultiArea 2" + cs
                     + ", 7 mixed IlvMapGeometryCollection IlvMapPoint IlvMapLineString" + cs + "]", read.toString());

        // the view shows x 15 to 35, y 15 to 35: nine tiles of 10, loaded by groups of 4
        IlvManager manager = new IlvManager();
        IlvObjectSDOLayer layer = new IlvObjectSDOLayer(sdo, "SHAPES", 10, 10, "ID");
        layer.setAttachingAttributes(true);
        manager.addLayer(layer, -1);
        IlvDefaultFeatureRendererTest.draw(manager, new IlvTransformer(10, 0, 0, 10, -150, 350));
        List names = new ArrayList();
        for (IlvGraphicEnumeration e = layer.getElements(); e.hasMoreElements();)
            names.add(((IlvFeatureAttributeProperty) e.nextElement().getNamedProperty(IlvAttributeProperty.NAME)).getAttribute("NAME"));
        assertEquals("[holed]", names.toString());

        // the data source reads TABLE.COLUMN by region (set on a new iterator, as its tile
        // loader does; radians), then whole
        IlvMapRegionOfInterestIterator region = (IlvMapRegionOfInterestIterator)
            new IlvSDODataSource(sdo, true, "SHAPES.GEOM").getFeatureIterator();
        region.setRegionOfInterest(Math.toRadians(15), Math.toRadians(15), Math.toRadians(35), Math.toRadians(35));
        assertEquals("[holed]", names(region).toString());
        assertEquals("[point, line, holed, points, lines, areas, mixed]",
                     names(new IlvSDODataSource(sdo, true, "SHAPES.GEOM").getFeatureIterator()).toString());
    }

    /** The NAME attributes of the features of an iterator. */
    static List names(IlvMapFeatureIterator it) throws Exception {
        List names = new ArrayList();
        for (IlvMapFeature f = it.getNextFeature(); f != null; f = it.getNextFeature())
            names.add(String.valueOf(f.getAttributes().getAttribute("NAME")));
        return names;
    }

    /**
     * IlvObjectSDOWriter stores a collection with the collection type and a point with the given
     * SRID: both read back as written.
     */
    @Test
    public void writesACollectionAndAPoint() throws Exception {
        IlvSDOConnection sdo = new IlvSDOConnection("jdbc:sdostandin:collection", "scott", "tiger");
        sdo.createConnection();
        IlvObjectSDOWriter w = new IlvObjectSDOWriter(sdo.getConnection(), "PLACES", "GEOM", "X", "Y", true, null, null, null);
        IlvMapGeometryCollection c = new IlvMapGeometryCollection();
        c.addGeometry(new IlvMapPoint(new IlvCoordinate(1, 2)));
        IlvMapLineString l = new IlvMapLineString();
        l.addPoint(new IlvCoordinate(0, 0));
        l.addPoint(new IlvCoordinate(3, 3));
        c.addGeometry(l);
        Long wgs84 = Long.valueOf(8307);
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(new IlvMapPoint(new IlvCoordinate(5, 6)));
        w.writeFeature(f, false, wgs84);
        f.setGeometry(c);
        w.writeFeature(f, false, wgs84);
        w.close(0.005, wgs84);
        IlvObjectSDOFeatureIterator it = new IlvObjectSDOFeatureIterator(sdo.getConnection(), "select * from PLACES", "GEOM", null, "X", "Y");
        List read = new ArrayList();
        for (IlvMapFeature r = it.getNextFeature(); r != null; r = it.getNextFeature())
            read.add(describe(r.getGeometry()) + " " + ((IlvGeographicCoordinateSystem) r.getCoordinateSystem()).getName());
        assertEquals("[IlvMapPoint 5.0 6.0 Longitude / Latitude (WGS 84), "
                     + "IlvMapGeometryCollection IlvMapPoint IlvMapLineString Longitude / Latitude (WGS 84)]", read.toString());
    }

    /**
     * IlvObjectSDOWriter stores string attributes holding a quote, on a point, on a line and in
     * an update keyed by such a string, as they are: they read back unchanged.
     */
    @Test
    public void writesStringAttributesWithQuotes() throws Exception {
        IlvSDOConnection sdo = new IlvSDOConnection("jdbc:sdostandin:quotes", "scott", "tiger");
        sdo.createConnection();
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(new String[] {"NAME"},
            new Class[] {IlvStringAttribute.class}, new boolean[] {true});
        IlvObjectSDOWriter w = new IlvObjectSDOWriter(sdo.getConnection(), "PEOPLE", "GEOM", "X", "Y", true, info, null, null);
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(new IlvMapPoint(new IlvCoordinate(5, 6)));
        f.setAttributes(new IlvFeatureAttributeProperty(info, new IlvFeatureAttribute[] {new IlvStringAttribute("O'Hara")}));
        w.writeFeature(f, true, null);
        IlvMapLineString l = new IlvMapLineString();
        l.addPoint(new IlvCoordinate(0, 0));
        l.addPoint(new IlvCoordinate(3, 3));
        f.setGeometry(l);
        f.setAttributes(new IlvFeatureAttributeProperty(info, new IlvFeatureAttribute[] {new IlvStringAttribute("O'Neil")}));
        w.writeFeature(f, true, null);
        w.updateFeatureAttribute("NAME", new IlvStringAttribute("O'Neil"), "NAME", new IlvStringAttribute("D'Arcy"));
        w.close(0.005, null);
        assertEquals("[O'Hara, D'Arcy]",
                     names(new IlvObjectSDOFeatureIterator(sdo.getConnection(), "select * from PEOPLE", "GEOM", null, "X", "Y")).toString());
    }

    /** A layer saved with its manager and read back keeps the size of its tiles. */
    @Test
    public void layerReadBackKeepsItsTileSize() throws Exception {
        IlvSDOConnection.SetConnectionFactory(new IlvSDOConnectionFactory() {
            public void makeConnection(IlvSDOConnection c) {
            }
        });
        IlvManager manager = new IlvManager();
        manager.addLayer(new IlvObjectSDOLayer(shapes("tilesize"), "SHAPES", 10, 10, "ID"), -1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes, false);
        out.write(manager, false);
        out.flush();
        IlvManager read = new IlvManager();
        new IlvInputStream(new ByteArrayInputStream(bytes.toByteArray())).read(read);
        IlvObjectSDOLayer layer = (IlvObjectSDOLayer) read.getManagerLayer(read.getLayersCount() - 1);
        assertEquals(new IlvRect(-180, -90, 10, 10), ((IlvDefaultObjectSDOTileLoader) layer.getTileLoader()).getTileOrigin());
    }
}
