package ilog.views.maps.format.kml;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.datasource.IlvHierarchicalDataSource;
import ilog.views.maps.format.IlvDefaultTilableDataSource;
import ilog.views.maps.format.IlvFeatureClassInformation;
import ilog.views.maps.format.IlvGeometryClassFilter;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A tilable data source that reads data from KML files and URLs containing
 * kml resources.
 *
 */
public class IlvKMLDataSource
    extends IlvDefaultTilableDataSource
{
    /**
     * Creates a KML data source from an input stream.
     * @param input The input stream.
     * @exception IlvReadFileException If the file reader reported an error
     */
    public IlvKMLDataSource(IlvInputStream input)
        throws IlvReadFileException {
        super(input);
    }

    /**
     * Creates a KML data source reading data from a URL pointing to a kml
     * resource.
     * @param url The URL of the resource.
     * @exception MalformedURLException Thrown if the url is malformed.
     */
    public IlvKMLDataSource(String url) throws MalformedURLException {
        super(url);
        // This runs after the superclass constructor so that the feature iterator it sets, if any,
        // is read.
        initFeatureList();
    }

    /**
     * Creates a KML data source reading data from a kml URL.
     * @param url The URL of the source data.
     * @exception IOException Thrown if an I/O error occurs.
     */
    public IlvKMLDataSource(URL url)
        throws IOException {
        super(url);
        initFeatureList();
    }

    // Takes the reader's layer names and accepts them as feature codes.
    protected void initFeatureList() {
        nameMap.clear();
        // With no iterator the name map stays empty and the accepted code list is left unchanged.
        if (featureIterator != null) {
            // The cast holds because both createFeatureIterator overloads return an IlvKMLReader;
            // the map is replaced, not merged.
            nameMap = ((IlvKMLReader)featureIterator).getLayerNames();

            // Every layer name becomes an accepted feature code; with no layers the list is empty.
            setAcceptedCodeList((String[]) nameMap.keySet().toArray(new String[]{}));
        }
    }

    protected IlvMapReusableFeatureIterator createFeatureIterator(String url)
        throws MalformedURLException {
        return new IlvKMLReader(url);
    }
    
    protected IlvMapReusableFeatureIterator createFeatureIterator(URL url) {
        return new IlvKMLReader(url);
    }    
    
    protected String getFeatureFilterPropertyName()
    {
        return "folder";
    }


    @Override
    protected IlvMapRegionOfInterestIterator createTiledIterator(IlvFeatureClassInformation fci,
                                                                 IlvGeometryClassFilter filter) {
        // Each tile gets a reader derived from the current one, using the class information and
        // filter given, so this relies on the feature iterator being an IlvKMLReader.
        return ((IlvKMLReader)((IlvHierarchicalDataSource)this).getFeatureIterator()).deriveReader(fci, filter);
    }

    /** 
     * Writes this KML data source to a stream.
     * @param out The output stream.
     * @exception IOException If an I/O error occurs.
     */
    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
    }
}
