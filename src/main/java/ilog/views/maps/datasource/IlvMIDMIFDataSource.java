/*
 * Exposes a MIF file, with its companion MID file when one is found, as a hierarchical map data
 * source. Construction records the MIF name, derives the MID name by swapping the extension, and
 * registers a MIDMIFFilter whose StyleKey values group features by geometry kind and by the MIF
 * drawing styles stored in feature properties. getFeatureIterator lazily builds one iterator whose
 * restart opens a fresh IlvMIDMIFReader, by URL when the name parses as one and by file path
 * otherwise. getStyle turns the same style properties into map styles cached per key, and
 * getFeatureRenderer swaps the iterator's default sub-renderers for map renderers that keep their
 * styles.
 */
package ilog.views.maps.datasource;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.format.midmif.IlvMIDMIFReader;
import ilog.views.maps.format.midmif.IlvMIFFeatureRenderer;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvMapTextStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.rendering.IlvDefaultAreaRenderer;
import ilog.views.maps.rendering.IlvDefaultCurveRenderer;
import ilog.views.maps.rendering.IlvDefaultPointRenderer;
import ilog.views.maps.rendering.IlvDefaultTextRenderer;
import ilog.views.maps.rendering.IlvMapAreaRenderer;
import ilog.views.maps.rendering.IlvMapAreaRenderingStyle;
import ilog.views.maps.rendering.IlvMapCurveRenderer;
import ilog.views.maps.rendering.IlvMapLineRenderingStyle;
import ilog.views.maps.rendering.IlvMapPointRenderer;
import ilog.views.maps.rendering.IlvMapPointRenderingStyle;
import ilog.views.maps.rendering.IlvMapTextRenderer;
import ilog.views.maps.rendering.IlvMapTextRenderingStyle;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the MIF name, the derived MID name and a per-source style cache; the constructors fill
 * both names before anything else runs, and the feature iterator reads them each time it restarts.
 */
public class IlvMIDMIFDataSource extends IlvHierarchicalDataSource
{
    /**
     * Criterion filter that maps a feature to a StyleKey built from its geometry kind and its MIF
     * style property, so features drawn with matching styles fall under equal keys; the
     * description given at construction prefixes each key's label.
     */
    public static class MIDMIFFilter extends IlvHierarchicalDataSource.CriterionFilter
    {
        /**
         * Hash codes of keys whose label has been built, in first-seen order; a key's position
         * here is the number appended to its label. The stream methods neither write nor read this
         * list, so after reloading, numbering restarts from zero in the order labels are
         * requested.
         */
        private ArrayList keyHashes = new ArrayList();
        private String description;

        public MIDMIFFilter(String s)
        {
            description = s;
        }

        /**
         * Restores the filter from a stream by reading the single value that write stores, under
         * DESCRIPTION_KEY.
         */
        public MIDMIFFilter(IlvInputStream is) throws IlvReadFileException
        {
            description = is.readString(DESCRIPTION_KEY);
        }

        public void write(IlvOutputStream os) throws IOException
        {
            os.write(DESCRIPTION_KEY, description);
        }

        /**
         * Picks the style property that matches the geometry: symbol style for points, pen for
         * curves, brush for areas, text style for text. Any other geometry, including a null one,
         * yields null; a missing property still yields a key, carrying a null style.
         */
        public Object getValue(IlvMapFeature feature)
        {
            StyleKey sk = null;
            IlvMapGeometry g = feature.getGeometry();
            if (g instanceof IlvMapPoint || g instanceof IlvMapMultiPoint)
            {
                IlvMapPointRenderingStyle prs =
                    (IlvMapPointRenderingStyle)feature.getProperty("MIFSymbolStyle");
                sk = new StyleKey(StyleKey.POINT_KIND, prs, description);
            }
            else if (g instanceof IlvMapCurve || g instanceof IlvMapMultiCurve)
            {
                IlvMapLineRenderingStyle lrs =
                    (IlvMapLineRenderingStyle)feature.getProperty("MIFPenStyle");
                sk = new StyleKey(StyleKey.LINE_KIND, lrs, description);
            }
            else if (g instanceof IlvMapArea || g instanceof IlvMapMultiArea)
            {
                IlvMapAreaRenderingStyle ars =
                    (IlvMapAreaRenderingStyle)feature.getProperty("MIFBrushStyle");
                // Copies the pen style into the brush style object held in the feature property,
                // so the area key compares fill and outline together; this changes that property
                // object in place. When no brush is set, the pen is ignored.
                if (ars != null)
                {
                    IlvMapLineRenderingStyle lrs =
                        (IlvMapLineRenderingStyle)feature.getProperty("MIFPenStyle");
                    ars.setLineRenderingStyle(lrs);
                }
                sk = new StyleKey(StyleKey.AREA_KIND, ars, description);
            }
            else if (g instanceof IlvMapText)
            {
                IlvMapTextRenderingStyle trs =
                    (IlvMapTextRenderingStyle)feature.getProperty("MIFTextStyle");
                sk = new StyleKey(StyleKey.TEXT_KIND, trs, description);
            }
            return sk;
        }
        public String getCriterionDescription()
        {
            return description;
        }

