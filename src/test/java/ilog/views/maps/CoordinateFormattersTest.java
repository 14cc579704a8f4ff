package ilog.views.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ilog.views.maps.projection.IlvEllipsoid;

import java.util.Locale;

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
        // -73.5 and 45.25 degrees split into whole parts: 73°30' and 45°15'. This keeps the DMS
        // text exact.
        double lon = Math.toRadians(-73.5), lat = Math.toRadians(45.25);
        for (int i = 0; i < formatters.length; i++) {
            IlvCoordinateFormatter f = formatters[i];
            f.setLonLat(lon, lat);
            String text = f.toString();
            // Resetting to 0, 0 before parsing shows that the values below come from parse and not
            // from the earlier setter.
            f.setLonLat(0, 0);
            f.parse(text);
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
        // The degrees come back unsigned: 73 for a longitude of -73.5.
        assertEquals(73, dms.getLongitudeDegrees());
        assertEquals(30, dms.getLongitudeMinutes());
        assertEquals(15, dms.getLatitudeMinutes());
    }

    /**
     * The dictionary makes each formatter by name. The UTM formatter puts
     * Paris (2.35E, 48.85N) at 31U, easting 452314.89, northing 5410984.89
     * (as Krueger's series gives), in the MGRS square DQ; the full
     * "UTM zone band easting northing" form parses back. At 53.4N the
     * square's row letter is V (5,900-6,000 km in an odd zone).
     */
    @Test
    public void utmFormatterNamesItsMgrsSquareAndParsesBack() {
        IlvCoordinateFormatterDictionary dictionary = new IlvCoordinateFormatterDictionary();
        String[] names = { "Decimal", "DMS", "Geocentric", "Geodesic", "UTM" };
        Class[] classes = { IlvDecimalCoordinateFormatter.class, IlvDMSCoordinateFormatter.class,
            IlvGeocentricCoordinateFormater.class, IlvGeodesicCoordinateFormatter.class,
            IlvUTMCoordinateFormatter.class };
        for (int i = 0; i < names.length; i++) {
            // The class is named "IlvGeocentricCoordinateFormater", with one t, while the
            // dictionary name is "Geocentric".
            assertEquals(classes[i], dictionary.createFormatter(names[i], IlvEllipsoid.WGS84).getClass());
        }
        IlvUTMCoordinateFormatter utm =
            (IlvUTMCoordinateFormatter) dictionary.createFormatter("UTM", IlvEllipsoid.WGS84);
        utm.setLonLat(Math.toRadians(2.35), Math.toRadians(48.85));
        // The square digits are the easting and northing within the 100 km square, rounded to the
        // metre. For example, 452314.89 gives 52315 and 5410984.89 gives 10985.
        assertEquals("UTM 31 U DQ 52315 10985", utm.toString());
        assertEquals(452314.89, utm.getEasting(), 0.01);
        assertEquals(5410984.89, utm.getNorthing(), 0.01);
        // Parsing takes the form without the square letters and with full easting and northing.
        utm.parse("UTM 31 U 452314.89 5410984.89");
        assertEquals(2.35, Math.toDegrees(utm.getLongitude()), 1e-6);
        assertEquals(48.85, Math.toDegrees(utm.getLatitude()), 1e-6);
        utm.setLonLat(Math.toRadians(2.35), Math.toRadians(53.4));
        // Only the northing row letter changes with latitude here: DQ becomes DV at 53.4N.
        assertEquals("UTM 31 U DV 56783 16966", utm.toString());
        try {
            // A word in place of the northing must be refused.
            utm.parse("UTM 31 U 452314 north");
            fail("parsed malformed text");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * The geocentric getters answer right after a setter; a geodesic text parses back under a
     * locale whose grouping separator is a dot; a southern UTM band letter parses in lowercase.
     */
    @Test
    public void gettersAndParsingIgnoreCallOrderLocaleAndCase() {
        IlvGeocentricCoordinateFormater geocentric = new IlvGeocentricCoordinateFormater();
        geocentric.setLonLat(0.5, 0.25);
        assertEquals(0.5, geocentric.getLongitude(), 1e-12);
        Locale locale = Locale.getDefault();
        // The German locale groups digits with a dot. The default is restored in finally so later
        // tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            IlvGeodesicCoordinateFormatter geodesic = new IlvGeodesicCoordinateFormatter();
            // The digits after the degree sign are read as a decimal fraction: 25 gives 45.25 and
            // 50 gives 73.5. W makes the longitude negative.
            geodesic.parse("N45°25 W073°50");
            assertEquals(45.25, Math.toDegrees(geodesic.getLatitude()), 1e-9);
            assertEquals(-73.5, Math.toDegrees(geodesic.getLongitude()), 1e-9);
        } finally {
            Locale.setDefault(locale);
        }
        IlvUTMCoordinateFormatter utm = new IlvUTMCoordinateFormatter();
        utm.setLonLat(Math.toRadians(-43.2), Math.toRadians(-22.9));
        // The lowercase band letter must parse like "K". The easting and northing are written in
        // Double.toString form.
        utm.parse("UTM 23 k " + utm.getEasting() + " " + utm.getNorthing());
        assertEquals(-22.9, Math.toDegrees(utm.getLatitude()), 1e-6);
    }
}
