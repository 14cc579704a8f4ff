package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * The <code>IlvAngularUnit</code> class contains predefined angular units. The units are Radians, Decimal degrees, and Grads.
 *
 */
public class IlvAngularUnit extends IlvUnit {

    private double radiansPerUnit;

    /**
     * @param radiansPerUnit Radiant measure per value of the Unit.
     * @param abbreviation Abbreviated name of the unit. For example, <code>"rad"</code>
     * @param unitName Name of the unit. For example, <code>"Radian"</code>.
     */
    public IlvAngularUnit(double radiansPerUnit,
                          String abbreviation,
                          String unitName) {
        super(unitName, abbreviation);
        this.radiansPerUnit = radiansPerUnit;
    }

    /**
     * @param angu Copy constructor.
     */
    public IlvAngularUnit(IlvAngularUnit angu) {
        super(angu);
        radiansPerUnit = angu.getRadiansPerUnit();
    }

    /**
     * @param is Reading constructor.
     * @throw ilog.views.io.IlvReadFileException
     */

    public IlvAngularUnit(IlvInputStream is) throws IlvReadFileException {
        super(is);
        radiansPerUnit = is.readDouble("radiansPerUnit");
    }

    /**
     * @param os Writing method.
     * @throw java.io.IOException
     */
    public void write(IlvOutputStream os) throws IOException {
        super.write(os);
        os.write("radiansPerUnit", getRadiansPerUnit());
    }

    /**
     * @return Radiants per unit.
     */
    public double getRadiansPerUnit() {
        return radiansPerUnit;
    }

    // //
    // AngularUnit defined
    // //

    /**
     * A class that represents angular unit in radiant.
     */
    public static final IlvAngularUnit RADIAN = new IlvAngularUnit(1, "rad",
                                                                   "Radian");

    /**
     * A class that represents angular unit in decimal degrees.
     */
    public static final IlvAngularUnit DEGREE = new IlvAngularUnit(Math.PI
            / 180., "deg", "Decimal degree");

    /**
     * A class that represents angular unit in grad.
     */
    public static final IlvAngularUnit GRAD = new IlvAngularUnit(Math.PI / 200,
                                                                 "grad", "Grad");

    /**
     * Converts a value expressed in radians into a value expressed in the ilog.views.maps.IlvAngularUnit <code>this</code>.
     *
     * @param value Value to convert.
     * @return Value expressed in <code>this</code> ilog.views.maps.IlvAngularUnit.
     * @see ilog.views.maps.IlvAngularUnit#toRadians(double)
     */

    public double fromRadians(double value) {
        // Example for DEGREE: PI radians / (PI/180) gives 180.
        return value / radiansPerUnit;
    }

    /**
     * Converts a value from ilog.views.maps.IlvAngularUnit <code>this</code> into a value expressed in radians.
     *
     * @param value Value to convert.
     * @return Value expressed in radians.
     * @see ilog.views.maps.IlvAngularUnit#fromRadians(double)
     */
    public double toRadians(double value) {
        return radiansPerUnit * value;
    }

    public double toKernel(double value) {
        return toRadians(value);
    }

    public double fromKernel(double value) {
        return fromRadians(value);
    }

    public IlvUnit copy() {
        return new IlvAngularUnit(this);
    }

    public boolean equivalent(IlvUnit unit) {
        if (unit instanceof IlvAngularUnit) {
            return ((IlvAngularUnit) unit).getRadiansPerUnit() == getRadiansPerUnit();
        }
        return false;
    }

    /**
     * Converts a decimal number to DMS notation.
     *
     * @param value Value expressed in this ilog.views.maps.IlvAngularUnit.
     * @param isLatitude Tells if the input represents a latitude or not.
     * @return String of the number in DMS notation.
     */
    public String toDMS(double value, boolean isLatitude) {
        StringBuffer sb = new StringBuffer();
        // Converts to degrees by way of radians, whatever this unit is.
        double val = DEGREE.fromKernel(toKernel(value));

        double fValue = Math.abs(val);
        int iDegree = (int) Math.floor(fValue);

        double tmpMinutes = (fValue - Math.floor(fValue)) * 60.0;
        int iMinute = (int) Math.floor(tmpMinutes);

        double tmpSeconds = (tmpMinutes - Math.floor(tmpMinutes)) * 60.0;
        // Seconds are rounded, so 59.6 gives 60 and carries into minutes and then degrees, for
        // example 10D59'59.6" becomes 11D.
        int iSecond = (int) Math.round(tmpSeconds);
        if (iSecond == 60) {
            iSecond = 0;
            if (++iMinute == 60) {
                iMinute = 0;
                iDegree++;
            }
        }

        // Degrees
        sb.append(iDegree + "D");
        // Minutes are shown only when minutes or seconds are non-zero, and seconds only when
        // non-zero; each is padded to two digits.
        if (iMinute != 0 || iSecond != 0) {
            // Minutes
            if (iMinute < 10) {
                sb.append('0');
            }
            sb.append(iMinute + "'");
            if (iSecond != 0) {
                // Seconds
                if (iSecond < 10) {
                    sb.append('0');
                }
                sb.append(iSecond + "\"");
            }
        }

        if (isLatitude) {
            // Zero counts as positive, so 0 gives "0DN" or "0DE".
            if (val >= 0) {
                sb.append("N");
            } else {
                sb.append("S");
            }
        } else {
            if (val >= 0) {
                sb.append("E");
            } else {
                sb.append("W");
            }
        }
        return sb.toString();
    }