        /**
         * Inner rather than static, so registerKeyId and toString reach the enclosing filter's
         * keyHashes and description. Each constructor sets kind and one of the four style fields,
         * which may itself be null, leaving the other three null.
         */
        class StyleKey
        {
            static final int POINT_KIND = 1;
            static final int LINE_KIND = 2;
            static final int AREA_KIND = 3;
            static final int TEXT_KIND = 4;
            /**
             * One of the four *_KIND constants; getValue passes the constant that matches the
             * style field it fills.
             */
            int kind;
            IlvMapPointRenderingStyle pointStyle;
            IlvMapLineRenderingStyle lineStyle;
            IlvMapAreaRenderingStyle areaStyle;
            IlvMapTextRenderingStyle textStyle;
            String description;

            StyleKey(int kind, IlvMapPointRenderingStyle pStyle, String description)
            {
                this.kind = kind;
                pointStyle = pStyle;
                this.description = description;
            }

            StyleKey(int kind, IlvMapLineRenderingStyle lStyle, String description)
            {
                this.kind = kind;
                lineStyle = lStyle;
                this.description = description;
            }

            StyleKey(int kind, IlvMapAreaRenderingStyle aStyle, String description)
            {
                this.kind = kind;
                areaStyle = aStyle;
                this.description = description;
            }

            StyleKey(int kind, IlvMapTextRenderingStyle tStyle, String description)
            {
                this.kind = kind;
                textStyle = tStyle;
                this.description = description;
            }

            /**
             * Null-tolerant hash: null counts as 0, so missing paints or fonts add nothing to the
             * sums below.
             */
            int hashOfObject(Object o)
            {
                if (o == null)
                {
                    return 0;
                }
                return o.hashCode();
            }

            /**
             * Sums each dash entry scaled by 100, and the compound assignment truncates the
             * running total to int at each step. For {2.5, 1.25}: 0 + 250.0 gives 250, then 250 +
             * 125.0 gives 375. A null or empty array gives 0.
             */
            int hashOfFloats(float[] f)
            {
                if (f == null || f.length == 0)
                {
                    return 0;
                }
                int tot = 0;
                for (int i = 0; i < f.length; i++)
                {
                    tot += (f[i]*100);
                }
                return tot;
            }

            /**
             * True when both are null, or both are non-null and equal; a single null gives false
             * instead of a NullPointerException.
             */
            boolean sameValue(Object o1, Object o2)
            {
                if (o1 == null && o2 == null)
                {
                    return true;
                }
                if (o1 == null)
                {
                    return false;
                }
                if (o2 == null)
                {
                    return false;
                }
                return o1.equals(o2);
            }

            /**
             * In equals the argument passed to the *StyleMatches methods is non-null, so this
             * returns false when this key's own style is null and lets the field comparisons run
             * only when both styles are present.
             */
            boolean sameNullness(Object o1, Object o2)
            {
                if (o1 == null && o2 == null)
                {
                    return true;
                }
                if (o1 == null)
                {
                    return false;
                }
                if (o2 == null)
                {
                    return false;
                }
                return true;
            }

            /**
             * Sums marker size, type, truncated rotation, char code and the hashes of fill paint,
             * font, marker color and stroke paint. Antialiasing is compared in pointStyleMatches
             * but is left out of this sum.
             */
            int pointStyleHash(IlvMapPointRenderingStyle prs)
            {
                if (prs == null)
                {
                    return 0;
                }
                else
                {
                    return prs.getMarkerSize() +
                    prs.getMarkerType() +
                    (int)prs.getRotation() +
                    prs.getChar() +
                    hashOfObject(prs.getFillPaint()) +
                    hashOfObject(prs.getFont()) +
                    hashOfObject(prs.getMarkerColor()) +
                    hashOfObject(prs.getStrokePaint());
                }
            }

            /**
             * Sums end cap, line join, truncated width, the dash value from hashOfFloats and the
             * hashes of foreground, paint, path decoration and stroke. Example: a width of 2.7
             * contributes 2.
             */
            int lineStyleHash(IlvMapLineRenderingStyle lrs)
            {
                if (lrs == null)
                {
                    return 0;
                }
                else
                {
                    return lrs.getEndCap() +
                    hashOfObject(lrs.getForeground()) +
                    lrs.getLineJoin() +
                    hashOfFloats(lrs.getLineStyle()) +
                    (int)lrs.getLineWidth() +
                    hashOfObject(lrs.getPaint()) +
                    hashOfObject(lrs.getPathDecoration()) +
                    hashOfObject(lrs.getStroke());
                }
            }

