package ilog.views.maps.format.tiger;

import ilog.views.maps.format.IlvFeatureClassInformation;

/**
 * A class of TIGER/Line features: a display name and a Census Feature Class
 * Code (CFCC). A code may be a prefix of full codes, for example "A4" stands
 * for all the codes from "A40" to "A49".
 */
public class IlvTigerFeatureClass extends IlvFeatureClassInformation {

    /**
     * Creates a TIGER feature class.
     * @param name The display name of the class.
     * @param code The CFCC code, or code prefix, of the class.
     */
    public IlvTigerFeatureClass(String name, String code) {
        // The name and the code are passed on unchanged; a prefix code such as "A4" is stored as
        // it is.
        super(name, code);
    }
}
