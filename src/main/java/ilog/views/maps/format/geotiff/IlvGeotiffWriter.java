package ilog.views.maps.format.geotiff;

import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.raster.IlvMapRasterGeometry;
import ilog.views.maps.raster.IlvRasterIcon;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.maps.raster.IlvRasterTileLoader;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;
import ilog.views.maps.srs.wkt.IlvWKTProjectionFactory;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;
import java.util.Vector;

import org.apache.batik.ext.awt.image.codec.SeekableOutputStream;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFEncodeParam;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFField;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFImageEncoder;

/**
 * Writes a raster as a TIFF carrying GeoTIFF tags through the Batik encoder. The tag fields and
 * the key directory are instance state, filled by computeGeoTransform and writeGeoKeys before each
 * write.
 */
public class IlvGeotiffWriter {

    // GeoTIFF tag codes
    private static final int MODEL_TIEPOINT_TAG        = 33922;   /* this contains the
                                                  model tie points. */
    private static final int PIXEL_SCALE_TAG           = 33550;   /* Specifies the size of
							  raster pixel spacing
							  in the model space units,
							  when available. */
    private static final int GEO_KEY_DIRECTORY_TAG     = 34735;   /* Provides a directory, or
                                                  template, for all the
                                                  GeoKeys, including
                                                  constants, which are
                                                  stored, by value,
                                                  within this tag  */

    private static final int GEO_DOUBLE_PARAMS_TAG     = 34736;   /* Contains all
                                                  the "DOUBLE" values,
                                                  referenced by
                                                  "<value offset> in
                                                  the GeoKeys.  */

    private static final int GEO_ASCII_PARAMS_TAG      = 34737;   /* Contains all the ASCII
                                                  values, referenced by
                                                  "<value offset> in
                                                  the GeoKeys.  */

    private static final int USER_DEFINED_VALUE            = 32767;
    // various fields needed to write the TIFF file
    private final double[] pixelScale = new double[3];
    /**
     * Holds one tie point: raster point (0, 0, 0) at indexes 0–2 maps to model point (X, Y, Z) at
     * indexes 3–5. Z stays 0.
     */
    private final double[] modelTransform = new double[6];
    /**
     * char holds unsigned 16-bit values, so tag numbers above 32767 such as 34736 fit where short
     * would go negative. 100 slots allow the 4-value header plus 24 keys; the projected branch
     * writes at most 15.
     */
    private char[] geoKeyDirectory = new char[100];
    private final Vector fields = new Vector();
    private int keyCount;
    private final Vector doubleParams = new Vector();
    private String asciiParams = "";

    /**
     * Write a raster geometry into a geotiff file
     * @param raster
     * @param outputFileName
     * @return a boolean set to true if writing is successful, false otherwise
     */
    public boolean writeImage(IlvMapFeature raster, String outputFileName) {
        if (raster.getGeometry() instanceof IlvMapRasterGeometry) {
            return writeImage(((IlvMapRasterGeometry)raster.getGeometry()).loader,
                   outputFileName);
        }
        return false;
    }

    /**
     * Write a raster Icon into a geotiff file
     * @param raster
     * @param outputFileName
     * @return a boolean set to true if writing is successful, false otherwise
     */
    public boolean writeImage(IlvRasterIcon raster, String outputFileName) {
        return writeImage(raster.getLoader(),
                          outputFileName);
    }

