package ilog.views.maps.export;

import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.format.shapefile.IlvDBFAttributeInfo;
import ilog.views.maps.format.shapefile.IlvDBFWriter;
import ilog.views.maps.format.shapefile.IlvSHPWriter;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Exports a set of geometries into ESRI shapefiles (SHP, SHX and DBF files).<br>
 * The behavior of this exporter can be configured in the {@link #showConfigurationDialog(JDialog)}
 * method, which displays a JFileChooser used to select the directory into which
 * the shapefiles will be saved. The path may also be set using the {@link #setExportDirectory(String) }
 * method, and the shapefile writing proceeds without opening the file chooser
 * dialog box.<br>The name of the generated files is by default the name of the
 * layer.<br>
 * The exporter may also facilitate the import task in some GIS, by concatenating
 * the names of the parent layers to the exported file. In the {@link #setConcatParentLayerName(boolean)}
 * method, the exporter concatenates the name of the exported layer to the names
 * of all its parents.<br>For example, if the exporter handles the "leaf" layer
 * in the following hierarchy, and if {@link #isConcatParentLayerName() } is true,
 * the name of this layer will be "root_first child_leaf".
 * <pre>
 * root
 * 		|_ first child
 *                        |_ leaf
 * </pre>
 * The exporter can also be configured to overwrite previously written files.
 * If this is not the case (the default behavior) each exported file is suffixed
 * by an integer index:
 * <pre>
 *   layername.shp, layername_0.shp, layername_1.shp, ...
 * </pre>
 * If a shape cannot be written during the export operation, the files created
 * for its layer are deleted when the export finishes.
 * A message is logged using the {@link Logger} API, with the <tt>ilog.views.maps.export</tt>
 * name. The level of this log record is set to Level.WARNING.
 * <br>
 * Optionally, the exporter may supply attribute information. This attribute
 * information is written into a DBF file associated with the
 * shapefiles, if the layer has a style with attribute information.
 */
public class IlvShapeExporter implements IlvMapExportManager.IlvMapExporter {

    /**
     * When true, the base name is prefixed with the names of every ancestor layer, outermost
     * first, joined by underscores.
     */
    private boolean concatParentLayerName;

    private boolean overwriteFiles;

    private String exportDirectory = null;

    private boolean writeDBF;

    /**
     * Both maps are keyed by the layer object, so exportFeature finds writers only for layers
     * passed to initExport. A layer with no DBF entry simply gets no attribute output.
     */
    private HashMap shpWriters = new HashMap();
    private HashMap dbfWriters = new HashMap();

    /**
     * Paths queued here are deleted by finishExport. A failing layer adds its three paths again on
     * each failed feature, so duplicates are possible and deleting twice is harmless.
     */
    private ArrayList createdFiles = new ArrayList();

    /**
     * The SHP, SHX and DBF paths opened for each layer by initExport, keyed by the layer object.
     */
    private HashMap layerPaths = new HashMap();

    private JFileChooser fileChooser;

    private static final String saveDBFLabel = IlvMapUtil.getString(
            IlvShapeExporter.class, "IlvShapeExporter.saveDBF");

    private static final String okButtonText = IlvMapUtil.getString(
            IlvShapeExporter.class, "IlvShapeExporter.OK");

    /**
     * Creates a shape exporter.
     */
    public IlvShapeExporter() {
        // The subclass only retitles the dialog that the base class builds. Selection behaviour
        // stays that of a plain JFileChooser.
        fileChooser = new JFileChooser() {
            protected JDialog createDialog(Component parent)
                    throws HeadlessException {
                JDialog ret = super.createDialog(parent);
                String action = IlvMapUtil.getString(
                        IlvShapeExporter.class,
                        "IlvShapeExporter.chooseExportFolder");
                ret.setTitle(action);
                return ret;
            }
        };
        // Only directories can be chosen, because the exporter derives every file name itself from
        // the layer names.
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        fileChooser.setApproveButtonText(okButtonText);
        JComponent accessory = new JPanel();
        JCheckBox saveDBFCheckBox = new JCheckBox(saveDBFLabel);
        saveDBFCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The checkbox writes straight into the field that initExport reads, so ticking it
                // has the same effect as calling setWriteDBF(true).
                writeDBF = ((JCheckBox) e.getSource()).isSelected();
            }
        });
        accessory.add(saveDBFCheckBox);
        fileChooser.setAccessory(accessory);
    }

    /*
     * This method adds the three files used to export a layer to a list, in
     * case the export is unsuccessful and these three files have to be deleted.
     */
    void registerLayerFiles(IlvMapLayer layer) {
        // These paths are the ones recorded by initExport when the writers were opened, so they
        // match the files actually written.
        String[] paths = (String[]) layerPaths.get(layer);
        createdFiles.add(paths[0]);
        createdFiles.add(paths[1]);
        createdFiles.add(paths[2]);
    }

    /*
     * Deletes the files registered by registerLayerFiles, such that no
     * corrupt file is left.
     */
    void deleteCreatedFiles() {
        // A delete that fails, or that targets a missing file, is ignored; the loop still goes
        // through every entry.
        for (int i = 0; i < createdFiles.size(); i++) {
            String filePath = (String) createdFiles.get(i);
            File f = new File(filePath);
            f.delete();
        }
    }

    /*
     * Returns a string to be displayed in the UI. This string is put in the
     * resource bundle of this class.
     */
    public String toString() {
        return IlvMapUtil.getString(this.getClass(),
                "IlvShapeExporter.ExportToShape"); //$NON-NLS-1$
    }

    /*
     * Writes a feature to the SHP writer associated to this layer, if any,
     * and its attributes to the DBF writer associated to this layer, if any.
     */
    public void exportFeature(IlvMapFeature feature, IlvMapLayer layer) {
        // Features for a layer that was never initialised, or that got no writer because of an
        // IOException, are skipped silently.
        IlvSHPWriter shpWriter = (IlvSHPWriter) shpWriters.get(layer);
        if (null != shpWriter) {
            if (null != feature) {
                try {
                    shpWriter.writeFeature(feature);
                } catch (IOException e) {
                    // An I/O failure is only printed. Unlike the IllegalArgumentException case
                    // below, it does not queue the layer's files for deletion.
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    // the feature could not be written: registers the files
                    // of this layer for deletion, because they are not
                    // valid anymore
                    Logger.getLogger("ilog.views.maps.export").log(
                            Level.WARNING,
                            IlvMapUtil
                                    .getString(
                                            this.getClass(),
                                            "IlvShapeExporter.writeError") + " " + layer.getName(), //$NON-NLS-1$
                            new Object[] { e });
                    // The SHP writer stays open and later features are still written. The damaged
                    // files are removed only when finishExport runs.
                    registerLayerFiles(layer);
                }
            }
        }
        // DBF rows are written even after the SHP write failed, so a row is still appended for a
        // shape that was rejected.
        IlvDBFWriter dbfWriter = (IlvDBFWriter) dbfWriters.get(layer);
        if (null != dbfWriter) {
            if (null != feature) {
                try {
                    dbfWriter.writeAttributes(feature.getAttributes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * Returns the layer's name. If the layer has no name, a generic name is
     * assigned to this layer.
     * This method also replaces / and \ by _.
     */
    private String getSanitizedLayerName(IlvMapLayer layer) {
        String fileName = layer.getName();
        // A null name maps to a fixed resource string, so several unnamed layers share one base
        // name. They are kept apart only by the numeric suffix when overwriting is off.
        if (fileName == null)
            return IlvMapUtil.getString(getClass(),
                    "IlvShapeExporter.NoNameLayer"); //$NON-NLS-1$
        // Both separators are replaced so that a layer name such as "a/b" cannot point into a
        // subdirectory of the export directory.
        return fileName.replace('/', '_').replace('\\', '_');
    }

    /*
     * Returns the path of the SHP file associated to this layer.
     */
    private String getShpPath(IlvMapLayer layer) {
        // Each call runs the uniqueness search again. The SHP, SHX and DBF getters agree only
        // while no file with the new base name exists yet.
        String name = getUniqueBaseName(layer);
        return getExportPath(name + ".shp"); //$NON-NLS-1$
    }

    /*
     * Returns the path of the SHX file associated to this layer.
     */
    private String getShxPath(IlvMapLayer layer) {
        String name = getUniqueBaseName(layer);
        return getExportPath(name + ".shx"); //$NON-NLS-1$
    }

    /*
     * Returns the path of the DBF file associated to this layer.
     */
    private String getDbfPath(IlvMapLayer layer) {
        String name = getUniqueBaseName(layer);
        return getExportPath(name + ".dbf"); //$NON-NLS-1$
    }

    /*
     * Returns the .../folder/basename path for the given base name.
     */
    String getExportPath(String basename) {
        // A null export directory yields the literal prefix "null". Callers check for null first.
        return exportDirectory + File.separator + basename;
    }

    /**
     * Tests if <tt>basename</tt>.shp, <tt>basename</tt>.shx, or <tt>basename</tt>.dbf
     * and the uppercase equivalent files exist.
     */
    boolean filesExist(String basename) {
        // Both lower- and upper-case extensions are tested, so an existing "ROADS.SHP" also counts
        // as taken on file systems that are case-sensitive.
        try {
            return new File(basename + ".shp").exists() //$NON-NLS-1$
                    || new File(basename + ".SHP").exists() //$NON-NLS-1$
                    || new File(basename + ".shx").exists() //$NON-NLS-1$
                    || new File(basename + ".SHX").exists() //$NON-NLS-1$
                    || new File(basename + ".dbf").exists() //$NON-NLS-1$
                    || new File(basename + ".DBF").exists(); //$NON-NLS-1$
        } catch (SecurityException e) {
            // If the check is not permitted, the name is treated as free, so the existing file may
            // be overwritten.
            return false;
        }
    }

    /*
     * Gets the base name associated to the given <tt>layer</tt> (the name of
     * the exported shapefiles without the extension). The returned string
     * takes into account the value of the {@link #setConcatParentLayerName} and {@link
     * #setOverwriteFiles} methods.
     *
     * @param layer	the layer from which to get the base name.
     */
    private String getUniqueBaseName(IlvMapLayer layer) {
        String name = getSanitizedLayerName(layer);
        // A trailing ".shp" in any letter case is dropped so the extension is not doubled;
        // "roads.SHP" becomes "roads".
        if (name.toLowerCase().endsWith(".shp")) { //$NON-NLS-1$
            name = name.substring(0, name.length() - 4);
        }
        if (concatParentLayerName) {
            IlvMapLayer parent;
            // This walks from the layer up to the root, prepending each name, so root/first
            // child/leaf becomes "root_first child_leaf". The sanitizing is applied to every
            // ancestor as well.
            while ((parent = layer.getParent()) != null) {
                String parentName = getSanitizedLayerName(parent);
                name = parentName + "_" + name; //$NON-NLS-1$
                layer = parent;
            }
        }
        if (!overwriteFiles) {
            String basename = getExportPath(name);
            String baseName0 = name;
            int counter = 0;
            // The counter starts at 0 after the bare name is found taken. With "roads" and
            // "roads_0" present, the result is "roads_1". The loop ends only once a free name
            // turns up.
            while (filesExist(basename)) {
                name = baseName0 + "_" + counter; //$NON-NLS-1$
                basename = getExportPath(name);
                counter++;
            }
        }
        return name;
    }

    /*
     * From an array of layers, this method opens an SHP writer for each layer.
     * The SHP writers created during this process have their key set to the
     * layer object correspondingly opened. It opens a DBF writer with the
     * matching attribute information if the current style of the layers has
     * one. If no export directory is set yet, the configuration dialog is shown.
     */
    public void initExport(IlvMapLayer[] layers) {
        try {
            // The dialog is skipped when the chooser already holds a selection. finishExport
            // clears that selection so that the next export asks again.
            if (exportDirectory == null) {
                if (fileChooser.getSelectedFile() == null) {
                    showConfigurationDialog(null);
                }
            }
            // If the user cancels the dialog, the directory stays null and nothing is opened;
            // later exportFeature calls then do nothing.
            if (exportDirectory != null) {
                for (int i = 0; i < layers.length; i++) {
                    IlvMapLayer currentLayer = layers[i];
                    // The three paths are computed before the SHP writer creates any file, so
                    // they share one base name.
                    String currentShpPath = getShpPath(currentLayer);
                    String currentShxPath = getShxPath(currentLayer);
                    String currentDbfPath = getDbfPath(currentLayer);
                    layerPaths.put(currentLayer, new String[] { currentShpPath,
                            currentShxPath, currentDbfPath });
                    // The directory is created before the writer opens its files there. mkdirs is
                    // called again for every layer, which is harmless.
                    new File(exportDirectory).mkdirs();
                    IlvSHPWriter shpWriter = new IlvSHPWriter(currentShpPath,
                            currentShxPath);
                    shpWriters.put(currentLayer, shpWriter);
                    if (writeDBF) {
                        // A DBF file is written only when the user asked for it and the layer's
                        // style carries attribute info. Otherwise the layer gets geometry only.
                        if (null != currentLayer.getStyle()
                                && null != currentLayer.getStyle().getAttributeInfo()) {
                            IlvDBFAttributeInfo info = new IlvDBFAttributeInfo(
                                    currentLayer.getStyle().getAttributeInfo());
                            IlvDBFWriter dbfWriter = new IlvDBFWriter(info,
                                    currentDbfPath);
                            dbfWriters.put(currentLayer, dbfWriter);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // One IOException stops the whole loop, so the remaining layers get no writers while
            // earlier layers keep theirs.
            e.printStackTrace();
        }
    }

    /*
     * Closes the writers and deletes the files of the layers that could not
     * be written.
     */
    public void finishExport() {
        // The selection is cleared first so that the next initExport shows the dialog again,
        // unless an export directory has been set.
        fileChooser.setSelectedFile(null);
        try {
            Set shpWritersSet = shpWriters.entrySet();
            Iterator shpWriterIterator = shpWritersSet.iterator();
            while (shpWriterIterator.hasNext()) {
                // If one close throws, the SHP writers after it are left unclosed. The DBF loop
                // and the deletion below still run.
                Map.Entry me = (Map.Entry) shpWriterIterator.next();
                ((IlvSHPWriter) me.getValue()).close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            Set dbfWritersSet = dbfWriters.entrySet();
            Iterator dbfWriterIterator = dbfWritersSet.iterator();
            while (dbfWriterIterator.hasNext()) {
                Map.Entry me = (Map.Entry) dbfWriterIterator.next();
                ((IlvDBFWriter) me.getValue()).close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Deletion comes last so that the writers have released their files before they are
        // removed.
        deleteCreatedFiles();
        createdFiles.clear();
        shpWriters.clear();
        dbfWriters.clear();
        layerPaths.clear();
    }

    /*
     * This method shows a UI which lets the user configure this exporter.
     *
     * @param parent	The parent of the dialog box.
     */
    public void showConfigurationDialog(JDialog parent) {
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            // A cancelled dialog leaves any earlier export directory unchanged.
            this.exportDirectory = fileChooser.getSelectedFile().getPath();
        }
    }

    /**
     * Tests if the full hierarchical name of the layer to export
     * is used to generate the shapefile name, instead of just the name of the
     * layer.
     */
    public boolean isConcatParentLayerName() {
        return concatParentLayerName;
    }
    /**
     * Sets if the full hierarchical name of the layer to export
     * is used to generate the shapefile name, instead of just the name of the
     * layer.
     * If this property is set <tt>true</tt>, the name of the shapefile is the
     * concatenation of the layer names starting at the root and ending in the
     * actual layer name. Separators are underscores.
     * For example, if the layer "leaf" is exported and its hierarchy is
     * <pre>
     * root
     *   |_ first child
     *					|_ leaf
     * </pre>
     * the name of the shapefile is "root_first child_leaf".
     */
    public void setConcatParentLayerName(boolean concatParentLayerName) {
        this.concatParentLayerName = concatParentLayerName;
    }

    /**
     * Tests if a shapefile can overwrite another shapefile of the same base
     * name.
     */
    public boolean isOverwriteFiles() {
        return overwriteFiles;
    }
    /**
     * Sets if a shapefile can overwrite another shapefile of the same base
     * name.
     * If this property is set <tt>false</tt> and there already exists a
     * shapefile having the same base name as this layer, its name is adjusted
     * in the following way
     * <pre>
     *   layername.shp, layername_0.shp, layername_1.shp, ...
     * </pre>
     */
    public void setOverwriteFiles(boolean overwriteFiles) {
        this.overwriteFiles = overwriteFiles;
    }
    /**
     * Gets the directory where this exporter writes the shapefiles.
     */
    public String getExportDirectory() {
        return exportDirectory;
    }
    /**
     * Sets the directory where this exporter writes the shapefiles.
     */
    public void setExportDirectory(String exportDirectory) {
        this.exportDirectory = exportDirectory;
    }

    /**
     * Tests if this exporter writes attribute information into DBF files.
     */
    public boolean isWriteDBF() {
        return writeDBF;
    }

    /**
     * Sets if this exporter writes attribute information into DBF files.
     */
    public void setWriteDBF(boolean writeDBF) {
        this.writeDBF = writeDBF;
    }
}
