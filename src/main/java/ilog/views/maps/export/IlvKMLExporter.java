/*
 * Exports map layers to KML in three phases, called in order: initExport, then exportFeature any
 * number of times, then finishExport. initExport opens the main document through KMLWriter, writes
 * one Style per layer based on the layer's style class, and opens a temporary file per layer that
 * starts a Folder. exportFeature appends a placemark to the temporary file of the feature's layer.
 * finishExport closes each folder, copies the temporary files into the main document in the order
 * the layers were given, deletes them, closes the document and has KMLWriter write the archive.
 */
package ilog.views.maps.export;

import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvMarker;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvMapTextStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.raster.datasource.IlvRasterStyle;
import ilog.views.util.image.PNGImageEncoder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * This class supports export of map layers to the KML (Keyhole Markup Language) format.
 * <p>
 * When no output file has been set, a dialog is presented to the user for
 * choosing a file where the export is to go. The output file can also be
 * specified directly with {@link #setFileName(String)}.
 */
public class IlvKMLExporter implements IlvMapExportManager.IlvMapExporter {

    /**
     * Used by the file filter and to decide whether ".kmz" is appended to a chosen name.
     */
    static final String KML_EXTENSION  = ".kml"; //$NON-NLS-1$
    static final String KMZ_EXTENSION  = ".kmz"; //$NON-NLS-1$

    private JFileChooser fileChooser;
    private String fileName = null;

    /**
     * Per-export state, replaced in initExport: styleIds maps a layer to its "style" + index id,
     * layerWriters maps it to the writer of its temporary file, and layerFiles maps it to that
     * file.
     */
    private HashMap styleIds = new HashMap();
    private HashMap layerWriters = new HashMap();
    private HashMap layerFiles = new HashMap();
    /**
     * The layers array is kept so finishExport can merge folders in the caller's order, since
     * HashMap key order is unrelated to it.
     */
    private KMLWriter kmlWriter;
    private BufferedWriter writer;
    private IlvMapLayer[] layers;


    /**
     * Sets up a save dialog that picks files only and lists directories plus names ending in .kml
     * or .kmz, compared case-insensitively.
     */
    public IlvKMLExporter() {
        fileChooser = new JFileChooser() {
                protected JDialog createDialog(Component parent)
                    throws HeadlessException
                {
                    JDialog dialog = super.createDialog(parent);
                    // _cls caches the class lookup lazily, so Class.forName runs at most once
                    // while the cache is set.
                    dialog.setTitle(IlvMapUtil.getString(_cls == null ? (_cls = classForName("ilog.views.maps.export.IlvKMLExporter")) : _cls, "IlvKMLExporter.chooseExportFolder")); //$NON-NLS-1$
                    return dialog;
                }
            };
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        fileChooser.setFileFilter(new FileFilter() {
                public boolean accept(File f) {
                    return f.isDirectory()
                        || f.getName().toLowerCase().endsWith(KML_EXTENSION)
                        || f.getName().toLowerCase().endsWith(KMZ_EXTENSION);
                }
            
                public String getDescription() {
                    return IlvMapUtil.getString(getClass(), "IlvKMLExporter.FileFilterDescription"); //$NON-NLS-1$
                }
            });
    }

    public String toString() {
        return IlvMapUtil.getString(getClass(), "IlvKMLExporter.ExportToKML"); //$NON-NLS-1$
    }

    /**
     * KML writes colors as aabbggrr hex. Example: Color(255,0,0,255) with translucency 0.5 gives
     * alpha (int)127.5 = 127, so the result is "7f" + "00" + "00" + "ff" = "7f0000ff".
     */
    private String colorToKml(Color color,
                              float translucency)
    {
        return "<color>" + //$NON-NLS-1$
            toHexByte((int)(color.getAlpha() * translucency)) + 
            toHexByte(color.getBlue()) +
            toHexByte(color.getGreen()) + 
            toHexByte(color.getRed()) +
            "</color>" //$NON-NLS-1$
            ;
    }

    /**
     * Pads one-digit hex to two characters, e.g. 10 gives "a" and then "0a", so each channel from
     * 0 to 255 takes exactly two characters.
     */
    private String toHexByte(int i) {
        String s = Integer.toHexString(i).toLowerCase();
        if (s.length() == 1) {
            s = "0" + s; //$NON-NLS-1$
        }
        return s;
    }

    // Escapes XML markup characters; null is kept so that concatenation still yields "null".
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first so the entities produced by the later replacements are
        // not escaped again. Example: "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }

    /**
     * Only layers that initExport registered have a style id, so if no output file was chosen,
     * styleIds stays empty and every feature is skipped. Write failures are printed, and an
     * IllegalArgumentException is logged as a warning with the layer name.
     */
    public void exportFeature(IlvMapFeature feature, IlvMapLayer layer) {
        try {
            String styleId = (String)styleIds.get(layer);
            if (styleId != null && feature != null) {
                BufferedWriter os = (BufferedWriter) layerWriters.get(layer);
                kmlWriter.writePlacemark(os, feature.getGeometry(),
                                         styleId,
                                         Double.NaN);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Logger logger = Logger.getLogger("ilog.views.maps.export");
            logger.log(Level.WARNING, IlvMapUtil.getString(getClass(), "IlvKMLExporter.writeError") + " " + layer.getName(), new Object[] {e});
        }
    }

    /**
     * Clears the previous export's maps. The dialog is shown only when neither a file name nor a
     * chooser selection exists. If the dialog is cancelled, fileName stays null and nothing is
     * opened.
     */
    public void initExport(IlvMapLayer[] layers) {
        this.layers = layers;
        styleIds = new HashMap();
        layerWriters = new HashMap();
        layerFiles = new HashMap();
        try {
            if (fileName == null && fileChooser.getSelectedFile() == null) {
                showConfigurationDialog(null);
            }
            if (fileName != null) {
                kmlWriter = new KMLWriter(fileName);
                writer = new BufferedWriter(new OutputStreamWriter(kmlWriter.openEntryStream(fileName), "UTF-8")); //$NON-NLS-1$
                // The Document element opened here is closed in finishExport.
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://earth.google.com/kml/2.0\"><Document>\n"); //$NON-NLS-1$
                for (int i=0; i<this.layers.length; i++) {
                    IlvMapLayer layer = this.layers[i];
                    // Ids come from the array index, so they are unique within one export.
                    String styleId = "style" + i; //$NON-NLS-1$
                    writer.write("<Style id=\"" + styleId + "\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    Color foreground = null;
                    Color background = null;
                    float lw = 0;
                    // The first matching instanceof branch wins, so the order of these checks
                    // matters. A graphic path style gives a stroke color and a fill color only
                    // when stroking or filling is enabled.
                    if (layer.getStyle() instanceof IlvGraphicPathStyle) {
                        IlvGraphicPathStyle s = (IlvGraphicPathStyle) layer.getStyle();
                        if (s.isDrawingStroke()) {
                            foreground = ((IlvPolylineStyle)s).getForeground();
                        }
                        if (s.isFilling()) {
                            background = ((IlvPolylineStyle)s).getBackground();
                        }
                        lw = ((IlvPolylineStyle)s).getLineWidth();
                    } else if (layer.getStyle() instanceof IlvPolylineStyle) {
                        IlvPolylineStyle s = (IlvPolylineStyle) layer.getStyle();
                        foreground = s.getForeground();
                        background = s.getBackground();
                        lw = s.getLineWidth();
                    } else if (layer.getStyle() instanceof IlvRasterStyle) {
                        // raster styles add no style entries
                    } else if (layer.getStyle() instanceof IlvGeneralPathStyle) {
                        IlvGeneralPathStyle s = (IlvGeneralPathStyle) layer.getStyle();
                        if (s.isStrokeOn()) {
                            foreground = s.getForeground();
                        }
                        if (s.isFillOn()) {
                            // A fill paint that is not a plain Color, such as a gradient, falls
                            // back to a white fill.
                            Paint paint = s.getFillPaint();
                            if (paint instanceof Color) {
                                background = (Color)paint;
                            } else {
                                background = Color.white;
                            }
                        }
                    } else if (layer.getStyle() instanceof IlvMapTextStyle) {
                        // Text styles write only a LabelStyle. Foreground and background stay
                        // null, so the PolyStyle below gets fill 0 and outline 0.
                        IlvMapTextStyle ts = (IlvMapTextStyle) layer.getStyle();
                        writer.write("<LabelStyle>"); //$NON-NLS-1$
                        writer.write(colorToKml(ts.getForeground() , layer.getStyle().getAlpha()));
                        writer.write("</LabelStyle>"); //$NON-NLS-1$
                    } else if (layer.getStyle() instanceof IlvPointStyle) {
                        // Point styles are drawn at twice their size into an ARGB image and stored
                        // as a separate archive entry named "icon" + i + ".png". The width and
                        // height are rounded up, e.g. a bounding box 10.2 wide gives an image 11
                        // pixels wide.
                        IlvMapMarker marker = new IlvMapMarker();
                        marker.setStyle(layer.getStyle());
                        double scale = 2.0;
                        IlvTransformer t = new IlvTransformer(scale, scale, new IlvPoint());
                        IlvRect bbox = ((IlvMarker) marker).boundingBox(t);
                        int width = (int) Math.ceil(bbox.width);
                        int height = (int) Math.ceil(bbox.height);
                        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g2d = (Graphics2D) image.getGraphics();
                        // Shifts the bounding box's top-left corner to the image origin so the
                        // whole marker falls inside the image.
                        g2d.translate(-bbox.x, -bbox.y);
                        marker.draw(g2d, t);
                        String entryName = "icon" + i + ".png"; //$NON-NLS-1$ //$NON-NLS-2$
                        OutputStream os = kmlWriter.openEntryStream(entryName);
                        PNGImageEncoder encoder = new PNGImageEncoder(os,
                                                                      null);
                        encoder.encode(image);
                        os.close();
                        writer.write("<IconStyle>"); //$NON-NLS-1$
                        // 1.0 / 2.0 gives "<scale>0.5</scale>", which cancels the doubled drawing
                        // size so the icon shows at its normal size.
                        writer.write("<scale>" +1.0 / scale+ "</scale>"); //$NON-NLS-1$ //$NON-NLS-2$
                        writer.write("<Icon>"); //$NON-NLS-1$
                        writer.write("<href>" + entryName + "</href>"); //$NON-NLS-1$ //$NON-NLS-2$
                        writer.write("</Icon>"); //$NON-NLS-1$
                        writer.write("</IconStyle>"); //$NON-NLS-1$
                    }
                    // A LineStyle is written only when there is a stroke color, and its width only
                    // when it is nonzero.
                    if (foreground != null) {
                        writer.write("<LineStyle>"); //$NON-NLS-1$
                        writer.write(colorToKml(foreground , layer.getStyle().getAlpha()));
                        if (lw != 0) {
                            writer.write("<width>" + lw + "</width>"); //$NON-NLS-1$ //$NON-NLS-2$
                        }

                        writer.write("</LineStyle>"); //$NON-NLS-1$
                    }
                    // A PolyStyle is always written. Without a background it says fill 0, and
                    // without a foreground it says outline 0, so raster layers end up with an
                    // unfilled, unoutlined style.
                    writer.write("<PolyStyle>"); //$NON-NLS-1$
                    if (background != null) {
                        writer.write(colorToKml(background , layer.getStyle().getAlpha()));
                    } else {
                        writer.write("<fill>0</fill>"); //$NON-NLS-1$
                    }
                    if (foreground == null) {
                        writer.write("<outline>0</outline>"); //$NON-NLS-1$
                    }
                    writer.write("</PolyStyle>"); //$NON-NLS-1$
                    writer.write("</Style>\n"); //$NON-NLS-1$
                    styleIds.put(layer, styleId);

                    // One temporary file per layer lets features of different layers arrive in any
                    // order and still end up grouped in their own Folder.
                    File file = File.createTempFile("export", ".kml"); //$NON-NLS-1$ //$NON-NLS-2$
                    layerFiles.put(layer, file);
                    BufferedWriter os = new BufferedWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))); //$NON-NLS-1$
                    os.write("<Folder>\n"); //$NON-NLS-1$
                    // The layer name is escaped because it is user text placed inside XML; the
                    // description is fixed.
                    os.write("<name>" + escapeXml(layer.getName()) + "</name>\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    os.write("<description>Atlas Viewer exported layer</description>\n"); //$NON-NLS-1$
                    layerWriters.put(layer, os);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each folder writer is closed before its file is read back, so the buffered content reaches
     * the disk before the copy.
     */
    public void finishExport() {
        try {
            Set entrySet = layerWriters.keySet();
            for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
                IlvMapLayer layer = (IlvMapLayer) iterator.next();
                BufferedWriter os = (BufferedWriter) layerWriters.get(layer);
                os.write("</Folder>\n"); //$NON-NLS-1$
                os.close();
            }
            if (writer != null) {
                // Iterates the saved layers array instead of the map, so folders appear in the
                // order the layers were passed to initExport.
                for (int i=0; i<layers.length; i++) {
                    IlvMapLayer layer = layers[i];
                    File file = (File) layerFiles.get(layer);
                    if (file != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")); //$NON-NLS-1$
                        String line;
                        // Copies line by line, replacing the original line endings with "\n".
                        while ( (line = reader.readLine()) != null) {
                            writer.write(line);
                            writer.write("\n"); //$NON-NLS-1$
                        }
                        reader.close();
                        // The temporary file is deleted only after its content has been copied.
                        file.delete();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        layerWriters.clear();
        // Only the chooser selection is cleared. fileName is kept, so the next export writes to
        // the same file without showing the dialog.
        fileChooser.setSelectedFile(null);
        if (writer != null) {
            try {

                // Closes the elements opened in initExport. writeZipArchive runs only after the
                // main entry's writer has been closed.
                writer.write("</Document>\n"); //$NON-NLS-1$
                writer.write("</kml>\n"); //$NON-NLS-1$
                writer.close();
                writer = null;
                if (kmlWriter != null) {
                    kmlWriter.writeZipArchive();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On approval, a path that does not end in .kml or .kmz gets .kmz appended. This check is
     * case-sensitive, so "map.KML" becomes "map.KML.kmz". Cancelling leaves fileName unchanged.
     */
    public void showConfigurationDialog(JDialog dialog) {
        if (fileChooser.showSaveDialog(dialog) == JFileChooser.APPROVE_OPTION) {
            fileName = fileChooser.getSelectedFile().getPath();
            if (!fileName.endsWith(KML_EXTENSION) && !fileName.endsWith(KMZ_EXTENSION)) {
                fileName += KMZ_EXTENSION;
            }
        }
    }

    /**
     * Explicitly specifies the output file where export is to go.
     * @param fileName The output file for the exporter
     */
    public void setFileName(String fileName) {
        // Uses the same extension rule as the dialog. A null argument throws NullPointerException
        // from endsWith.
        if (!fileName.endsWith(IlvKMLExporter.KML_EXTENSION) && 
            !fileName.endsWith(IlvKMLExporter.KMZ_EXTENSION)) {
            this.fileName = fileName + IlvKMLExporter.KMZ_EXTENSION;
        } else {
            this.fileName = fileName;
        }
    }

    /**
     * Holds the class looked up for the dialog title resource.
     */
    static Class _cls;
    
    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError, keeping the original exception
     * as its cause.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)
                (new NoClassDefFoundError()).initCause(e);
        }
    }
    
    
}
