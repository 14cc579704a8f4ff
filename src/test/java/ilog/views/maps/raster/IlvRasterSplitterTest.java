package ilog.views.maps.raster;

import static ilog.views.maps.IlvDefaultFeatureRendererTest.draw;
import static ilog.views.maps.raster.datasource.RasterDataSourceTest.icons;
import static org.junit.Assert.assertEquals;

import ilog.views.IlvManager;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.format.dem.IlvGTopo30Reader;
import ilog.views.maps.raster.datasource.RasterDataSourceTest;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.tiling.IlvThreadedTileLoader;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvRasterSplitterTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A 2 x 2 grid in tiles of one pixel makes a pyramid of two levels: the detailed one (4 tiles)
     * loads when zoomed in, the coarse one (1 tile) when zoomed out.
     */
    @Test
    public void splitsIntoAPyramid() throws Exception {
        IlvGTopo30Reader reader = new IlvGTopo30Reader();
        reader.addMap(RasterDataSourceTest.writeGrid(folder.getRoot(), "a", 0).getPath());
        reader.setTransformation(IlvCoordinateTransformation.CreateTransformation(
            IlvGeographicCoordinateSystem.WGS84, IlvGeographicCoordinateSystem.KERNEL));
        reader.getRasterProperties(0).setTileWidth(1);
        reader.getRasterProperties(0).setTileHeight(1);
        List layers = new ArrayList(new IlvRasterSplitter(null).createTiledLayers(reader, -1, 2, null, false, false));
        assertEquals(2, layers.size());
        IlvTiledLayer coarse = (IlvTiledLayer)layers.get(0);
        IlvTiledLayer fine = (IlvTiledLayer)layers.get(1);
        ((IlvThreadedTileLoader)fine.getTileLoader()).setThreaded(false, true);
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        manager.addLayer(coarse, -1);
        manager.addLayer(fine, -1);

        BufferedImage image = draw(manager, new IlvTransformer(50, 0, 0, 50, 50, 150));
        assertEquals(0, icons(coarse));
        assertEquals(4, icons(fine));
        assertEquals(0xfcfc00, image.getRGB(125, 75) & 0xffffff);

        draw(manager, new IlvTransformer(0.25, 0, 0, 0.25, 100, 100));
        assertEquals(1, icons(coarse));
    }
}
