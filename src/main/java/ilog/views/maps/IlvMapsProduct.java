package ilog.views.maps;

import ilog.jlm.Jlm;

/**
 * This class describes the maps product name and version.
 * 
 * 
 */
public class IlvMapsProduct {

    static {
        // The bundle is registered once, when the class is loaded; each listed product must be at
        // least this major version.
        Jlm.registerBundle(new Jlm.Bundle("JViews-Maps",
                                          new Jlm.ProductAtMinimumVersion[] {
                                              new Jlm.ProductAtMinimumVersion("JViews-Maps",
                                                                              getVersion()),
                                              new Jlm.ProductAtMinimumVersion("JViews-Maps-Defense",
                                                                              getVersion()),
                                              new Jlm.ProductAtMinimumVersion("JTGO",
                                                                              getVersion()) }) {

            // Every bundle accessor delegates to IlvMapsProduct, so the values come from
            // IlvMapsProductData.
            public int getBundleVersion() {
                return IlvMapsProduct.getVersion();
            }

            public int getBundleMinorVersion() {
                return IlvMapsProduct.getMinorVersion();
            }

            public int getBundleSubMinorVersion() {
                return IlvMapsProduct.getSubMinorVersion();
            }

            public int getBundlePatchLevel() {
                return IlvMapsProduct.getPatchLevel();
            }

            public int getBundleReleaseDate() {
                return IlvMapsProduct.getReleaseDate();
            }
        });
    }

    /**
     * Only static members exist, so no instance is created.
     */
    private IlvMapsProduct() {
    }

    /**
     * Returns the major version number.
     */
    public static final int getVersion() {
        return IlvMapsProductData.MAJOR_VERSION;
    }

    /**
     * Returns the major version number.
     */
    public static final int GetVersion() {
        return getVersion();
    }

    /**
     * Returns the minor version number.
     */
    public static final int getMinorVersion() {
        return IlvMapsProductData.MINOR_VERSION;
    }

    /**
     * Returns the minor version number.
     */
    public static final int GetMinorVersion() {
        return getMinorVersion();
    }

    /**
     * Returns the sub minor version number.
     */
    public static final int getSubMinorVersion() {
        return IlvMapsProductData.SUB_MINOR_VERSION;
    }

    /**
     * Returns the sub minor version number.
     */
    public static final int GetSubMinorVersion() {
        return getSubMinorVersion();
    }

    /**
     * Returns the patch level of the current version.
     */
    public static final int getPatchLevel() {
        return IlvMapsProductData.PATCH_LEVEL;
    }

    /**
     * Returns the patch level of the current version.
     */
    public static final int GetPatchLevel() {
        return getPatchLevel();
    }

    /**
     * Returns the build number.
     */
    public static final long getBuildNumber() {
        // BUILD_NUMBER is an int, so it is widened to long here.
        return IlvMapsProductData.BUILD_NUMBER;
    }

    /**
     * Returns the build number.
     */
    public static final long GetBuildNumber() {
        return getBuildNumber();
    }

    /**
     * Returns the release date.
     */
    public static final int getReleaseDate() {
        // The value is an int in yyyymmdd form, not a date object.
        return IlvMapsProductData.RELEASE_DATE;
    }

    /**
     * Returns the release date.
     */
    public static final int GetReleaseDate() {
        return getReleaseDate();
    }
}
