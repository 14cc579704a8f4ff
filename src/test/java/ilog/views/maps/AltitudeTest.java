package ilog.views.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.maps.format.dem.IlvGTopo30Reader;
import ilog.views.maps.raster.datasource.IlvRasterDataSourceFactory;
import ilog.views.maps.raster.datasource.RasterDataSourceTest;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AltitudeTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static double altitude(IlvManager manager, double lonDegrees, double latDegrees) {
        // The provider takes radians, so the helper converts from degrees. The last argument is
        // passed unchanged for every query.
        return IlvAltitudeProviderProperty.GetAltitudeProvider(manager)
            .getAltitude(manager, Math.toRadians(lonDegrees), Math.toRadians(latDegrees), 1e-6);
    }

    /** The provider of a manager reads the elevation under a point from a loaded GTOPO30 grid. */
    @Test
    public void elevationUnderAPoint() throws Exception {
        IlvGTopo30Reader reader = new IlvGTopo30Reader();
        reader.addMap(RasterDataSourceTest.writeGrid(folder.getRoot(), "a", 0).getPath());
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        IlvRasterDataSourceFactory.buildTiledImageDataSource(manager, reader, false, false, null).start();
        // The altitudes are queried only after the manager has been drawn once through the shared
        // view.
        IlvDefaultFeatureRendererTest.draw(manager, RasterDataSourceTest.VIEW);

        // The expected values come from the grid that writeGrid wrote with the argument 0.
        // Changing that grid changes every expected value here.
        assertEquals(1000, altitude(manager, 0.5, 1.5), 1e-6);
        assertEquals(200, altitude(manager, 1.5, 1.5), 1e-6);
        assertEquals(0, altitude(manager, 0.5, 0.5), 1e-6);
        // no data, and off the grid
        assertTrue(Double.isNaN(altitude(manager, 1.5, 0.5)));
        assertTrue(Double.isNaN(altitude(manager, 5, 1)));
    }
}