            /**
             * Adds the outline's hash, through lineStyleHash, to those of the fill color, fill
             * pattern and paint, so a brush that getValue joined to one pen hashes differently
             * from the same brush joined to another.
             */
            int areaStyleHash(IlvMapAreaRenderingStyle ars)
            {
                if (ars == null)
                {
                    return 0;
                }
                else
                {
                    return lineStyleHash(ars.getLineRenderingStyle()) +
                    (hashOfObject(ars.getFillColor()) +
                    hashOfObject(ars.getFillPattern()) +
                    hashOfObject(ars.getPaint()));
                }
            }

            /**
             * Sums alignment, attachment, inner margin, truncated interline, both height bounds
             * and the hashes of the four paints and the font; angle and antialiasing are not
             * included.
             */
            int textStyleHash(IlvMapTextRenderingStyle trs)
            {
                if (trs == null)
                {
                    return 0;
                }
                else
                {
                    return trs.getAlignment() +
                    trs.getAttachment() +
                    hashOfObject(trs.getBackgroundPaint()) +
                    hashOfObject(trs.getFillPaint()) +
                    hashOfObject(trs.getFont()) +
                    hashOfObject(trs.getFramePaint()) +
                    trs.getInnerMargin() +
                    (int)trs.getInterline() +
                    trs.getMaximumHeight() +
                    trs.getMinimumHeight() +
                    hashOfObject(trs.getStrokePaint());
                }
            }

            /**
             * Only the style field set by the constructor contributes, since the null ones give 0;
             * kind and description are not hashed, so keys of different kinds can share a hash and
             * are then separated by equals.
             */
            public int hashCode()
            {
                return pointStyleHash(pointStyle) +
                lineStyleHash(lineStyle) +
                areaStyleHash(areaStyle) +
                textStyleHash(textStyle);
            }

            /**
             * Requires equal kinds, then checks only the style fields the other key carries
             * against this key's own; description is not compared, and keys made by one filter
             * share it anyway.
             */
            public boolean equals(Object o)
            {
                if (o == null)
                {
                    return false;
                }
                if (o.getClass() == StyleKey.class)
                {
                    StyleKey rspk = (StyleKey)o;
                    if (rspk.kind != kind)
                    {
                        return false;
                    }
                    if (rspk.pointStyle != null)
                    {
                        if (!pointStyleMatches(rspk.pointStyle))
                        {
                            return false;
                        }
                    }
                    if (rspk.areaStyle != null)
                    {
                        if (!areaStyleMatches(rspk.areaStyle))
                        {
                            return false;
                        }
                    }
                    if (rspk.lineStyle != null)
                    {
                        if (!lineStyleMatches(rspk.lineStyle))
                        {
                            return false;
                        }
                    }
                    if (rspk.textStyle != null)
                    {
                        if (!textStyleMatches(rspk.textStyle))
                        {
                            return false;
                        }
                    }
                }
                return true;
            }

            /**
             * Compares field by field, primitives with != and objects through sameValue, returning
             * false at the first difference.
             */
            boolean pointStyleMatches(IlvMapPointRenderingStyle prs)
            {
                if(!sameNullness(prs, pointStyle))
                {
                    return false;
                }
                if(prs.getMarkerType() != pointStyle.getMarkerType())
                {
                    return false;
                }
                if(prs.getMarkerSize() != pointStyle.getMarkerSize())
                {
                    return false;
                }
                if(!sameValue(prs.getMarkerColor(), pointStyle.getMarkerColor()))
                {
                    return false;
                }
                if(prs.getChar() != pointStyle.getChar())
                {
                    return false;
                }
                if(!sameValue(prs.getFont(), pointStyle.getFont()))
                {
                    return false;
                }
                if(prs.isAntialiasing() != pointStyle.isAntialiasing())
                {
                    return false;
                }
                if(!sameValue(prs.getFillPaint(), pointStyle.getFillPaint()))
                {
                    return false;
                }
                if(!sameValue(prs.getStrokePaint(), pointStyle.getStrokePaint()))
                {
                    return false;
                }
                if(prs.getRotation() != pointStyle.getRotation())
                {
                    return false;
                }
                return true;
            }

