package ilog.views.maps.srs.coordsys;

import ilog.views.maps.IlvUnit;

/**
 * Utilities shared by the coordinate system classes.
 */
class IlvCoordSysUtil {

    private IlvCoordSysUtil() {
    }

    /**
     * Returns an array of <code>n</code> axis units, each set to
     * <code>unit</code>.
     */
    static IlvUnit[] createUnitArray(int n, IlvUnit unit) {
        // Every slot holds the same unit object. An n of 0 gives an empty array, and a negative n
        // throws NegativeArraySizeException.
        IlvUnit[] units = new IlvUnit[n];
        for (int i = 0; i < n; i++)
            units[i] = unit;
        return units;
    }
}
