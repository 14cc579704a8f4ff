/*
 * Maps GeoTIFF numeric unit codes to map unit objects. A static initializer fills a linear table
 * indexed by code minus 9000 and an angular table indexed by code minus 9100, and the two public
 * lookups return the entry for a code or throw IOException when the code's index falls outside the
 * table. Some units come from constants, some from units registered by name, and the rest are
 * built here from a conversion factor, a short name and a label.
 */
package ilog.views.maps.format.geotiff;

import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvUnit;

import java.io.IOException;

public class IlvGeotiffUnitDictionnary {

    private static IlvLinearUnit[] linearUnits;
    private static IlvAngularUnit[] angularUnits;

    static {
        // Sixteen slots hold codes 9001 to 9015 at indices 1 to 15; index 0 is left empty.
        linearUnits = new IlvLinearUnit[16];
        registerLinearUnit(IlvLinearUnit.METER, 9001);
        registerLinearUnit(IlvLinearUnit.FT, 9002);
        // Units fetched by name are cast to IlvLinearUnit.
        registerLinearUnit((IlvLinearUnit)IlvUnit.GetRegisteredUnit("us-ft"), 9003);
        registerLinearUnit(new IlvLinearUnit(0.304812252984506, "us-mod-ft", "Foot Modified American"), 9004);
        registerLinearUnit(new IlvLinearUnit(0.3047972651150996, "clarke-ft", "Foot Clarke"), 9005);
        registerLinearUnit((IlvLinearUnit)IlvUnit.GetRegisteredUnit("ind-ft"), 9006);
        registerLinearUnit((IlvLinearUnit)IlvUnit.GetRegisteredUnit("link"), 9007);
        registerLinearUnit(new IlvLinearUnit(0.2011678249437587, "benoit-link", "Link Benoit"), 9008);
        registerLinearUnit(new IlvLinearUnit(0.2011676512155263, "sears-link", "Link Sears"), 9009);
        registerLinearUnit(new IlvLinearUnit(20.116782494375872, "benoit-chain", "Chain Benoit"), 9010);
        registerLinearUnit(new IlvLinearUnit(20.116765121552632, "sears-chain", "Chain Sears"), 9011);
        registerLinearUnit(new IlvLinearUnit(0.9143984146160287, "sears-yd", "Yard Sears"), 9012);
        registerLinearUnit((IlvLinearUnit)IlvUnit.GetRegisteredUnit("ind-yd"), 9013);
        registerLinearUnit((IlvLinearUnit)IlvUnit.GetRegisteredUnit("fath"), 9014);
        registerLinearUnit(IlvLinearUnit.KMI, 9015);
        // Seven slots hold codes 9101 to 9106 at indices 1 to 6.
        angularUnits = new IlvAngularUnit[7];
        registerAngularUnit(IlvAngularUnit.RADIAN, 9101);
        registerAngularUnit(IlvAngularUnit.DEGREE, 9102);
        registerAngularUnit(new IlvAngularUnit(0.0002908882086657216, "\"", "Decimal Minute"), 9103);
        registerAngularUnit(new IlvAngularUnit(4.84813681109536E-06, "\"", "Decimal Second"), 9104);
        registerAngularUnit(IlvAngularUnit.GRAD, 9105);
        // Code 9106 is mapped to the same GRAD unit as 9105.
        registerAngularUnit(IlvAngularUnit.GRAD, 9106);
    }

    /**
     * Private so that the class is only used through its static lookups.
     */
    private IlvGeotiffUnitDictionnary() {
    }

    private static void registerLinearUnit(IlvLinearUnit unit, int id) {
        linearUnits[id - 9000] = unit;
    }

    private static void registerAngularUnit(IlvAngularUnit unit, int id) {
        angularUnits[id - 9100] = unit;
    }

    /**
     * Index 0 is rejected as well as indices past the end: 9102 gives index 2 and DEGREE, while
     * 9100 or 9107 throw.
     */
    public static IlvAngularUnit getAngularUnit(int id) throws IOException {
        int posID = id - 9100;
        if (posID > 0 && posID < angularUnits.length) {
            return angularUnits[posID];
        }
        throw new IOException((new StringBuffer()).append("Angular Unit ").
                              append(id).append(" unknown").toString());
    }

    /**
     * Valid codes run from 9001 to 9015; for example, 9015 gives index 15 and KMI, while 9016
     * throws.
     */
    public static IlvLinearUnit getLinearUnit(int id) throws IOException {
        int posID = id - 9000;
        if (posID > 0 && posID < linearUnits.length) {
            return linearUnits[posID];
        }
        throw new IOException((new StringBuffer()).append("Linear Unit ").
                              append(id).append(" unknown").toString());
    }

}
