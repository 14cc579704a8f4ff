package ilog.views.maps.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ilog.views.maps.LicenceGuard;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.format.oracle.IlvSDOException;

import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

/** A query on a table that isn't there. */
public class IlvSDODataSourceTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /**
     * The data source's iterator, on a table that isn't there (object model) or a layer whose
     * _SDOGEOM table isn't there (relational model), gives IlvSDOException with the server's
     * ORA-00942.
     */
    @Test
    public void aMissingTableGivesIlvSDOException() throws Exception {
        IlvSDOConnection sdo = new IlvSDOConnection("jdbc:sdostandin:missing", "scott", "tiger");
        sdo.createConnection();
        String[] layers = { "NOSUCH.GEOM", "NOSUCH" };
        for (int i = 0; i < layers.length; i++) {
            try {
                // The flag is true only for the first entry, so the dotted name runs under the
                // object model and the bare name under the relational model.
                new IlvSDODataSource(sdo, i == 0, layers[i]).getFeatureIterator().getNextFeature();
                fail(layers[i]);
            } catch (IlvSDOException e) {
                // The cause must be an SQLException; any other cause fails here with a
                // ClassCastException, not an assertion.
                assertEquals(942, ((SQLException) e.getCause()).getErrorCode());
            }
        }
    }
}
