package ilog.views.maps;

/**
 * A feature iterator that can be rewound to read its features again.
 */
public interface IlvMapReusableFeatureIterator extends IlvMapFeatureIterator {

    /**
     * Rewinds the iterator, so that the next call to
     * {@link #getNextFeature} returns the first feature again.
     */
    void restart();
}
