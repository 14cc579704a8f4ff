package ilog.views.maps.format.oracle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.geometry.IlvMapPoint;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A connection made from a URL, a user and a password tells
 * its observers; IlvSDOUtil lists, counts, checks and drops the relational layers.
 */
public class IlvSDOConnectionTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Test
    public void connectsAndManagesRelationalLayers() throws Exception {
        IlvSDOConnection sdo = new IlvSDOConnection("jdbc:sdostandin:connection", "scott", "tiger");
        final Object[] told = new Object[2];
        // The factory is set on the class, not on sdo, and its makeConnection does nothing.
        IlvSDOConnection.SetConnectionFactory(new IlvSDOConnectionFactory() {
            public void makeConnection(IlvSDOConnection c) {
            }
        });
        // Before createConnection there is no connection: the observer is registered and null
        // comes back.
        assertEquals(null, sdo.getConnectionOrRegister(new ConnectionObserver() {
            public void connectionUpdate(IlvSDOConnection c, int status) {
                told[0] = c;
                told[1] = Integer.valueOf(status);
            }
        }));
        // The first call connects and tells the observer OK. A second call on a connection that
        // already exists returns false.
        assertTrue(sdo.createConnection());
        assertFalse(sdo.createConnection());
        assertSame(sdo, told[0]);
        assertEquals(Integer.valueOf(ConnectionObserver.OK), told[1]);
        Connection con = sdo.getConnection();
        assertNotNull(con);
        assertEquals("scott", sdo.getUser());

        assertTrue(IlvSDOUtil.CheckSdoExistence(con));
        assertFalse(IlvSDOUtil.CheckLayerExistence(con, "scott", "ROADS"));
        IlvSDOWriter w = new IlvSDOWriter(con, "ROADS", 2,
                                          new IlvCoordinate(0, 0), new IlvCoordinate(10, 10));
        // This writer gets no features, yet RIVERS is still listed as a layer below.
        new IlvSDOWriter(con, "RIVERS", 2, new IlvCoordinate(0, 0), new IlvCoordinate(10, 10));
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(new IlvMapPoint(new IlvCoordinate(1, 2)));
        w.writeFeature(f);
        w.writeFeature(f);
        w.commit();
        assertTrue(IlvSDOUtil.CheckLayerExistence(con, "scott", "ROADS"));
        // Writing the same feature twice stores two geometries.
        assertEquals(2, IlvSDOUtil.GetGeometriesCount(con, "ROADS"));
        String[] layers = IlvSDOUtil.GetAllLayers(con, "scott");
        // The test does not rely on the order GetAllLayers returns, so the names are sorted first.
        Arrays.sort(layers);
        assertArrayEquals(new String[] {"RIVERS", "ROADS"}, layers);
        // Drop takes the layer before the owner, while CheckLayerExistence takes the owner first.
        IlvSDOUtil.Drop(con, "ROADS", "scott");
        assertFalse(IlvSDOUtil.CheckLayerExistence(con, "scott", "ROADS"));
        assertArrayEquals(new String[] {"RIVERS"}, IlvSDOUtil.GetAllLayers(con, "scott"));
    }
}