            /**
             * Besides the fields lineStyleHash sums, also compares the absolute-paint,
             * zoomed-paint and zoomed-width flags. Dash arrays go through sameValue, and since
             * arrays inherit identity equals, two dash arrays match only when they are the same
             * array instance.
             */
            boolean lineStyleMatches(IlvMapLineRenderingStyle lrs)
            {
                if(!sameNullness(lrs, lineStyle))
                {
                    return false;
                }
                if(!sameValue(lrs.getForeground(), lineStyle.getForeground()))
                {
                    return false;
                }
                if(lrs.getLineWidth() != lineStyle.getLineWidth())
                {
                    return false;
                }
                if(!sameValue(lrs.getLineStyle(), lineStyle.getLineStyle()))
                {
                    return false;
                }
                if(lrs.getEndCap() != lineStyle.getEndCap())
                {
                    return false;
                }
                if(lrs.getLineJoin() != lineStyle.getLineJoin())
                {
                    return false;
                }
                if(!sameValue(lrs.getPaint(), lineStyle.getPaint()))
                {
                    return false;
                }
                if(lrs.isPaintAbsolute() != lineStyle.isPaintAbsolute())
                {
                    return false;
                }
                if(lrs.isPaintZoomed() != lineStyle.isPaintZoomed())
                {
                    return false;
                }
                if(lrs.isLineWidthZoomed() != lineStyle.isLineWidthZoomed())
                {
                    return false;
                }
                if(!sameValue(lrs.getStroke(), lineStyle.getStroke()))
                {
                    return false;
                }
                if(!sameValue(lrs.getPathDecoration(), lineStyle.getPathDecoration()))
                {
                    return false;
                }
                return true;
            }

            /**
             * The outline is compared with sameValue, so it relies on the line style's own equals
             * rather than on lineStyleMatches.
             */
            boolean areaStyleMatches(IlvMapAreaRenderingStyle ars)
            {
                if(!sameNullness(ars, areaStyle))
                {
                    return false;
                }
                if(!sameValue(ars.getFillColor(), areaStyle.getFillColor()))
                {
                    return false;
                }
                if(!sameValue(ars.getFillPattern(), areaStyle.getFillPattern()))
                {
                    return false;
                }
                if(!sameValue(ars.getPaint(), areaStyle.getPaint()))
                {
                    return false;
                }
                if(!sameValue(ars.getLineRenderingStyle(), areaStyle.getLineRenderingStyle()))
                {
                    return false;
                }
                return true;
            }

            /**
             * Compares alignment, attachment, the four paints, font, margin, interline and height
             * bounds; angle and antialiasing are not compared, which keeps it in line with
             * textStyleHash.
             */
            boolean textStyleMatches(IlvMapTextRenderingStyle trs)
            {
                if(!sameNullness(trs, textStyle))
                {
                    return false;
                }
                if(trs.getAlignment() != textStyle.getAlignment())
                {
                    return false;
                }
                if(trs.getAttachment() != textStyle.getAttachment())
                {
                    return false;
                }
                if(!sameValue(trs.getBackgroundPaint(), textStyle.getBackgroundPaint()))
                {
                    return false;
                }
                if(!sameValue(trs.getFillPaint(), textStyle.getFillPaint()))
                {
                    return false;
                }
                if(!sameValue(trs.getFont(), textStyle.getFont()))
                {
                    return false;
                }
                if(!sameValue(trs.getFramePaint(), textStyle.getFramePaint()))
                {
                    return false;
                }
                if(!sameValue(trs.getStrokePaint(), textStyle.getStrokePaint()))
                {
                    return false;
                }
                if(trs.getInnerMargin() != textStyle.getInnerMargin())
                {
                    return false;
                }
                if(trs.getInterline() != textStyle.getInterline())
                {
                    return false;
                }
                if(trs.getMaximumHeight() != textStyle.getMaximumHeight())
                {
                    return false;
                }
                if(trs.getMinimumHeight() != textStyle.getMinimumHeight())
                {
                    return false;
                }
                return true;
            }

            /**
             * Gives this key a small id from its hash: the hash's first index in keyHashes,
             * appending it on first sight. Example: hashes 42, 17, 42 in turn yield 0, 1, 0. Keys
             * that share a hash share an id even when equals tells them apart.
             */
            int registerKeyId()
            {
                Integer hash = new Integer(hashCode());
                int pos = keyHashes.indexOf(hash);
                if (pos != -1)
                {
                    return pos;
                }
                else
                {
                    keyHashes.add(hash);
                    return keyHashes.indexOf(hash);
                }
            }

