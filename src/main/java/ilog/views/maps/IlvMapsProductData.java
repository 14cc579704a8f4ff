/*
 * Holds the product's version, patch level, build number and release date as constants, which the
 * product class reads, and a main method that reports them. main builds the text lines, reads its
 * flags, prints the lines to standard error unless -noconsole is given, shows them in a dialog
 * unless -nopopup is given, then exits.
 */
package ilog.views.maps;

import javax.swing.JOptionPane;

class IlvMapsProductData {

    // Release date uses the yyyymmdd format.

    static final int MAJOR_VERSION = 8;
    static final int MINOR_VERSION = 0;
    static final int SUB_MINOR_VERSION = 0;
    static final int PATCH_LEVEL = 0;
    static final int BUILD_NUMBER = 746;
    static final int RELEASE_DATE = 20061102;

    public static void main(String[] argv) {
        String[] infoTable =
            new String[] {
                "Version: " + MAJOR_VERSION + "." + MINOR_VERSION + "." +
                    SUB_MINOR_VERSION,
                "Patch Level: " + PATCH_LEVEL,
                "Build Number: " + BUILD_NUMBER,
                "Release Date: " + RELEASE_DATE,
            };

        boolean showException = false;
        boolean showConsole = true;
        boolean showPopup = true;
        if (argv != null) {
            // Flags match regardless of case and unknown arguments are skipped; a null argv keeps
            // every default.
            for (int i = 0; i < argv.length; i++) {
                if ("-showException".equalsIgnoreCase(argv[i])) {
                    showException = true;
                } else if ("-noconsole".equalsIgnoreCase(argv[i])) {
                    showConsole = false;
                } else if ("-nopopup".equalsIgnoreCase(argv[i])) {
                    showPopup = false;
                }
            }
        }

        if (showConsole) {
            for (int i = 0; i < infoTable.length; i++) {
                System.err.println(infoTable[i]);
            }
        }
        if (showPopup) {
            boolean exceptionThrown = false;
            // If the dialog fails, for example with no display, the failure is caught so the
            // program still reaches the exit call.
            try {
                JOptionPane.showMessageDialog(null,
                                              (Object[]) infoTable);
            } catch (Exception ex) {
                exceptionThrown = true;

                if (!showException) {
                    try {
                        // Boolean.getBoolean is true only when the system property equals "true",
                        // ignoring case; property access can throw, so the flag then stays false.
                        showException =
                            Boolean.getBoolean("jviews.product.version.show.exception");
                    } catch (Exception ex2) {
                        // showException: false as default
                    }
                }
                if (showException) {
                    ex.printStackTrace(System.err);
                }
            }
        }

        // The exception is caught because exit can be refused, for example by a security manager.
        try {
            System.exit(0);
        } catch (Exception ignored) {
        }
    }

}
