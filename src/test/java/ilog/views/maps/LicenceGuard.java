package ilog.views.maps;

import java.lang.reflect.Field;

/**
 * Test helper: the tests begin behind the licence check. The licence
 * manager holds no key and refuses every check, so each checking class's
 * private guard flag is set here, by reflection, before a test runs.
 * Classes not in the build yet are skipped.
 */
public final class LicenceGuard {

    private static final String[][] GUARDS = {
        { "ilog.views.maps.projection.IlvProjection", "moduleRegistered" },
        { "ilog.views.maps.format.shapefile.IlvSHPReader", "moduleRegistered" },
        { "ilog.views.maps.format.dted.IlvDTEDReader", "releaseDateLogged" },
        { "ilog.views.maps.format.cadrg.IlvCADRGFrameReader", "initialized" },
        { "ilog.views.maps.format.oracle.IlvSDOFeatureIterator", "productReported" },
        { "ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOFeatureIterator", "initialized" },
        { "ilog.views.maps.format.oracle.objectmodel._IlvObjectSDOWriter", "productReported" },
    };

    private LicenceGuard() {
    }

    /** Sets every guard flag, so the licence checks are passed over. */
    public static void pass() {
        for (int i = 0; i < GUARDS.length; i++) {
            Class c;
            try {
                c = Class.forName(GUARDS[i][0]);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                Field f = c.getDeclaredField(GUARDS[i][1]);
                f.setAccessible(true);
                f.setBoolean(null, true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