            /**
             * Builds labels such as "MID/MIF roads Area style0" from the enclosing filter's
             * description, the kind and the registered id; calling it registers the key in
             * keyHashes as a side effect.
             */
            public String toString()
            {
                String filterDescription = MIDMIFFilter.this.description;
                String startDescription = "";

                switch (kind)
                {
                    case POINT_KIND:
                        startDescription = filterDescription + " Point";
                        break;
                    case LINE_KIND:
                        startDescription = filterDescription + " Line";
                        break;
                    case AREA_KIND:
                        startDescription = filterDescription + " Area";
                        break;
                    case TEXT_KIND:
                        startDescription = filterDescription + " Text";
                        break;
                    default:
                        startDescription = filterDescription + "Unexpected Geometry";
                }

                return  startDescription  + " style" + registerKeyId();

            }
        }
        /**
         * Stream key shared by write and the stream constructor, so renaming it stops previously
         * saved filters from being read.
         */
        private static String DESCRIPTION_KEY = "description";
    }

    /**
     * Tries the name as a URL first, opening and closing a stream on it; a name that is not a URL
     * is checked as a local file. A failed open, or a SecurityException while checking the file,
     * reports the data as unavailable.
     */
    protected boolean isSourceDataAvailable()
    {
        File file = null;
        boolean b = true;
        try
        {
            new URL(mifFileName).openStream().close();
        }
        catch (MalformedURLException e)
        {
            try
            {
                file = new File(mifFileName);
                b = file.exists();
            }
            catch (SecurityException ex)
            {
                b = false;
            }
        }
        catch (IOException e)
        {
            return false;
        }
        return b;
    }

    /**
     * The file name goes both to the superclass and to mifFileName before initFromFile derives the
     * MID name and registers the filter.
     */
    public IlvMIDMIFDataSource(String fileName) throws MalformedURLException
    {
        super(fileName);
        mifFileName = fileName;
        initFromFile();
    }

    /**
     * Passes no name to the superclass and keeps the URL's external form, so later lookups treat
     * mifFileName as a URL.
     */
    public IlvMIDMIFDataSource(URL url) throws MalformedURLException
    {
        super((String)null);
        mifFileName = url.toExternalForm();
        initFromUrl();
    }

    /**
     * Reads the superclass state first and the MIF name second, the same order write uses. Whether
     * the name parses as a URL picks URL or file initialisation, mirroring the other two
     * constructors.
     */
    public IlvMIDMIFDataSource(IlvInputStream is) throws IlvReadFileException
    {
        super(is);
        mifFileName = is.readString(mifNameKey);
        try
        {
            new URL(mifFileName);
            initFromUrl();
        }
        catch (MalformedURLException e)
        {
            initFromFile();
        }
    }

    /**
     * Only the MIF name is added; the MID name is derived again when the source is read back.
     */
    public void write(IlvOutputStream ovs) throws IOException
    {
        super.write(ovs);
        ovs.write(mifNameKey, mifFileName);
    }

    private static final String mifNameKey = "mifname";

    /**
     * Keeps the text after the last '/' or, when a backslash is present, after the last backslash,
     * then drops the final extension. Example: "/data/maps/roads.mif" gives "roads"; a name
     * without an extension loses only its directories.
     */
    static String baseName(String fname)
    {
        String tmp = fname;
        int ind = fname.lastIndexOf('/');
        if (ind != -1)
            tmp = fname.substring(ind + 1);
        ind = fname.lastIndexOf('\\');
        if (ind != -1)
            tmp = fname.substring(ind + 1);
        ind = tmp.lastIndexOf(".");
        if (ind != -1)
            tmp = tmp.substring(0, ind);
        return tmp;
    }

    /**
     * Replaces the last three characters of fname (callers pass its length as ext) with newExt in
     * the chosen case, so names need at least three characters. Example: "roads.mif" with
     * isLowerCase true gives "roads.mid"; "ROADS.MIF" with false gives "ROADS.MID". The result is
     * returned only if IlvMapDataPathManager resolves it and the file exists; a SecurityException
     * during the check keeps the resolved path.
     */
    static String resolveFileVariant(String fname,
                                     int ext,
                                     boolean isLowerCase,
                                     String newExt)
    {
        String str = isLowerCase ? newExt.toLowerCase() : newExt.toUpperCase();
        String file = IlvMapDataPathManager.ResolvePath(fname.substring(0, ext - 3) + str);
        if (file == null) return null;
        File f = new File(file);
        try
        {
            if (!f.exists())
            { file = null; }
        }
        catch (SecurityException e)
        {
        }
        return file;
    }

    /**
     * Same name derivation as resolveFileVariant but without path resolution; the variant is kept
     * only if a stream on it opens, and a malformed URL or failed open returns null.
     */
    static String resolveUrlVariant(String fname,
                                    int ext,
                                    boolean isLowerCase,
                                    String newExt)
    {
        String str = isLowerCase ? newExt.toLowerCase() : newExt.toUpperCase();
        String file = fname.substring(0, ext - 3) + str;
        try
        {
            new URL(file).openStream().close();
        }
        catch (MalformedURLException e)
        {
            return null;
        }
        catch (IOException e)
        {
            return null;
        }
        return file;
    }

