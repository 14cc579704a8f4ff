/*
 * Writes map geometries as KML markup into a BufferedWriter supplied by the caller, and manages
 * the files behind a KML or KMZ output. writePlacemark and writeGeometry dispatch on the geometry
 * type to the point, line, polygon and raster writers. Each of those calls writeExtrude before
 * writeCoordinates, so the shared coordinateAltitude field carries the height into the coordinate
 * triples. Side files, such as PNG images for rasters, are opened through openEntryStream, which
 * records their names. For a KMZ path, writeZipArchive must run after every entry is closed, to
 * pack them into the archive and remove the loose copies.
 */
package ilog.views.maps.export;

import ilog.views.IlvRect;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.raster.IlvMapRasterGeometry;
import ilog.views.maps.raster.IlvRasterTileLoader;
import ilog.views.util.image.PNGImageEncoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Low-level layer for creating KML or KMZ files.
 */
class KMLWriter {

    /**
     * Target path; its parent directory also holds the side files that resolveFile creates.
     */
    String outputPath;
    /**
     * True only when outputPath ends with the lowercase ".kmz" suffix; a path ending in ".KMZ" is
     * treated as plain KML.
     */
    boolean compressed;
    /**
     * Names of the entries opened through openEntryStream, in opening order; writeZipArchive packs
     * them for KMZ, and for plain KML they stay on disk beside the output.
     */
    ArrayList entryNames;
    /**
     * Next index for raster image names, so successive rasters become image0.png, image1.png and
     * so on.
     */
    int imageCount;
    /**
     * Height in metres given to the last extruded geometry, or NaN when there is none.
     */
    private double coordinateAltitude = Double.NaN;

    KMLWriter(String outputPath) {
        this.outputPath = outputPath;
        this.imageCount = 0;
        this.compressed = outputPath.endsWith(".kmz"); //$NON-NLS-1$
        entryNames = new ArrayList();
    }

