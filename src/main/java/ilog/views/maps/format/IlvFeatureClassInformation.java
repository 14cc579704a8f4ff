package ilog.views.maps.format;

/**
 * Describes a class of features of a map source: a display name and the code
 * that identifies the features of this class in the source (for example a
 * layer name or a folder name).
 */
public class IlvFeatureClassInformation {

    private String name;
    private String code;

    /**
     * Creates a feature class description.
     * @param name The display name of the feature class.
     * @param code The code of the feature class in the source.
     */
    public IlvFeatureClassInformation(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /**
     * Returns the display name of the feature class.
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the code of the feature class in the source.
     * @return The code.
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns a string made of the name and the code.
     */
    public String toString() {
        // For example, name "Roads" and code "RD" give "Roads (RD)". A null field prints as
        // "null".
        return name + " (" + code + ")";
    }
}
