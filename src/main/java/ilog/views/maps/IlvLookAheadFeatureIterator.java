package ilog.views.maps;

import java.io.IOException;

/**
 * A feature iterator that can tell the identifier of the next feature, and
 * skip it, without reading the feature itself.
 */
public interface IlvLookAheadFeatureIterator extends IlvMapFeatureIterator {

    /**
     * Returns the identifier of the feature that the next call to
     * {@link #getNextFeature} will return, without moving the iterator.
     * @return The identifier of the next feature, or <code>null</code> if
     * there are no more features.
     * @exception IOException If an error occurs while reading the source.
     */
    Object getNextFeatureId() throws IOException;

    /**
     * Skips the next feature without reading it.
     * @return <code>true</code> if a feature was skipped, <code>false</code>
     * if there were no more features.
     * @exception IOException If an error occurs while reading the source.
     */
    boolean skipNextFeature() throws IOException;
}