    /**
     * Does nothing for plain KML. For KMZ the archive is created at outputPath, and each recorded
     * entry is copied in 1024-byte chunks from its file beside the output, after which that file
     * is deleted. The entry streams must already be closed, and doc.kml comes first only if it was
     * opened first.
     */
    void writeZipArchive() throws IOException {
        if (compressed) {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
                    outputPath));
            // Copy out files, delete temporary file
            for (int i = 0; i < entryNames.size(); i++) {
                String name = (String) entryNames.get(i);
                File f = resolveFile(name);
                ZipEntry zen = new ZipEntry(name);
                out.putNextEntry(zen);
                InputStream in = new FileInputStream(f);
                byte[] bytes = new byte[1024];
                int l;
                while ((l = in.read(bytes)) != -1)
                    out.write(bytes, 0, l);
                in.close();
                f.delete();
            }
            out.close();
        }
    }

    /**
     * Each member goes back through writeGeometry, so members of any supported type nest inside
     * one MultiGeometry and each writes its own extrude markup.
     */
    void writeMultiCurve(BufferedWriter bw, IlvMapMultiCurve multiCurve,
            double altitude) throws IOException {
        bw.write("<MultiGeometry>\n"); //$NON-NLS-1$
        int count = multiCurve.getCardinal();
        for (int i = 0; i < count; i++)
            writeGeometry(bw, multiCurve.getCurve(i), altitude);
        bw.write("</MultiGeometry>\n"); //$NON-NLS-1$
    }

    /**
     * Same pattern as writeMultiCurve, with the areas as members.
     */
    void writeMultiArea(BufferedWriter bw, IlvMapMultiArea multiArea,
            double altitude) throws IOException {
        bw.write("<MultiGeometry>\n"); //$NON-NLS-1$
        int count = multiArea.getCardinal();
        for (int i = 0; i < count; i++)
            writeGeometry(bw, multiArea.getArea(i), altitude);
        bw.write("</MultiGeometry>\n"); //$NON-NLS-1$
    }

    /**
     * The points are copied into an array because writeCoordinates takes one; writeExtrude must
     * run first so the coordinates carry this line's altitude.
     */
    void writeLineString(BufferedWriter bw, IlvMapLineString lineString,
            double altitude) throws IOException {
        bw.write("<LineString>\n"); //$NON-NLS-1$
        writeExtrude(bw, altitude);
        IlvCoordinate[] coordinates = new IlvCoordinate[lineString
                .getPointCount()];
        for (int i = 0; i < lineString.getPointCount(); i++)
            coordinates[i] = lineString.getPoint(i);
        writeCoordinates(bw, coordinates);
        bw.write("</LineString>\n"); //$NON-NLS-1$
    }

    void writePolygon(BufferedWriter bw, IlvMapPolygon polygon, double altitude)
            throws IOException {
        bw.write("<Polygon>\n"); //$NON-NLS-1$
        writeExtrude(bw, altitude);
        // Only line-string outlines are accepted. The exterior ring becomes outerBoundaryIs and
        // each interior ring an innerBoundaryIs, and all of them use the altitude set by the
        // single writeExtrude call above.
        IlvMapCurve ec = polygon.getExteriorRing().getOutline();
        if (ec instanceof IlvMapLineString)
            writeRingBoundary(bw, (IlvMapLineString) ec, true);
        else throw new IllegalArgumentException("Illegal curve geometry " + ec); //$NON-NLS-1$
        for (int i = 0; i < polygon.getInteriorRingCount(); i++) {
            IlvMapCurve ic = polygon.getInteriorRing(i).getOutline();
            if (ic instanceof IlvMapLineString)
                writeRingBoundary(bw, (IlvMapLineString) ic, false);
            else throw new IllegalArgumentException("Illegal curve geometry " + ic); //$NON-NLS-1$
        }
        bw.write("</Polygon>\n"); //$NON-NLS-1$
    }

    void writePoint(BufferedWriter bw, IlvMapPoint point, double altitude)
            throws IOException {
        bw.write("<Point>"); //$NON-NLS-1$
        writeExtrude(bw, altitude);
        writeCoordinates(bw, new IlvCoordinate[] { point.getPoint() });
        bw.write("</Point>\n"); //$NON-NLS-1$
    }

    private void writeExtrude(BufferedWriter bw, double metersAboveGround)
            throws IOException {
        // The height in metres is kept for the coordinates that follow; the extrude element is a flag.
        coordinateAltitude = metersAboveGround;
        // With NaN no extrusion markup is written and writeCoordinates falls back to altitude 0;
        // any other value, 0 included, turns on extrusion relative to ground.
        if (!Double.isNaN(metersAboveGround))
            bw.write("<extrude>1" //$NON-NLS-1$
                    + "</extrude><tessellate>1</tessellate><altitudeMode>relativeToGround</altitudeMode>"); //$NON-NLS-1$
    }

    /**
     * Each point gets its own Point element and its own writeExtrude call, instead of going
     * through writeGeometry.
     */
    void writeMultiPoint(BufferedWriter bw, IlvMapMultiPoint multipoint,
            double altitude) throws IOException {
        bw.write("<MultiGeometry>\n"); //$NON-NLS-1$
        for (int i = 0; i < multipoint.getPointCount(); i++) {
            bw.write("<Point>"); //$NON-NLS-1$
            writeExtrude(bw, altitude);
            writeCoordinates(bw, new IlvCoordinate[] { multipoint.getPoint(i) });
            bw.write("</Point>\n"); //$NON-NLS-1$
        }
        bw.write("</MultiGeometry>\n"); //$NON-NLS-1$
    }

    /**
     * There is no writeExtrude call here; the coordinates take whatever altitude the enclosing
     * writePolygon set.
     */
    void writeRingBoundary(BufferedWriter bw, IlvMapLineString boundary,
            boolean externalRing) throws IOException {
        IlvCoordinate[] coordinates = new IlvCoordinate[boundary
                .getPointCount()];
        for (int i = 0; i < boundary.getPointCount(); i++)
            coordinates[i] = boundary.getPoint(i);
        if (externalRing) {
            bw.write("<outerBoundaryIs><LinearRing>\n"); //$NON-NLS-1$
            writeCoordinates(bw, coordinates);
            bw.write("</LinearRing></outerBoundaryIs>\n"); //$NON-NLS-1$
        } else {
            bw.write("<innerBoundaryIs><LinearRing>\n"); //$NON-NLS-1$
            writeCoordinates(bw, coordinates);
            bw.write("</LinearRing></innerBoundaryIs>\n"); //$NON-NLS-1$
        }
    }

    /**
     * Reads coordinateAltitude, so the output depends on the most recent writeExtrude call on this
     * writer.
     */
    void writeCoordinates(BufferedWriter bw, IlvCoordinate[] coordinates)
            throws IOException {
        bw.write("<coordinates>"); //$NON-NLS-1$
        for (int i = 0; i < coordinates.length; i++) {
            // The x value is written first and then y, with the extrusion height as altitude, or 0
            // when there is none. For x=2.35 and y=48.85 the output is "2.35,48.85,0 ".
            bw.write(coordinates[i].x + "," + coordinates[i].y + "," //$NON-NLS-1$ //$NON-NLS-2$
                    + (Double.isNaN(coordinateAltitude) ? "0" : String.valueOf(coordinateAltitude)) + " "); //$NON-NLS-1$ //$NON-NLS-2$
        }
        bw.write("</coordinates>\n"); //$NON-NLS-1$
    }

    /**
     * Rasters become a GroundOverlay with no style. Other geometries become a Placemark whose
     * styleUrl is altitudeMode prefixed with '#', so a style with that id must exist in the
     * document.
     */
    void writePlacemark(BufferedWriter bw, IlvMapGeometry geometry,
            String altitudeMode, double extrudedHeight) throws IOException {
        if (geometry instanceof IlvMapRasterGeometry) {
            bw.write("<GroundOverlay>"); //$NON-NLS-1$
        } else {
            bw.write("<Placemark>\n"); //$NON-NLS-1$
            bw.write("<styleUrl>#" + altitudeMode + "</styleUrl>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        writeGeometry(bw, geometry, extrudedHeight);
        if (geometry instanceof IlvMapRasterGeometry) {
            bw.write("</GroundOverlay>\n"); //$NON-NLS-1$
        } else {
            bw.write("</Placemark>\n"); //$NON-NLS-1$
        }
    }

    /**
     * A collection not matched by an earlier branch recurses into each sub-element with the same
     * altitude. An unknown type only prints a message to standard error and writes nothing.
     */
    void writeGeometry(BufferedWriter bw, IlvMapGeometry geometry,
            double altitude) throws IOException {
        if (geometry instanceof IlvMapPoint) {
            writePoint(bw, (IlvMapPoint) geometry, altitude);
        } else if (geometry instanceof IlvMapMultiPoint) {
            writeMultiPoint(bw, (IlvMapMultiPoint) geometry, altitude);
        } else if (geometry instanceof IlvMapLineString) {
            writeLineString(bw, (IlvMapLineString) geometry, altitude);
        } else if (geometry instanceof IlvMapMultiCurve) {
            writeMultiCurve(bw, (IlvMapMultiCurve) geometry, altitude);
        } else if (geometry instanceof IlvMapPolygon) {
            writePolygon(bw, (IlvMapPolygon) geometry, altitude);
        } else if (geometry instanceof IlvMapMultiArea) {
            writeMultiArea(bw, (IlvMapMultiArea) geometry, altitude);
        } else if (geometry instanceof IlvMapText) {
            writeText(bw, (IlvMapText) geometry, altitude);
        } else if (geometry instanceof IlvMapRasterGeometry) {
            writeRasterOverlay(bw, (IlvMapRasterGeometry) geometry, altitude);
        } else if (geometry instanceof IlvMapGeometryCollection) {
            IlvMapGeometryCollection gColl = (IlvMapGeometryCollection) geometry;
            for (int i = 0; i < gColl.getSubElementCount(); i++)
                writeGeometry(bw, gColl.getSubElement(i), altitude);
        } else System.err.println("Unknown geometry " + geometry); //$NON-NLS-1$
    }

    /**
     * Entries live beside the output file; if outputPath has no parent directory, the name
     * resolves against the current working directory.
     */
    File resolveFile(String name) {
        return new File(new File(outputPath).getParent(), name);
    }

    /**
     * Opening the output path itself returns a direct stream for KML, while for KMZ the name
     * becomes a temporary doc.kml entry. Any other name is recorded in entryNames and created
     * beside the output, so relative hrefs such as image0.png resolve in both formats.
     */
    OutputStream openEntryStream(String name) throws IOException {
        if (name.equals(outputPath)) {
            if (!compressed)
                return new FileOutputStream(name);
            name = "doc.kml"; //$NON-NLS-1$
        }
        entryNames.add(name);
        return new FileOutputStream(resolveFile(name));
    }

    // Text geometries are not written.
    private void writeText(BufferedWriter bw, IlvMapText geometry,
            double altitude) {
        if (altitude == 0.0) {
            double value = 0.0;
        }
    }

    private void writeRasterOverlay(BufferedWriter bw,
            IlvMapRasterGeometry geometry, double altitude) {
        // The raster is drawn into an ARGB image sized by its column and line counts, using the
        // scaled image producer over the projected rectangle that runs from projectedP1 to
        // projectedP2.
        IlvRasterTileLoader loader = geometry.loader;

        int imw = loader.getRasterProperties().getNumColumns();
        int imh = loader.getRasterProperties().getNumLines();
        BufferedImage bi = new BufferedImage(imw, imh, BufferedImage.TYPE_INT_ARGB);

        ImageProducer ip = loader.getScaledImageProducer(1, new IlvRect((float)geometry.projectedP1.x, 
                                                                        (float)geometry.projectedP1.y,
                                                                        (float)(geometry.projectedP2.x - geometry.projectedP1.x),
                                                                        (float)(geometry.projectedP2.y - geometry.projectedP1.y)));
        
        Image img = Toolkit.getDefaultToolkit().createImage(ip);
        bi.getGraphics().drawImage(img, 0, 0, null);
        // The name uses the current count before it is incremented, so the first raster on this
        // writer is image0.png.
        String imageName = "image" + imageCount++ + ".png"; //$NON-NLS-1$ //$NON-NLS-2$
        try {
            // The image entry is written and closed before any Icon markup. If opening or encoding
            // the image fails, the trace is printed and no Icon or LatLonBox is written for this
            // raster.
            OutputStream out = openEntryStream(imageName);
            PNGImageEncoder encoder = new PNGImageEncoder(out, null);
            encoder.encode(bi);
            out.close();
            bw.write("<Icon>"); //$NON-NLS-1$
            writeExtrude(bw, altitude);
            bw.write("<href>" + imageName + "</href>"); //$NON-NLS-1$ //$NON-NLS-2$
            bw.write("</Icon>\n"); //$NON-NLS-1$
            bw.write("<LatLonBox>"); //$NON-NLS-1$

            // North and south take the negated y of the two corners, and east and west take their
            // x; for projectedP1.y = -48.0 the north edge is 48.0.
            bw.write("<north>" + -geometry.projectedP1.y + "</north>"); //$NON-NLS-1$ //$NON-NLS-2$
            bw.write("<south>" + -geometry.projectedP2.y + "</south>"); //$NON-NLS-1$ //$NON-NLS-2$
            bw.write("<east>" + geometry.projectedP2.x + "</east>"); //$NON-NLS-1$ //$NON-NLS-2$
            bw.write("<west>" + geometry.projectedP1.x + "</west>"); //$NON-NLS-1$ //$NON-NLS-2$

            bw.write("</LatLonBox>\n"); //$NON-NLS-1$
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
