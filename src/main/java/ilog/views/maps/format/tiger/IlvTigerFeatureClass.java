package ilog.views.maps.format.tiger;

/**
 * A class of TIGER/Line features: a display name and a Census Feature Class
 * Code (CFCC). A code may be a prefix of full codes, for example "A4" stands
 * for all the codes from "A40" to "A49".
 */
public class IlvTigerFeatureClass {

    private String name;
    private String code;

    /**
     * Creates a TIGER feature class.
     * @param name The display name of the class.
     * @param code The CFCC code, or code prefix, of the class.
     */
    public IlvTigerFeatureClass(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /**
     * Returns the display name of the class.
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the CFCC code, or code prefix, of the class.
     * @return The code.
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns a string made of the name and the code.
     */
    public String toString() {
        return name + " (" + code + ")";
    }
}
