package ilog.views.maps.geometry;

import ilog.views.maps.IlvMapGeometry;

/**
 * Base class of the one-dimensional geometries: segments and strings of
 * segments, circles, ellipses and multi-curves.
 */
public abstract class IlvMapCurve
    extends IlvMapGeometry
{
}