    /**
     * Write a raster loader into a geotiff file
     * @param loader
     * @param fileName
     * @return a boolean set to true if writing is successful, false otherwise
     */
    public boolean writeImage(IlvRasterTileLoader loader, String fileName) {
        int width = loader.getRasterProperties().getNumColumns();
        int height = loader.getRasterProperties().getNumLines();
        Image img = Toolkit.getDefaultToolkit().createImage(loader.getRawImageProducer());
        // The raster is drawn into a 3-byte BGR image sized to the raster's column and line count,
        // scaled to fit.
        BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        bimg.getGraphics().drawImage(img, 0, 0, width, height, null);

        // fields and doubleParams accumulate, so they are cleared first. Order matters:
        // computeGeoTransform adds the tie point and scale tags, writeGeoKeys fills the directory,
        // and writeImage(bimg, out) appends the directory and parameter tags.
        fields.clear();
        doubleParams.clear();
        computeGeoTransform(loader.getInternalTransformation(), loader.getRasterProperties());
        // HERE WRITE GEOTIFF DATAS
        writeGeoKeys(loader.getTransformation().getSourceCS());
        try {
            OutputStream out = new SeekableOutputStream(new RandomAccessFile(fileName, "rw"));
            writeImage(bimg, out);
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Derives the tie point and pixel scale. With a transformation, two corners of the raster
     * extent are mapped through its inverse. Scale is the corner difference over the pixel count,
     * e.g. 0.5 over 100 columns gives 0.005 per pixel.
     */
    private void computeGeoTransform(IlvMathTransform transformation, IlvRasterProperties props) {
        // The Z scale is fixed at 1 and the tie point's raster coordinates at 0.
        pixelScale[2] = 1.0;
        modelTransform[0] = modelTransform[1] = modelTransform[2] = 0.0;
        if (transformation != null) {
            IlvCoordinate tiePointSrc = new IlvCoordinate(props.getX(), props.getY()),
                          tiePointTar = new IlvCoordinate(props.getX() + props.getWidth(),
                                                          props.getY() + props.getHeight()),
                          tiePointSrcInv,
                          tiePointTarInv;
            try {
                tiePointSrcInv = transformation.getInverse().transform(tiePointSrc, null);
                tiePointTarInv = transformation.getInverse().transform(tiePointTar, null);
                modelTransform[3] = tiePointSrcInv.x;
                modelTransform[4] = tiePointSrcInv.y;
                pixelScale[0] = (tiePointTarInv.x-tiePointSrcInv.x)/
                                (props.getNumColumns());
                // Negated, so the Y scale has the opposite sign of the difference between the two
                // corners' Y values.
                pixelScale[1] = -(tiePointTarInv.y-tiePointSrcInv.y)/
                                (props.getNumLines());
            } catch (IlvCoordinateTransformationException e) {
                // On failure the tags are still written with whatever values are left in the
                // arrays.
                e.printStackTrace();
            }
        } else {
            pixelScale[0] = (props.getWidth())/ props.getNumColumns();
            pixelScale[1] = -(props.getHeight())/ props.getNumLines();
            modelTransform[3] = props.getX();
            modelTransform[4] = props.getY();
        }
        
        // Applied in both branches: all four values are taken to be radians. For example, a scale
        // of 0.01 becomes about 0.573.
        pixelScale[0] = Math.toDegrees(pixelScale[0]);
        pixelScale[1] = Math.toDegrees(pixelScale[1]);
        modelTransform[3] = Math.toDegrees(modelTransform[3]);
        modelTransform[4] = Math.toDegrees(modelTransform[4]);

        fields.add(new TIFFField(MODEL_TIEPOINT_TAG, TIFFField.TIFF_DOUBLE,
                                 modelTransform.length, modelTransform));
        fields.add(new TIFFField(PIXEL_SCALE_TAG, TIFFField.TIFF_DOUBLE, 3, pixelScale));
    }

    /**
     * Write a buffered image in a geotiff file
     * @param bi
     * @param out
     * @throws IOException
     */
    public void writeImage(BufferedImage bi, OutputStream out) throws IOException {


        // Create an ImageEncoder to write the BufferedImage to a TIFF.

        TIFFEncodeParam param = new TIFFEncodeParam();

        /*
        * Define the necessary GeoTiff specific tags using TIFFField.
        */

        fields.add(new TIFFField(GEO_KEY_DIRECTORY_TAG, TIFFField.TIFF_SHORT, (keyCount + 1) * 4, geoKeyDirectory));

        // addDoubleKey stores each value's index in doubleParams as its offset, so this array must
        // keep insertion order. The tag is omitted when no double key was written.
        if (doubleParams.size() != 0) {
            final double[] parts = new double[doubleParams.size()];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = ((Double)doubleParams.get(i)).doubleValue();
            }
            fields.add(new TIFFField(GEO_DOUBLE_PARAMS_TAG, TIFFField.TIFF_DOUBLE, parts.length, parts));
        }

        if (asciiParams.length() != 0) {
            fields.add(new TIFFField(GEO_ASCII_PARAMS_TAG, TIFFField.TIFF_ASCII, 1, new String[]{asciiParams}));
        }

        // The key directory tag added above covers (keyCount + 1) * 4 values: the 4-value header
        // plus four per key.
        TIFFField[] extras = new TIFFField[fields.size()];
        fields.toArray(extras);
        param.setExtraFields(extras);

        TIFFImageEncoder encoder = new TIFFImageEncoder(out, param);
        encoder.encode(bi);
    }

    /**
     * Writes a key whose value is stored inline (location 0, count 1). Returns the slots used so
     * the caller can advance pos. Values above 65535 are truncated by the char cast.
     */
    int addShortKey(int pos, int key, int value) {
        geoKeyDirectory[pos++] = (char)key;
        geoKeyDirectory[pos++] = (char)0;
        geoKeyDirectory[pos++] = (char)1;
        geoKeyDirectory[pos++] = (char)value;
        keyCount++;
        return 4;
    }

    // used for writing parameters
    int addDoubleKey(int pos, int key, Properties p, String prop) {
        String sValue = p.getProperty(prop);
        if (sValue != null) {
            geoKeyDirectory[pos++] = (char)key;
            geoKeyDirectory[pos++] = (char)GEO_DOUBLE_PARAMS_TAG;
            geoKeyDirectory[pos++] = (char)1;
            geoKeyDirectory[pos++] = (char)doubleParams.size();
            doubleParams.add(new Double(sValue));
            keyCount++;
            return 4;
        }
        return 0;
    }

    // used for writing GeoKeys sName (no utility right now)
    int addAsciiKey(int pos, int key, String name) {
        if (name != null) {
          geoKeyDirectory[pos++] = (char)key;
          geoKeyDirectory[pos++] = (char)GEO_ASCII_PARAMS_TAG;
          // The count includes the '|' appended after the name. The offset is where the name
          // starts in asciiParams, e.g. "ab" then "cd" get offsets 0 and 3.
          geoKeyDirectory[pos++] = (char)(name.length()+1);
          geoKeyDirectory[pos++] = (char)asciiParams.length();
          asciiParams = (new StringBuffer()).append(asciiParams).append(name).append("|").toString();
          keyCount++;
          return 4;
        }
        return 0;
    }

    /**
     * Rebuilds the directory from slot 0 each time. The key count in the header is patched once
     * all keys are added.
     */
    private void writeGeoKeys(IlvCoordinateSystem sourceCS) {
        // GeoHeader
        keyCount = 0;
        // pos is the next free slot. Each add call returns 4 or 0, so pos advances only when an
        // entry was written.
        int pos = 0;
        
        geoKeyDirectory[pos++] = 1;  // KeyDirectoryVersion
        geoKeyDirectory[pos++] = 1;  // KeyRevision
        geoKeyDirectory[pos++] = 2;  // MinorRevision
        geoKeyDirectory[pos++] = 0;  // NumberOfKeys

        if (sourceCS == null) {
            // model type, raster type
            pos += addShortKey(pos, 1024, 3);
            pos += addShortKey(pos, 1025, 1);
        } else if (sourceCS instanceof IlvGeographicCoordinateSystem) {
            // model type, raster type
            pos += addShortKey(pos, 1024, 2);
            pos += addShortKey(pos, 1025, 1);
            // TODO ELLIPSOID -> WGS 84
            if (sourceCS.equals(IlvGeographicCoordinateSystem.WGS84)) {
                // geographic type: WGS 84
                pos += addShortKey(pos, 2048, 4326);
            } else {
                // first haven't equivalent key in the EPSG DB
                pos += addShortKey(pos, 2048,
                                    USER_DEFINED_VALUE);
    
            }
            // angular units: degree
            pos += addShortKey(pos, 2054, 9102);
        } else if (sourceCS instanceof IlvProjectedCoordinateSystem) {

            // sParams is read back by property name in the addDoubleKey calls below. Meter and
            // degree are passed to match the unit codes 9001 and 9102 written below.
            IlvWKTProjectionFactory proj = new IlvWKTProjectionFactory();
            IlvProjection projection =
                ((IlvProjectedCoordinateSystem)sourceCS).getProjection();
            Properties sParams = new Properties();
            String projectionCode = proj.wktName(projection, sParams, IlvLinearUnit.METER,
                                                 IlvAngularUnit.DEGREE);

            // model type, raster type
            pos += addShortKey(pos, 1024, 1);
            pos += addShortKey(pos, 1025, 1);
            // projected coordinate system type
            pos += addShortKey(pos, 3072,
                                    USER_DEFINED_VALUE);
            // projection (user defined) and coordinate transformation
            pos += addShortKey(pos, 3074,
                               USER_DEFINED_VALUE);
            pos += addShortKey(pos, 3075,
                               GeotiffProjectionCodeDictionnary.getProjectionId(projectionCode));
            // TODO Base ellipsoid

            // angular units: degree
            pos += addShortKey(pos, 2054, 9102);

            // linear units: meter
            pos += addShortKey(pos, 3076, 9001);

            // TODO LinearUnitSize Should be written
            pos += addDoubleKey(pos, 3078,
                                sParams, "standard_parallel_1");
            pos += addDoubleKey(pos, 3079,
                               sParams, "standard_parallel_2");
            pos += addDoubleKey(pos, 3082,
                                sParams, "false_easting");
            pos += addDoubleKey(pos, 3083,
                                sParams, "false_northing");

            // TODO = GTCitationGeoKey should be written

            pos += addDoubleKey(pos, 3088,
                                sParams, "central_meridian");

            pos += addDoubleKey(pos, 3089,
                               sParams, "latitude_of_origin");

            pos += addDoubleKey(pos, 3093,
                                sParams, "scale_factor");

            pos += addDoubleKey(pos, 3094,
                                sParams, "azimuth");
        }

        // Number of keys written at position 3 of the GeoKeyDirectoryTag
        geoKeyDirectory[3] = (char)keyCount;
    }

}
