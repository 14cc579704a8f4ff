package ilog.views.maps.geometry;

/**
 * A curve made of connected segments; the string is itself a segment
 * going from its first start point to its last end point, so strings can
 * be nested in an {@link IlvMapCurveString}.
 */
public abstract class IlvMapSegmentString
    extends IlvMapCurve
    implements IlvMapSegment
{
    /**
     * Returns the number of segments of this string.
     */
    public abstract int getSegmentCount();

    /**
     * Returns the segment at the given index.
     * @param index The index, from 0 to <code>getSegmentCount()-1</code>.
     */
    public abstract IlvMapSegment getSegment(int index);

    /**
     * Removes all the segments of this string.
     */
    public abstract void removeAll();
}
