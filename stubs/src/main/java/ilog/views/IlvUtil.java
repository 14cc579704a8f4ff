/*
 * Stand-in for the graphics framework's IlvUtil: small numeric helpers. It holds only the
 * members the maps library calls.
 */
package ilog.views;

public class IlvUtil {

    private IlvUtil() {
    }

    public static double degreesToRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    public static double radiansToDegrees(double radians) {
        return radians * 180.0 / Math.PI;
    }
}
