/*
 * Keeps the feature iterator as a plain field: getFeatureIterator returns the same instance
 * setFeatureIterator last stored, or null before any call. The stream constructor leaves all
 * reading to IlvMapDataSource.
 */
package ilog.views.maps.datasource;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapReusableFeatureIterator;

/**
 * Base implementation of a map datasource.
 */
public class IlvDefaultMapDataSource
    extends IlvMapDataSource
{
    private IlvMapReusableFeatureIterator featureIterator;

    public IlvDefaultMapDataSource() {
    }

    public IlvDefaultMapDataSource(IlvInputStream in) throws IlvReadFileException {
    	super(in);
    }

    @Override
    public IlvMapReusableFeatureIterator getFeatureIterator()
    {
        return featureIterator;
    }

    /**
     * Sets this iterator.
     */
    public void setFeatureIterator(IlvMapReusableFeatureIterator featureIterator)
    {
        this.featureIterator = featureIterator;
    }
}
