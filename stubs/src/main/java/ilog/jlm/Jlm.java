/*
 * Stand-in for the licence manager. It holds no licence key: registerBundle only records the
 * bundle, and every check refuses by throwing. It holds only the members the maps library calls.
 */
package ilog.jlm;

import java.util.ArrayList;
import java.util.List;

public class Jlm {

    private static final List bundles = new ArrayList();

    private Jlm() {
    }

    /** A product that a bundle needs, at a minimum major version. */
    public static class ProductAtMinimumVersion {
        private final String product;
        private final int version;

        public ProductAtMinimumVersion(String product, int version) {
            this.product = product;
            this.version = version;
        }
    }

    /** A bundle of products; its version is given by the subclass. */
    public abstract static class Bundle {
        private final String name;
        private final ProductAtMinimumVersion[] products;

        public Bundle(String name, ProductAtMinimumVersion[] products) {
            this.name = name;
            this.products = products;
        }

        public abstract int getBundleVersion();

        public abstract int getBundleMinorVersion();

        public abstract int getBundleSubMinorVersion();

        public abstract int getBundlePatchLevel();

        public abstract int getBundleReleaseDate();
    }

    public static synchronized void registerBundle(Bundle bundle) {
        bundles.add(bundle);
    }

    private static void refuse(String module, Object product) {
        throw new SecurityException("No licence for " + module + " (" + product
                                    + "): this licence manager holds no key");
    }

    public static void addPropertyChangeListener(String module, Object product, int date) {
        refuse(module, product);
    }

    public static void removePropertyChangeListener(String module, Object product, int date) {
        refuse(module, product);
    }

    public static void fireBooleanPropertyChanged(String module, Class product, int date) {
        refuse(module, product);
    }

    public static void fireDoublePropertyChanged(String module, Class product, int date) {
        refuse(module, product);
    }

    public static void fireFloatPropertyChanged(String module, Object product, int date) {
        refuse(module, product);
    }

    public static void fireIntegerPropertyChanged(String module, Class product, int date) {
        refuse(module, product);
    }

    public static void fireLongPropertyChanged(String module, Class product, int date) {
        refuse(module, product);
    }
}