    private class DMSToRadData {

        public double number;

        public int endPoint;

    }

    /**
     * Reads a DMS formatted string and converts it to the ilog.views.maps.IlvAngularUnit <code>this</code>.
     *
     * @param s DMS input String
     * @return The number representing the DMS input.
     */
    public double fromDMS(String s) {
        if (s == null) {
            return 0;
        }
        // radians per radian, degree, minute and second
        double factor[] = { 1.0,
                            0.017453292519943295,
                            0.0002908882086657216,
                            4.84813681109536e-06 };
        int currentPos = 0;
        boolean positive = true;
        double num = 0;
        DMSToRadData data;
        char[] str = new char[s.length()];
        s.getChars(0, s.length(), str, 0);
        // skip blank characters
        for (; currentPos < str.length && Character.isWhitespace(str[currentPos]); currentPos++) {
            // ignore the whitespace string
            ;
        }
        if (currentPos < str.length) {
            if (str[currentPos] == '+') {
                currentPos++;
            } else if (str[currentPos] == '-') {
                currentPos++;
                positive = false;
            }
        }
        // check the beginning of the number
        if (currentPos < str.length
                && !Character.isDigit(str[currentPos])
                && unitCodeAt(str, currentPos) == -1) {
            // Only an empty or all-blank string after the sign gets past this check and returns 0.
            throw new IllegalArgumentException("Wrong DMS string");
        }
        int lastUnitCode = 0;
        while (currentPos < str.length
                && (Character.isDigit(str[currentPos]) || unitCodeAt(str,
                                                                     currentPos) != -1)) {
            data = new DMSToRadData();
            // if number omitted, that means it is zero.
            if (unitCodeAt(str, currentPos) != -1) {
                data.number = 0;
                data.endPoint = currentPos;
            } else {
                readNumber(currentPos, str, data);
            }
            // a missing unit defaults to the one following the previous unit
            int unitCodePos = unitCodeAt(str, data.endPoint);
            // A number with no unit takes the next unit after the previous one, so "10 30" is
            // still only 10 degrees since the blank stops the loop, while "10D30" reads 30 as
            // minutes.
            if (unitCodePos == -1) {
                unitCodePos = lastUnitCode + 1;
            } else {
                data.endPoint++;
            }
            // Units must rise strictly: radian only first, and no repeat or going back, for
            // example "5'3D" is rejected; a fifth level would go past seconds.
            if ((unitCodePos == 0 && lastUnitCode != 0)
                    || (unitCodePos <= lastUnitCode && lastUnitCode != 0)
                    || (unitCodePos > 3)) {
                throw new IllegalArgumentException("number format error");
            }
            lastUnitCode = unitCodePos;
            num += factor[unitCodePos] * data.number;
            currentPos = data.endPoint;
        }
        // Only the first character after the number is read as a hemisphere; any other character
        // keeps the sign.
        if (currentPos < str.length) {
            positive = parseHemisphere(str[currentPos], positive);
        }
        if (!positive) {
            num = -num;
        }

        return fromKernel(num);
    }

    /**
     * Takes digits and dots; a bad run such as "1.2.3" makes the Double constructor throw
     * NumberFormatException.
     */
    private static void readNumber(int currentPos,
                                   char[] str,
                                   DMSToRadData data) {
        int endPos = currentPos;
        for (; endPos < str.length
                && (Character.isDigit(str[endPos]) || str[endPos] == '.'); endPos++) {
            // skip the digit
        }
        if (endPos <= currentPos) {
            throw new IllegalArgumentException("number format error");
        }
        data.number = (new Double(new String(str, currentPos, endPos
                - currentPos))).doubleValue();
        data.endPoint = endPos;
    }

    private static int unitCodeAt(char[] str, int pos) {
        if (pos < str.length) {
            switch (str[pos]) {
                case 'R':
                case 'r':
                    return 0;
                case 'D':
                case 'd':
                    return 1;
                case '\'':
                    return 2;
                case '"':
                    return 3;
                default:
                    return -1;
            }
        }
        return -1;
    }

    private static boolean parseHemisphere(char c, boolean positive) {
        // A hemisphere letter overrides the leading sign, so "-10DN" is positive.
        if (c == 'N' || c == 'n' || c == 'E' || c == 'e') {
            return true;
        }
        if (c == 'S' || c == 's' || c == 'W' || c == 'w') {
            return false;
        }
        return positive;
    }

}
