package ilog.views.maps;

import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.io.IOException;

/**
 * An iterator over the {@link IlvMapFeature} objects of a map source, such as
 * a reader for a map file format.
 * <p>
 * Features are read one after the other with {@link #getNextFeature} until it
 * returns <code>null</code>. The iterator also tells how the coordinates of its
 * features are expressed and which renderer suits them.
 */
public interface IlvMapFeatureIterator {

    /**
     * Returns the next feature, or <code>null</code> when there are no more
     * features. Depending on the implementation, the returned feature may be
     * reused by the next call.
     * @return The next map feature or <code>null</code>.
     * @exception IOException If an error occurs while reading the source.
     */
    IlvMapFeature getNextFeature() throws IOException;

    /**
     * Indicates whether the coordinates of the features are georeferenced,
     * that is, expressed in the coordinate system returned by
     * {@link #getCoordinateSystem}.
     * @return <code>true</code> if the features are georeferenced.
     */
    boolean isGeoreferenced();

    /**
     * Returns the coordinate system of the features, or <code>null</code> if it
     * is not known.
     * @return The coordinate system of the features.
     */
    IlvCoordinateSystem getCoordinateSystem();

    /**
     * Returns the upper-left corner of the area covered by the features, or
     * <code>null</code> if it is not known.
     * @return The upper-left corner.
     */
    IlvCoordinate getUpperLeftCorner();

    /**
     * Returns the lower-right corner of the area covered by the features, or
     * <code>null</code> if it is not known.
     * @return The lower-right corner.
     */
    IlvCoordinate getLowerRightCorner();

    /**
     * Returns a renderer that can turn the features of this iterator into
     * graphic objects.
     * @return The default feature renderer.
     */
    IlvFeatureRenderer getDefaultFeatureRenderer();

    /**
     * Releases the resources, such as open files, held by this iterator.
     * The iterator must not be used afterwards.
     */
    void dispose();
}
