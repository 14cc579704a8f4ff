package ilog.views.maps;

import static ilog.views.maps.IlvDefaultFeatureRendererTest.c;
import static ilog.views.maps.IlvDefaultFeatureRendererTest.draw;
import static ilog.views.maps.IlvDefaultFeatureRendererTest.inked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.graphic.IlvMapGeneralPath;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.graphic.util.TriangleStroke;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

public class ManagerPersistenceTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    static IlvGraphic render(IlvMapGeometry geometry) throws Exception {
        IlvMapFeature feature = new IlvMapFeature();
        feature.setGeometry(geometry);
        return new IlvDefaultFeatureRenderer().makeGraphic(feature, null);
    }

    /**
     * A lake (styled general path with feature attributes) on layer 0; a road
     * (styled polyline with attributes), a styled marker, and a point and a
     * text made by the default renderer on layer 1; a coordinate system.
     */
    static IlvManager map() throws Exception {
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));

        IlvMapGeneralPath lake = new IlvMapGeneralPath(new Rectangle(-80, -80, 60, 60));
        IlvGeneralPathStyle water = new IlvGeneralPathStyle();
        water.setFillPaint(Color.blue);
        water.setStrokePaint(Color.cyan);
        water.setStrokeWidth(3);
        lake.setStyle(water);
        IlvAttributeInfoProperty lakeInfo = new IlvAttributeInfoProperty(
            new String[] { "name", "area" },
            new Class[] { IlvStringAttribute.class, IlvDoubleAttribute.class },
            new boolean[] { false, false });
        lake.setNamedProperty(new IlvFeatureAttributeProperty(lakeInfo, new IlvFeatureAttribute[] {
            new IlvStringAttribute("Lake"), new IlvDoubleAttribute(3600.5) }));
        manager.addObject(lake, 0, false);

        manager.addLayer(1);
        IlvMapPolyline road = new IlvMapPolyline(new IlvPoint[] {
            new IlvPoint(0, 80), new IlvPoint(40, 20), new IlvPoint(80, 0) });
        IlvPolylineStyle asphalt = new IlvPolylineStyle();
        asphalt.setForeground(Color.red);
        asphalt.setLineWidth(5);
        road.setStyle(asphalt);
        IlvAttributeInfoProperty roadInfo = new IlvAttributeInfoProperty(
            new String[] { "name", "lanes" }, new Class[] { String.class, Integer.class },
            new boolean[] { false, true });
        road.setNamedProperty(new IlvAttributeProperty(roadInfo, new Object[] { "Main street", Integer.valueOf(4) }));
        manager.addObject(road, 1, false);

        IlvMapMarker town = new IlvMapMarker(new IlvPoint(-50, 50));
        IlvPointStyle dot = new IlvPointStyle();
        dot.setForeground(Color.yellow);
        dot.setSize(12);
        town.setStyle(dot);
        manager.addObject(town, 1, false);
        manager.addObject(render(new IlvMapPoint(c(50, 50))), 1, false);
        manager.addObject(render(new IlvMapText(c(0, 0), "Map")), 1, false);
        return manager;
    }

    static IlvManager roundTrip(IlvManager manager, boolean binary) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes, binary);
        out.write(manager, false);
        out.flush();
        IlvManager read = new IlvManager();
        new IlvInputStream(new ByteArrayInputStream(bytes.toByteArray())).read(read);
        return read;
    }

    static IlvGraphic first(IlvManager manager, int layer) {
        Enumeration e = manager.getManagerLayer(layer).getElements();
        return (IlvGraphic) e.nextElement();
    }

    /**
     * Written in text and in binary and read into a new manager, the map
     * draws pixel for pixel the same, and keeps its coordinate system, its
     * styles and the attributes of its graphics.
     */
    @Test
    public void aWrittenManagerReadsBackTheSame() throws Exception {
        IlvManager manager = map();
        IlvTransformer t = new IlvTransformer(1, 0, 0, 1, 100, 100);
        BufferedImage expected = draw(manager, t);
        assertNotNull(inked(expected));
        for (int b = 0; b < 2; b++) {
            String form = b == 0 ? "text" : "binary";
            IlvManager read = roundTrip(manager, b == 1);
            assertEquals(form, 2, read.getLayersCount());
            assertEquals(form, 1, read.getManagerLayer(0).getCardinal());
            assertEquals(form, 4, read.getManagerLayer(1).getCardinal());
            BufferedImage image = draw(read, t);
            for (int x = 0; x < 200; x++)
                for (int y = 0; y < 200; y++)
                    assertEquals(form + " pixel " + x + ", " + y, expected.getRGB(x, y), image.getRGB(x, y));

            assertEquals(form, IlvGeographicCoordinateSystem.WGS84,
                         IlvCoordinateSystemProperty.GetCoordinateSystem(read));
            IlvGraphic lake = first(read, 0);
            IlvMapStyle style = ((IlvMapGraphic) lake).getStyle();
            assertEquals(form, Color.blue, ((IlvGeneralPathStyle) style).getFillPaint());
            IlvFeatureAttributeProperty lakeAttributes =
                (IlvFeatureAttributeProperty) lake.getNamedProperty(IlvAttributeProperty.NAME);
            assertEquals(form, "Lake", ((IlvStringAttribute) lakeAttributes.getAttribute("name")).getString());
            assertEquals(form, 3600.5, ((IlvDoubleAttribute) lakeAttributes.getAttribute("area")).getValue(), 0);
            IlvAttributeProperty roadAttributes =
                (IlvAttributeProperty) first(read, 1).getNamedProperty(IlvAttributeProperty.NAME);
            assertEquals(form, "Main street", roadAttributes.getValue("name"));
            assertEquals(form, Integer.valueOf(4), roadAttributes.getValue("lanes"));
        }
    }

    /** A general path style is saved with its foreground, and with a stroke the stream cannot write. */
    @Test
    public void generalPathStyleSavesItsForeground() throws Exception {
        IlvManager manager = new IlvManager();
        IlvMapGeneralPath lake = new IlvMapGeneralPath(new Rectangle(-80, -80, 60, 60));
        IlvGeneralPathStyle style = new IlvGeneralPathStyle();
        style.setForeground(Color.green);
        style.setStroke(new TriangleStroke(2));
        lake.setStyle(style);
        manager.addObject(lake, 0, false);
        IlvMapStyle read = ((IlvMapGraphic) first(roundTrip(manager, false), 0)).getStyle();
        assertEquals(Color.green, ((IlvGeneralPathStyle) read).getForeground());
    }
}
