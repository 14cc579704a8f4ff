package ilog.views.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

public class CoordinateFormattersTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /** Each formatter writes a lon/lat and parses it back; malformed text is refused. */
    @Test
    public void formattersWriteAndParseBack() {
        IlvCoordinateFormatter[] formatters = {
            new IlvDMSCoordinateFormatter(), new IlvDecimalCoordinateFormatter(),
            new IlvGeodesicCoordinateFormatter(), new IlvGeocentricCoordinateFormater()
        };
        double lon = Math.toRadians(-73.5), lat = Math.toRadians(45.25);
        for (int i = 0; i < formatters.length; i++) {
            IlvCoordinateFormatter f = formatters[i];
            f.setLonLat(lon, lat);
            String text = f.toString();
            f.setLonLat(0, 0);
            f.parse(text);
            // the geocentric formatter answers its getters once its text is made
            assertEquals(text, f.toString());
            assertEquals(text, lon, f.getLongitude(), 1e-6);
            assertEquals(text, lat, f.getLatitude(), 1e-6);
            try {
                f.parse("not a coordinate");
                fail(f.getClass().getName() + " parsed malformed text");
            } catch (IllegalArgumentException expected) {
            }
        }
        IlvDMSCoordinateFormatter dms = new IlvDMSCoordinateFormatter();
        dms.setLonLat(lon, lat);
        assertEquals(73, dms.getLongitudeDegrees());
        assertEquals(30, dms.getLongitudeMinutes());
        assertEquals(15, dms.getLatitudeMinutes());
    }
}