    /**
     * Returns the Coordinate System for this source.
     */
    public IlvCoordinateSystem getCoordinateSystem()
    {
        // Asks the feature iterator, creating it if needed, for its delegate's coordinate system
        // and uses that when it is non-null.
        IlvMapReusableFeatureIterator fi = getFeatureIterator();
        if (fi instanceof IlvMapDelegateFeatureIterator)
        {
            IlvCoordinateSystem refcs = ((IlvMapDelegateFeatureIterator)fi).getCoordinateSystem();
            if(refcs != null)
            {
                return refcs;
            }
        }
        // Fall back to the inherited coordinate system
        return super.getCoordinateSystem();
    }

    /**
     * Built once and cached in renderer. The iterator's default renderer must be an
     * IlvMIFFeatureRenderer, or the cast throws ClassCastException. Each of the four sub-renderers
     * is replaced by a map renderer seeded with the style of the one it replaces, so the MIF
     * defaults survive the swap.
     */
    public IlvFeatureRenderer getFeatureRenderer(IlvMapFeature feature) throws Exception
    {
        if (renderer == null)
        {
            renderer = getFeatureIterator().getDefaultFeatureRenderer();
            IlvDefaultFeatureRenderer fr = (IlvMIFFeatureRenderer)renderer;
            IlvMapPointRenderingStyle prs = ((IlvDefaultPointRenderer)fr.getPointRenderer()).getPointRenderingStyle();
            IlvDefaultPointRenderer mpr = new IlvMapPointRenderer();
            mpr.setPointRenderingStyle(prs);
            fr.setPointRenderer(mpr);
            IlvMapAreaRenderingStyle ars = ((IlvDefaultAreaRenderer)fr.getAreaRenderer()).getAreaRenderingStyle();
            // The geodetic setting is read only on this first call; later changes to it do not
            // reach the cached area and curve renderers.
            IlvDefaultAreaRenderer mar = new IlvMapAreaRenderer(false, isUsingGeodeticComputation());
            mar.setAreaRenderingStyle(ars);
            fr.setAreaRenderer(mar);
            IlvMapLineRenderingStyle lrs = ((IlvDefaultCurveRenderer)fr.getCurveRenderer()).getLineRenderingStyle();
            IlvDefaultCurveRenderer mcr = new IlvMapCurveRenderer(isUsingGeodeticComputation());
            mcr.setLineRenderingStyle(lrs);
            fr.setCurveRenderer(mcr);
            IlvMapTextRenderingStyle trs = ((IlvDefaultTextRenderer)fr.getTextRenderer()).getTextRenderingStyle();
            IlvMapTextRenderer mtr = new IlvMapTextRenderer();
            mtr.setTextRenderingStyle(trs);
            mtr.setZoomable(true);
            fr.setTextRenderer(mtr);
        }
        return renderer;
    }

    /**
     * Must run before the feature iterator restarts, since restart reads midFileName; a null
     * result means no MID file was found, and the reader then gets a null MID name.
     */
    private void initFromFile()
    {
        // A lowercase ".mif" ending asks for "mid"; any other ending, including ".MIF", asks for
        // "MID".
        midFileName = resolveFileVariant(mifFileName,
                                         mifFileName.length(),
                                         mifFileName.endsWith(".mif"),
                                         "mid");
        // Gives labels such as "MID/MIF roads" for "/data/roads.mif"; the same text names the
        // source and becomes the filter's description.
        String sourceName = "MID" + "/" + "MIF" + " " + baseName(mifFileName);
        addCriterionFilter(new MIDMIFFilter(sourceName));
        setAttachingAttributes(true);
        setName(sourceName);
    }

    /**
     * Same steps as initFromFile, except the MID variant is checked by opening it as a URL instead
     * of looking for it on disk.
     */
    private void initFromUrl()
    {
        midFileName = resolveUrlVariant(mifFileName,
                                        mifFileName.length(),
                                        mifFileName.endsWith(".mif"),
                                        "mid");
        String sourceName = "MID" + "/" + "MIF" + " " + baseName(mifFileName);
        addCriterionFilter(new MIDMIFFilter(sourceName));
        setAttachingAttributes(true);
        setName(sourceName);
    }

