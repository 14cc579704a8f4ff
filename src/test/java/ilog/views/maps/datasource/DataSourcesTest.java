package ilog.views.maps.datasource;

import static ilog.views.maps.IlvDefaultFeatureRendererTest.draw;
import static ilog.views.maps.IlvDefaultFeatureRendererTest.inked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.format.dxf.IlvDXFDataSource;
import ilog.views.maps.format.kml.IlvKMLDataSource;
import ilog.views.maps.format.shapefile.IlvDBFAttributeInfo;
import ilog.views.maps.format.shapefile.IlvDBFWriter;
import ilog.views.maps.format.shapefile.IlvSHPWriter;
import ilog.views.maps.format.shapefile.IlvShapeFileReader;
import ilog.views.maps.format.shapefile.IlvShapeFileTiler;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.projection.IlvEquidistantCylindricalProjection;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.tiling.IlvThreadedTileLoader;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSourcesTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A feature with a geometry and a NAME attribute. */
    public static IlvMapFeature feature(IlvMapGeometry geometry, String name) {
        // One NAME column of string attributes. writeShapefile takes the layout of the first
        // feature for all of them.
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(
            new String[] { "NAME" }, new Class[] { IlvStringAttribute.class }, new boolean[] { true });
        IlvMapFeature feature = new IlvMapFeature();
        feature.setGeometry(geometry);
        feature.setAttributeInfo(info);
        feature.setAttributes(new IlvFeatureAttributeProperty(info,
            new IlvFeatureAttribute[] { new IlvStringAttribute(name) }));
        return feature;
    }

    public static IlvMapFeature point(double lon, double lat, String name) {
        return feature(new IlvMapPoint(new IlvCoordinate(lon, lat)), name);
    }

    /**
     * lonlat holds pairs: {0, 0, 1, 1} gives a line from (0,0) to (1,1). An odd length fails on
     * the last pair.
     */
    public static IlvMapFeature line(String name, double[] lonlat) {
        IlvMapLineString l = new IlvMapLineString(new IlvCoordinate(lonlat[0], lonlat[1]));
        for (int i = 2; i < lonlat.length; i += 2)
            l.lineTo(new IlvCoordinate(lonlat[i], lonlat[i + 1]));
        return feature(l, name);
    }

    /** Writes the features (all of one kind) as base.shp, .shx and .dbf; returns the .shp path. */
    public static String writeShapefile(File dir, String base, IlvMapFeature[] features) throws Exception {
        String shp = new File(dir, base + ".shp").getPath();
        IlvSHPWriter writer = new IlvSHPWriter(shp, new File(dir, base + ".shx").getPath());
        // The layout of features[0] serves the whole .dbf, so an empty array fails here.
        IlvDBFAttributeInfo info = new IlvDBFAttributeInfo(features[0].getAttributeInfo());
        IlvDBFWriter dbf = new IlvDBFWriter(info, new File(dir, base + ".dbf").getPath());
        for (int i = 0; i < features.length; i++) {
            writer.writeFeature(features[i]);
            dbf.writeAttributes(features[i].getAttributes());
        }
        // Both writers are closed before anything reads the files.
        writer.close();
        dbf.close();
        return shp;
    }

    public static IlvMapFeature[] towns() {
        return new IlvMapFeature[] {
            point(2.35, 48.85, "Paris"), point(-0.13, 51.5, "London"), point(13.4, 52.5, "Berlin") };
    }

    static List graphics(IlvManagerLayer layer) {
        List list = new ArrayList();
        for (IlvGraphicEnumeration e = layer.getElements(); e.hasMoreElements();)
            list.add(e.nextElement());
        return list;
    }

    /**
     * Null for a graphic without an attribute property.
     */
    static String name(IlvGraphic g) {
        IlvFeatureAttributeProperty p = (IlvFeatureAttributeProperty) g.getNamedProperty(IlvAttributeProperty.NAME);
        return p == null ? null : ((IlvStringAttribute) p.getAttribute("NAME")).getString();
    }

    /** Inserts the data source in the manager's data source model and starts it. */
    static void start(IlvManager manager, IlvMapDataSource source) throws Exception {
        // The manager is set before the source is inserted into its model and started.
        source.setManager(manager);
        IlvMapDataSourceProperty.GetMapDataSourceModel(manager).insert(source);
        source.start();
    }

    /**
     * Job 1: a shapefile started with a manager gives a map layer whose graphics carry the
     * features' attributes and the layer's style.
     */
    @Test
    public void shapeDataSourceMakesAStyledLayerWithAttributes() throws Exception {
        String shp = writeShapefile(folder.getRoot(), "towns", towns());
        IlvManager manager = new IlvManager();
        int layersBefore = manager.getLayersCount();
        IlvShapeDataSource source = new IlvShapeDataSource(shp, true);
        start(manager, source);

        IlvMapLayer layer = source.getInsertionLayer();
        // Starting adds exactly one manager layer.
        assertEquals(layersBefore + 1, manager.getLayersCount());
        assertSame(manager, layer.getManagerLayer().getManager());
        assertNotNull(layer.getStyle());
        List all = graphics(layer.getManagerLayer());
        assertEquals(3, all.size());
        List names = new ArrayList();
        for (int i = 0; i < all.size(); i++) {
            IlvGraphic g = (IlvGraphic) all.get(i);
            names.add(name(g));
            // Every graphic shares the layer's style object.
            assertSame(layer.getStyle(), ((IlvMapGraphic) g).getStyle());
        }
        // Graphics come in the order the features were written.
        assertEquals("[Paris, London, Berlin]", names.toString());
    }

    /**
     * Job 1: a tiled shape data source (spatial index made by the tiler) loads only the tiles of
     * the area a view shows; the tile of the feature on the far corner of the extent too.
     */
    @Test
    public void tiledShapeDataSourceLoadsTheVisibleTiles() throws Exception {
        String shp = writeShapefile(folder.getRoot(), "towns", towns());
        // The index file sits beside the .shp under the same base name.
        IlvShapeFileTiler.CreateShapeSpatialIndex(shp, new File(folder.getRoot(), "towns.idx").getPath(), 3, 3);
        IlvManager manager = new IlvManager();
        IlvTiledShapeDataSource source = new IlvTiledShapeDataSource(shp, true);
        start(manager, source);
        IlvTiledLayer layer = source.getTiledLayer();
        ((IlvThreadedTileLoader) layer.getTileLoader()).setThreaded(false, true);
        // Starting loads nothing; tiles come only with a view.
        assertEquals(0, layer.getCardinal());

        // lon 12 to 16, lat 51 to 53: Berlin only
        draw(manager, new IlvTransformer(50, 0, 0, 50, -600, 2650));
        List loaded = graphics(layer);
        assertEquals(1, loaded.size());
        assertEquals("Berlin", name((IlvGraphic) loaded.get(0)));
        // the whole of Europe
        draw(manager, new IlvTransformer(5, 0, 0, 5, 50, 300));
        assertEquals(3, layer.getCardinal());
    }

    /** Without multiThreaded (as when generating images), the tiles load while the view draws. */
    @Test
    public void tiledShapeDataSourceWithoutThreadsLoadsAsItDraws() throws Exception {
        String shp = writeShapefile(folder.getRoot(), "towns", towns());
        IlvShapeFileTiler.CreateShapeSpatialIndex(shp, new File(folder.getRoot(), "towns.idx").getPath(), 3, 3);
        IlvManager manager = new IlvManager();
        IlvTiledShapeDataSource source = new IlvTiledShapeDataSource(shp, true);
        // With multiThreaded off, the same draw loads every tile without any change to the tile
        // loader here.
        source.setMultiThreaded(false);
        start(manager, source);
        draw(manager, new IlvTransformer(5, 0, 0, 5, 50, 300));
        assertEquals(3, source.getTiledLayer().getCardinal());
    }

    /**
     * Writes the text in the platform default encoding.
     */
    static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /** The child layers of a layer in the manager's layer tree, as "name=graphics" strings. */
    static List children(IlvManager manager, IlvMapLayer layer) {
        IlvMapLayer[] c = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).getChildren(layer);
        List list = new ArrayList();
        // Each entry is a layer name and its graphic count, as in "Rhine=2".
        for (int i = 0; i < c.length; i++)
            list.add(c[i].getName() + "=" + c[i].getManagerLayer().getCardinal());
        return list;
    }

    /** A transformer by which a 200 x 200 view shows just the rectangle. */
    static IlvTransformer fit(IlvRect r) {
        // Example: x 10, y 20, width 50 and height 100 give scales 4 and 2 and shifts -40 and -40.
        // So (10,20) goes to (0,0) and (60,120) to (200,200).
        return new IlvTransformer(200 / r.width, 0, 0, 200 / r.height,
                                  -r.x * 200 / r.width, -r.y * 200 / r.height);
    }

    /** The NAME attributes of the graphics of a layer, sorted, without repeats. */
    static Set names(IlvManagerLayer layer) {
        // A TreeSet sorts the names and drops repeats, so a road loaded from two tiles counts
        // once.
        Set set = new TreeSet();
        for (IlvGraphicEnumeration e = layer.getElements(); e.hasMoreElements();)
            set.add(name(e.nextElement()));
        return set;
    }

    /** Job 2: a MIF file is split into one sub-layer per pen, brush and symbol. */
    @Test
    public void midmifIsSplitByStyle() throws Exception {
        File mif = write(folder.getRoot(), "roads.mif", "Version 300\nCharset \"WindowsLatin1\"\n"
            + "Delimiter \",\"\nCoordSys Earth Projection 1, 104\nColumns 1\n  NAME Char(20)\nData\n"
            + "Point 2.35 48.85\n    Symbol (35,16711680,12)\n"
            + "Pline 2\n0 0\n1 1\n    Pen (1,2,255)\n"
            + "Pline 2\n1 1\n2 0\n    Pen (1,2,255)\n"
            + "Pline 2\n2 0\n3 1\n    Pen (3,2,65280)\n"
            + "Region 1\n  4\n0 0\n1 0\n1 1\n0 0\n    Pen (1,2,0)\n    Brush (2,65280,16777215)\n");
        // One .mid row per object, in the order of the .mif objects.
        write(folder.getRoot(), "roads.mid", "\"Paris\"\n\"A\"\n\"B\"\n\"C\"\n\"Zone\"\n");
        IlvManager manager = new IlvManager();
        IlvMIDMIFDataSource source = new IlvMIDMIFDataSource(mif.getPath());
        start(manager, source);
        // One sub-layer per distinct style, numbered in order of first use. The two polylines with
        // the same Pen share style1; the one with another Pen gets style2.
        assertEquals("[MID/MIF roads Point style0=1, MID/MIF roads Line style1=2, "
                     + "MID/MIF roads Line style2=1, MID/MIF roads Area style3=1]",
                     children(manager, source.getInsertionLayer()).toString());
        IlvMapLayer[] lines = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager)
            .getChildren(source.getInsertionLayer());
        // The sub-layer styles carry the pen colours.
        assertEquals(Color.blue, ((IlvPolylineStyle) lines[1].getStyle()).getForeground());
        assertEquals(Color.green, ((IlvPolylineStyle) lines[2].getStyle()).getForeground());
    }

    /** A fixed-column Tiger record: each text at its 1-based column. */
    static String rec(int length, String[] columnsAndTexts) {
        // Pads to length with spaces, writes each text from its column and ends the record with CR
        // LF. Example: rec(5, {"2", "ab"}) gives " ab  \r\n".
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < length; i++)
            b.append(' ');
        for (int i = 0; i < columnsAndTexts.length; i += 2) {
            // Columns are 1-based, so column 1 is index 0.
            int col = Integer.parseInt(columnsAndTexts[i]) - 1;
            b.replace(col, col + columnsAndTexts[i + 1].length(), columnsAndTexts[i + 1]);
        }
        return b.append("\r\n").toString();
    }

    /**
     * A square park (71 to 70.9 W, 41 to 41.1 N) bounded by four local roads, in Tiger record
     * files (chains, shape points, landmark, polygon links).
     */
    static File tigerFiles(File dir) throws Exception {
        String[][] roads = { { "1", "Main", "-71000000", "41000000", "-70900000", "41000000" },
                             { "2", "East", "-70900000", "41000000", "-70900000", "41100000" },
                             { "3", "North", "-70900000", "41100000", "-71000000", "41100000" },
                             { "4", "West", "-71000000", "41100000", "-71000000", "41000000" } };
        String rt1 = "", rti = "";
        for (int i = 0; i < roads.length; i++) {
            String[] r = roads[i];
            // One chain record and one index record per road.
            rt1 += rec(228, new String[] { "1", "1", "6", r[0], "20", r[1], "50", "St", "56", "A41",
                                           "191", r[2], "201", r[3], "210", r[4], "220", r[5] });
            rti += rec(97, new String[] { "1", "I", "2", "0000", "6", "11111", "11", r[0], "21", "1",
                                          "31", "2", "41", "11111", "46", "1" });
        }
        write(dir, "TGR11111.RT2", rec(208, new String[] { "1", "2", "6", "1", "16", "1",
                                                           "19", "-70950000", "29", " 40990000" }));
        write(dir, "TGR11111.RT7", rec(74, new String[] { "1", "7", "11", "100", "22", "D85", "25", "Green Park" }));
        write(dir, "TGR11111.RT8", rec(36, new String[] { "1", "8", "11", "11111", "16", "1", "26", "100" }));
        write(dir, "TGR11111.RTI", rti);
        // The data source is opened on the returned RT1 file.
        return write(dir, "TGR11111.RT1", rt1);
    }

    /**
     * Job 2: a Tiger data source puts the roads and the park in layers by feature class and
     * geometry; tiled, the same features come with the tiles a view shows.
     */
    @Test
    public void tigerDataSourceUntiledAndTiled() throws Exception {
        File rt1 = tigerFiles(folder.getRoot());
        IlvCoordinateSystemProperty wgs84 = new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84);
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(wgs84);
        IlvTigerDataSource source = new IlvTigerDataSource(rt1.getPath());
        // The code "A" is enough to take the A41 roads; "D85" takes the park.
        source.setCFCCCodeList(new String[] { "A", "D85" });
        start(manager, source);
        IlvMapLayerTreeModel model = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);
        IlvMapLayer[] classes = model.getChildren(source.getInsertionLayer());
        // The class layers hold no graphics themselves; the features sit in their sub-layers.
        assertEquals("[Roads (Polylines)=0, Landmarks (Areas)=0]",
                     children(manager, source.getInsertionLayer()).toString());
        assertEquals("[Local road (Polylines)=4]", children(manager, classes[0]).toString());
        assertEquals("[State or local park or forest (Areas)=1]", children(manager, classes[1]).toString());

        IlvManager tiledManager = new IlvManager();
        // Each manager gets its own copy of the property.
        tiledManager.setNamedProperty(wgs84.copy());
        IlvTigerDataSource tiled = new IlvTigerDataSource(rt1.getPath());
        tiled.setCFCCCodeList(new String[] { "A41" });
        // Tiles 2 by 2. With threads off, each draw loads its tiles before the assertions.
        tiled.setTilingParameters(true, 2, 2);
        tiled.setMultiThreaded(false);
        start(tiledManager, tiled);
        IlvMapLayer[] layers = IlvMapLayerTreeProperty.GetMapLayerTreeModel(tiledManager)
            .getChildren(tiled.getInsertionLayer());
        assertEquals(3, layers.length);
        // Only layers[1] is checked here. It is a tiled layer that stays empty until drawn.
        IlvManagerLayer roads = layers[1].getManagerLayer();
        assertEquals("Local road (Polylines)", layers[1].getName());
        assertTrue(roads instanceof IlvTiledLayer);
        assertEquals(0, roads.getCardinal());
        // the western part of the square: the tiles of its western column only
        IlvRect all = manager.computeBBox(null);
        // A third of the width shows only the western column of tiles. East St, on the east edge,
        // is not loaded, while Main and North reach into that column.
        draw(tiledManager, fit(new IlvRect(all.x, all.y, all.width / 3, all.height)));
        assertEquals("[Main St, North St, West St]", names(roads).toString());
        draw(tiledManager, fit(all));
        assertEquals("[East St, Main St, North St, West St]", names(roads).toString());
    }

    /** Job 2: DXF entities go to one layer per DXF layer, KML placemarks to one per geometry. */
    @Test
    public void dxfAndKmlDataSources() throws Exception {
        // DXF group codes: 8 is the layer name, 10 and 20 the start point, 11 and 21 the end
        // point.
        File dxf = write(folder.getRoot(), "plan.dxf", "0\nSECTION\n2\nENTITIES\n"
            + "0\nLINE\n8\nROADS\n10\n0.0\n20\n0.0\n11\n10.0\n21\n5.0\n"
            + "0\nLINE\n8\nRIVERS\n10\n0.0\n20\n5.0\n11\n10.0\n21\n0.0\n0\nENDSEC\n0\nEOF\n");
        IlvManager manager = new IlvManager();
        IlvDXFDataSource source = new IlvDXFDataSource(dxf.getPath());
        start(manager, source);
        assertEquals("[ROADS (Polylines)=1, RIVERS (Polylines)=1]",
                     children(manager, source.getInsertionLayer()).toString());

        File kml = write(folder.getRoot(), "towns.kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
            + "<Placemark><name>Paris</name><Point><coordinates>2.35,48.85</coordinates></Point></Placemark>\n"
            + "<Placemark><name>Loire</name><LineString><coordinates>-2,47 0,47.5 2,47.8</coordinates>"
            + "</LineString></Placemark>\n</Document></kml>\n");
        manager = new IlvManager();
        IlvKMLDataSource kmlSource = new IlvKMLDataSource(kml.getPath());
        start(manager, kmlSource);
        // KML placemarks go under "Main section", split by geometry kind.
        assertEquals("[Main section (Points)=1, Main section (Polylines)=1]",
                     children(manager, kmlSource.getInsertionLayer()).toString());
    }

    public static IlvMapFeature[] rivers() {
        // The two Rhine pieces meet at (1,1).
        return new IlvMapFeature[] { line("Rhine", new double[] { 0, 0, 1, 1 }),
                                     line("Seine", new double[] { 5, 5, 6, 6 }),
                                     line("Rhine", new double[] { 1, 1, 2, 1 }) };
    }

    /**
     * Job 3: a hierarchical data source with an attribute filter, and a split data source on an
     * existing layer, put the features into one layer per NAME under their insertion layer.
     */
    @Test
    public void attributeFilterAndSplitMakeOneLayerPerValue() throws Exception {
        final String shp = writeShapefile(folder.getRoot(), "rivers", rivers());
        IlvManager manager = new IlvManager();
        IlvHierarchicalDataSource source = new IlvHierarchicalDataSource(shp) {
            {
                // The iterator is replaced so that each restart opens a new reader on the
                // shapefile and its .dbf.
                featureIterator = new IlvMapDelegateFeatureIterator() {
                    public void restart() {
                        try {
                            setDelegate(new IlvShapeFileReader(shp, shp.replace(".shp", ".dbf")));
                        } catch (IOException e) {
                            // restart cannot throw a checked exception, so a failure to open is
                            // rethrown unchecked.
                            throw new IllegalStateException(e);
                        }
                    }
                };
            }
        };
        source.setAttachingAttributes(true);
        source.addCriterionFilter(new IlvHierarchicalDataSource.SingleAttributeFilter("NAME", "Name"));
        start(manager, source);
        // The two Rhine pieces land in one layer.
        assertEquals("[Rhine=2, Seine=1]", children(manager, source.getInsertionLayer()).toString());

        manager = new IlvManager();
        IlvShapeDataSource shapes = new IlvShapeDataSource(shp, true);
        start(manager, shapes);
        IlvSplitDataSource split = new IlvSplitDataSource(shapes.getInsertionLayer(),
            new IlvHierarchicalDataSource.SingleAttributeFilter("NAME", "Name"));
        start(manager, split);
        assertEquals("[Rhine=2, Seine=1]", children(manager, split.getInsertionLayer()).toString());
        // The split only adds layers; the original layer keeps all three graphics.
        assertEquals(3, shapes.getInsertionLayer().getManagerLayer().getCardinal());
    }

    /**
     * With null values refused, a feature with a NAME but no KIND is left out, also once a
     * feature with both has made the layer of its NAME.
     */
    @Test
    public void refusedNullValueLeavesTheFeatureOut() throws Exception {
        // The source is never started; getMapLayer is called on features directly.
        IlvHierarchicalDataSource source = new IlvHierarchicalDataSource("rivers.shp");
        source.setManager(new IlvManager());
        source.setAcceptNullValues(false);
        source.addCriterionFilter(new IlvHierarchicalDataSource.SingleAttributeFilter("NAME", "Name"));
        source.addCriterionFilter(new IlvHierarchicalDataSource.SingleAttributeFilter("KIND", "Kind"));
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(new String[] { "NAME", "KIND" },
            new Class[] { IlvStringAttribute.class, IlvStringAttribute.class }, new boolean[] { true, true });
        IlvMapFeature canal = line("Rhine", new double[] { 0, 0, 1, 1 });
        canal.setAttributeInfo(info);
        canal.setAttributes(new IlvFeatureAttributeProperty(info,
            new IlvFeatureAttribute[] { new IlvStringAttribute("Rhine"), new IlvStringAttribute("canal") }));
        // The canal comes first, so the Rhine layer exists when the next feature is tried.
        assertNotNull(source.getMapLayer(canal));
        // This feature has a NAME but no KIND attribute. With null values refused, it gets no
        // layer.
        assertNull(source.getMapLayer(line("Rhine", new double[] { 1, 1, 2, 1 })));
    }

    /**
     * Job 4: the polyline merger joins the pieces of a river into one polyline; a graphic layer
     * data source re-projects a graphic given in lon/lat into the manager's projection.
     */
    @Test
    public void polylineMergerAndGraphicLayerDataSource() throws Exception {
        String shp = writeShapefile(folder.getRoot(), "rivers", rivers());
        IlvEquidistantCylindricalProjection eqc = new IlvEquidistantCylindricalProjection();
        // One degree along the equator in metres, a * pi / 180. For a = 6378137 that is about 111
        // 319.5 m.
        double metresADegree = eqc.getEllipsoid().getA() * Math.PI / 180;
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(new IlvProjectedCoordinateSystem("eqc", eqc)));
        IlvPolylineMergerDataSource merger = new IlvPolylineMergerDataSource(new IlvShapeDataSource(shp, true));
        start(manager, merger);
        Map points = new TreeMap();
        for (IlvGraphicEnumeration e = merger.getInsertionLayer().getManagerLayer().getElements(); e.hasMoreElements();) {
            IlvMapPolyline p = (IlvMapPolyline) e.nextElement();
            // Names are TreeMap keys, so the text below is in alphabetical order.
            points.put(name(p), Integer.valueOf(p.getPointsCardinal()));
            if (name(p).equals("Rhine"))
                assertEquals(2 * metresADegree, p.boundingBox(null).getMaxX(), 1);
        }
        // the pieces are chained end to end (the point where they meet comes from each)
        assertEquals("{Rhine=4, Seine=2}", points.toString());

        IlvGraphicLayerDataSource graphics = new IlvGraphicLayerDataSource();
        graphics.setManager(manager);
        // The points are lon/lat in WGS 84 and are reprojected on start.
        graphics.add(new IlvMapPolyline(new IlvPoint[] { new IlvPoint(0, 0), new IlvPoint(10, -5) }),
                     IlvGeographicCoordinateSystem.WGS84);
        start(manager, graphics);
        IlvMapPolyline line = (IlvMapPolyline) graphics(graphics.getInsertionLayer().getManagerLayer()).get(0);
        // Longitude 10 lands at ten degrees' worth of metres, within 1 m.
        assertEquals(10 * metresADegree, line.getPointAt(1, null).x, 1);
    }

    /**
     * Job 8: a data source on a missing file, started through the data source model, is
     * reported (in the log, headless) and leaves the manager as it was.
     */
    @Test
    public void missingFileIsReportedAndLeavesTheManager() throws Exception {
        IlvManager manager = new IlvManager();
        int layersBefore = manager.getLayersCount();
        IlvShapeDataSource source = new IlvShapeDataSource(new File(folder.getRoot(), "none.shp").getPath(), true);
        source.setName("Rivers");
        source.setManager(manager);
        IlvMapDataSourceModel model = IlvMapDataSourceProperty.GetMapDataSourceModel(manager);
        model.insert(source);
        final List reports = new ArrayList();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                reports.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // Reports go to this logger when headless. The handler is removed in finally so it does
        // not collect from later tests.
        Logger log = Logger.getLogger("ilog.views.maps");
        log.addHandler(handler);
        try {
            model.start();
        } finally {
            log.removeHandler(handler);
        }
        // One report, naming the source by the name set above.
        assertEquals(1, reports.size());
        assertTrue((String) reports.get(0), ((String) reports.get(0)).startsWith("Cannot load the data source Rivers."));
        // The failed start adds no layer.
        assertEquals(layersBefore, manager.getLayersCount());
    }
}
