package ilog.views.maps.format.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRendererTest;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.datasource.IlvSDODataSource;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IlvSDOWriter writes a relational layer, IlvSDOLayer loads
 * the tiles a view shows, IlvSDODataSource reads the whole layer.
 */
public class IlvSDOLayerTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /**
     * xy holds x, y pairs: {20, 20, 40, 30} gives (20, 20) and (40, 30).
     */
    static IlvMapLineString line(double[] xy) {
        IlvMapLineString l = new IlvMapLineString();
        for (int i = 0; i < xy.length; i += 2)
            l.addPoint(new IlvCoordinate(xy[i], xy[i + 1]));
        return l;
    }

    static IlvMapFeature feature(IlvMapGeometry g) {
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(g);
        return f;
    }

    @Test
    public void writesThenLoadsTheVisibleTiles() throws Exception {
        IlvSDOConnection sdo = new IlvSDOConnection("jdbc:sdostandin:tiles", "scott", "tiger");
        sdo.createConnection();
        IlvSDOWriter w = new IlvSDOWriter(sdo.getConnection(), "TOWNS", 2,
                                          new IlvCoordinate(0, 0), new IlvCoordinate(100, 100));
        w.writeFeature(feature(new IlvMapPoint(new IlvCoordinate(10, 10))));
        w.writeFeature(feature(line(new double[] {20, 20, 40, 30, 45, 20})));
        // An outer ring spanning 60..90 with a hole spanning 70..80. Each ring closes by repeating
        // its first point.
        IlvMapPolygon p = new IlvMapPolygon(new IlvMapSegmentRing(line(new double[] {60, 60, 90, 60, 90, 90, 60, 90, 60, 60})));
        p.addInteriorRing(new IlvMapSegmentRing(line(new double[] {70, 70, 80, 70, 80, 80, 70, 70})));
        w.writeFeature(feature(p));
        w.populateIndexes(2);
        w.commit();

        // the view shows x 0 to 50, y 0 to 50 (the manager's y goes down): the point and the line
        IlvManager manager = new IlvManager();
        IlvSDOLayer layer = new IlvSDOLayer(sdo, "TOWNS");
        manager.addLayer(layer, -1);
        // Scale 4 and a y shift of 200 put view (0, 0) at manager (0, -50). The point (10, 10) is
        // drawn as a 10 by 10 box around (10, -10), which is (5, -15, 10, 10). The line spans x
        // 20..45 and y 20..30, which is (20, -30, 25, 10). The polygon, at 60..90, stays out of
        // view.
        IlvDefaultFeatureRendererTest.draw(manager, new IlvTransformer(4, 0, 0, 4, 0, 200));
        List boxes = new ArrayList();
        for (IlvGraphicEnumeration e = layer.getElements(); e.hasMoreElements();)
            boxes.add(e.nextElement().boundingBox(null));
        assertEquals("[" + new IlvRect(5, -15, 10, 10) + ", " + new IlvRect(20, -30, 25, 10) + "]",
                     boxes.toString());

        // the data source reads every feature of the layer (the same feature object, refilled)
        IlvMapFeatureIterator all = new IlvSDODataSource(sdo, false, "TOWNS").getFeatureIterator();
        List read = new ArrayList();
        for (IlvMapFeature f = all.getNextFeature(); f != null; f = all.getNextFeature()) {
            IlvMapGeometry g = f.getGeometry();
            read.add(f.getId() + " " + g.getClass().getSimpleName()
                     + (g instanceof IlvMapPolygon ? " holes " + ((IlvMapPolygon) g).getInteriorRingCount() : ""));
        }
        // Ids run from 1 in the order the features were written.
        assertEquals("[1 IlvMapPoint, 2 IlvMapLineString, 3 IlvMapPolygon holes 1]", read.toString());
    }

    /**
     * The writer sends the points of a line by calls of 125: a line of 124 points (a last call
     * one short of full) reads back whole.
     */
    @Test
    public void writesALineOf124Points() throws Exception {
        IlvSDOConnection sdo = new IlvSDOConnection("jdbc:sdostandin:line", "scott", "tiger");
        sdo.createConnection();
        IlvSDOWriter w = new IlvSDOWriter(sdo.getConnection(), "LINES", 2,
                                          new IlvCoordinate(0, 0), new IlvCoordinate(200, 200));
        // 124 points take 248 values. x runs 0..123 and y alternates 0, 1, 0, ...
        double[] xy = new double[248];
        for (int i = 0; i < 124; i++) {
            xy[2 * i] = i;
            xy[2 * i + 1] = i % 2;
        }
        w.writeFeature(feature(line(xy)));
        w.commit();
        // Reads the geometry table the writer made for the layer LINES.
        IlvSDOFeatureIterator it = new IlvSDOFeatureIterator(sdo.getConnection(), "select * from LINES_SDOGEOM ORDER BY 1, 2, 4");
        assertEquals(124, ((IlvMapLineString) it.getNextFeature().getGeometry()).getPointCount());
    }

    /**
     * A layer named in lower case: the writer finds its tables in the data dictionary, so its
     * indexes can be populated again, and the layer is found to exist.
     */
    @Test
    public void writesALayerNamedInLowerCase() throws Exception {
        IlvSDOConnection sdo = new IlvSDOConnection("jdbc:sdostandin:lowercase", "scott", "tiger");
        sdo.createConnection();
        IlvSDOWriter w = new IlvSDOWriter(sdo.getConnection(), "towns", 2,
                                          new IlvCoordinate(0, 0), new IlvCoordinate(100, 100));
        w.writeFeature(feature(new IlvMapPoint(new IlvCoordinate(10, 10))));
        // The second call must find the tables of the layer again under their lower-case name.
        w.populateIndexes(2);
        w.populateIndexes(2);
        w.commit();
        assertTrue(IlvSDOUtil.CheckLayerExistence(sdo.getConnection(), "scott", "towns"));
    }
}