    /**
     * Copies each text rendering attribute into a new IlvMapTextStyle, field for field.
     */
    IlvMapStyle toTextStyle(IlvMapTextRenderingStyle s)
    {
        IlvMapTextStyle ts = new IlvMapTextStyle();
        ts.setAlignment(s.getAlignment());
        ts.setAngle(s.getAngle());
        ts.setAntialiasing(s.isAntialiasing());
        ts.setAttachment(s.getAttachment());
        ts.setBackgroundPaint(s.getBackgroundPaint());
        ts.setFillPaint(s.getFillPaint());
        ts.setFont(s.getFont());
        ts.setFramePaint(s.getFramePaint());
        ts.setInnerMargin(s.getInnerMargin());
        ts.setInterline(s.getInterline());
        ts.setMaximumHeight(s.getMaximumHeight());
        ts.setMinimumHeight(s.getMinimumHeight());
        ts.setStrokePaint(s.getStrokePaint());
        return ts;
    }

    /**
     * Only marker color, size and type carry over; rotation, char, font and the paints of the
     * rendering style are dropped.
     */
    IlvMapStyle toPointStyle(IlvMapPointRenderingStyle s)
    {
        IlvPointStyle ps = new IlvPointStyle();
        ps.setForeground(s.getMarkerColor());
        ps.setSize(s.getMarkerSize());
        ps.setType(s.getMarkerType());
        return ps;
    }

    /**
     * preferJava2D picks IlvGeneralPathStyle, which takes the paint as stroke paint, over
     * IlvPolylineStyle, which takes the path decoration instead; resolveStyle passes false.
     */
    IlvMapStyle toLineStyle(IlvMapLineRenderingStyle s, boolean preferJava2D)
    {
        IlvMapStyle res = null;
        if (preferJava2D)
        {
            IlvGeneralPathStyle gps = new IlvGeneralPathStyle();
            gps.setEndCap(s.getEndCap());
            gps.setForeground(s.getForeground());
            gps.setLineJoin(s.getLineJoin());
            gps.setLineStyle(s.getLineStyle());
            gps.setStrokeWidth(s.getLineWidth());
            gps.setStrokePaint(s.getPaint());
            gps.setStroke(s.getStroke());
            res = gps;
        }
        else
        {
            IlvPolylineStyle ps = new IlvPolylineStyle();
            ps.setEndCap(s.getEndCap());
            ps.setForeground(s.getForeground());
            ps.setLineJoin(s.getLineJoin());
            ps.setLineStyle(s.getLineStyle());
            ps.setLineWidth(s.getLineWidth());
            ps.setDecoration(s.getPathDecoration());
            ps.setDecorationOnly(s.isDecorationOnly());
            ps.setStroke(s.getStroke());
            res = ps;
        }
        return res;
    }

    /**
     * Fill settings come from s and outline settings from s.getLineRenderingStyle(), which is
     * dereferenced without a check, so s must carry a line style. The Java2D branch fills from the
     * paint only; the other branch also takes the fill color as background.
     */
    IlvMapStyle toAreaStyle(IlvMapAreaRenderingStyle s, boolean preferJava2D) throws Exception
    {
        IlvMapStyle res = null;

        if(preferJava2D)
        {
            IlvGeneralPathStyle gps = new IlvGeneralPathStyle();

            // take the area fill information
            gps.setFillPaint(s.getPaint());
            gps.setStrokeOn(s.isDrawingStroke());
            gps.setFillOn(s.isFillingObject());

            // take the line rendering style information
            IlvMapLineRenderingStyle ls = s.getLineRenderingStyle();
            gps.setEndCap(ls.getEndCap());
            gps.setForeground(ls.getForeground());
            gps.setLineJoin(ls.getLineJoin());
            gps.setLineStyle(ls.getLineStyle());
            gps.setStrokeWidth(ls.getLineWidth());
            gps.setStrokePaint(ls.getPaint());
            gps.setStroke(ls.getStroke());
            res = gps;
        }
        else
        {
            IlvGraphicPathStyle gps = new IlvGraphicPathStyle();

            // take the area fill information
            gps.setBackground(s.getFillColor());
            gps.setDrawingStroke(s.isDrawingStroke());
            gps.setFilling(s.isFillingObject());
            gps.setPaint(s.getPaint());
            // Take the line rendering style information
            IlvMapLineRenderingStyle ls = s.getLineRenderingStyle();
            gps.setEndCap(ls.getEndCap());
            gps.setForeground(ls.getForeground());
            gps.setLineJoin(ls.getLineJoin());
            gps.setLineStyle(ls.getLineStyle());
            gps.setLineWidth(ls.getLineWidth());
            gps.setStroke(ls.getStroke());
            gps.setStroke(ls.getStroke());
            res = gps;
        }

        return res;
    }

    /**
     * Only delegates to the superclass.
     */
    public void start() throws Exception
    {
        super.start();
    }

    /**
     * The iterator is created once and reused; its reader is built on restart, not here.
     */
    public IlvMapReusableFeatureIterator getFeatureIterator()
    {
        if (featureIterator == null)
        {
            featureIterator = new IlvMapDelegateFeatureIterator()
            {
                // Each restart builds a new IlvMIDMIFReader and hands it to setDelegate. Names
                // that parse as URLs are opened as URLs; a MalformedURLException from either name
                // falls back to opening both as file names. An IOException is printed and leaves
                // the previous delegate in place.
                public void restart()
                {
                    try
                    {
                        IlvMIDMIFReader mr;
                        try
                        {
                            URL mifUrl = new URL(mifFileName);
                            URL midUrl = midFileName == null ?
                                         null : new URL(midFileName);
                            mr = new IlvMIDMIFReader(mifUrl, midUrl);

                        }
                        catch (MalformedURLException e)
                        {
                            mr = new IlvMIDMIFReader(mifFileName,
                                                     midFileName);
                        }
                        setDelegate(mr);
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                    }
                }
            };
        }
        return featureIterator;
    }

    /**
     * Converts the feature's MIF style property into a map style, substituting a default rendering
     * style when the property is missing; geometries other than points, curves, areas and text
     * give null.
     */
    IlvMapStyle resolveStyle(IlvMapFeature feature) throws Exception
    {
        IlvMapStyle res = null;

        final IlvMapGeometry g = feature.getGeometry();

        if(g instanceof IlvMapPoint || g instanceof IlvMapMultiPoint)
        {
            IlvMapPointRenderingStyle prs =
                (IlvMapPointRenderingStyle)feature.getProperty("MIFSymbolStyle");
            if(prs == null)
            {
                prs = new IlvMapPointRenderingStyle();
            }
            res = toPointStyle(prs);
        }
        else if(g instanceof IlvMapCurve || g instanceof IlvMapMultiCurve)
        {
            IlvMapLineRenderingStyle lrs =
                (IlvMapLineRenderingStyle)feature.getProperty("MIFPenStyle");
            if(lrs == null)
            {
                lrs = new IlvMapLineRenderingStyle();
            }
            res = toLineStyle(lrs, false);
        }
        else if(g instanceof IlvMapArea || g instanceof IlvMapMultiArea)
        {
            IlvMapAreaRenderingStyle ars =
                (IlvMapAreaRenderingStyle)feature.getProperty("MIFBrushStyle");
            IlvMapLineRenderingStyle lrs =
                (IlvMapLineRenderingStyle)feature.getProperty("MIFPenStyle");
            // A missing brush becomes a default style with no fill color.
            if(ars == null)
            {
                ars = new IlvMapAreaRenderingStyle();
                ars.setFillColor(null);
            }
            // The pen property, possibly null, replaces any outline on the brush object; when the
            // feature has a brush property, this writes into that object.
            ars.setLineRenderingStyle(lrs);
            // a filled area without paint and without stroke is filled in white
            if(ars.getPaint() == null && ars.isFillingObject() &&
               !ars.isDrawingStroke())
            {
                ars.setPaint(Color.white);
            }
            // false selects the IlvGraphicPathStyle branch of toAreaStyle.
            res = toAreaStyle(ars, false);
        }
        else if(g instanceof IlvMapText)
        {
            IlvMapTextRenderingStyle trs =
                (IlvMapTextRenderingStyle)feature.getProperty("MIFTextStyle");
            if(trs == null)
            {
                trs = new IlvMapTextRenderingStyle();
            }
            res = toTextStyle(trs);
        }

        return res;
    }

    /**
     * Looks up the key that getKey gives for the feature; on a miss the style is resolved from
     * this feature and cached, so the first feature seen for a key fixes the style for every later
     * feature with an equal key. A null style is not cached, so the exception is thrown again for
     * each such feature.
     */
    protected IlvMapStyle getStyle(IlvMapFeature feature) throws Exception
    {
        Object key = getKey(feature);
        Object val = styleCache.get(key);
        if (val != null)
        {
            return (IlvMapStyle)val;
        }
        else
        {
            val = resolveStyle(feature);
            if (val != null)
            {
                styleCache.put(key, val);
                return (IlvMapStyle)val;
            }
            else
            {
                throw new Exception("unknown geometry " + feature.getGeometry());
            }
        }
    }

    /**
     * The MIF name, or a URL's external form, as given; write stores it and restart opens it.
     */
    private String mifFileName;
    /**
     * Derived MID name or URL, or null when no companion was found.
     */
    private String midFileName;
    /**
     * Styles by feature key; getStyle adds entries and nothing in this class removes them.
     */
    private HashMap styleCache = new HashMap();
}
