package ilog.views.maps.graphic;

import ilog.views.IlvRect;
import ilog.views.IlvTransformer;

import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * A decoration drawn along a path, for example by an
 * {@link IlvMapPolyline}, an {@link IlvMapGraphicPath} or an
 * {@link IlvDecoratedPath}.
 * @see IlvStrokedPathDecoration
 * @see IlvShapedPathDecoration
 * @see IlvOutlinedPathDecoration
 * @see IlvMultiPathDecoration
 */
public interface IlvPathDecoration {

    /**
     * Draws the decoration along a path.
     * @param g The graphics to draw into.
     * @param path The path, in view coordinates.
     * @param t The transformer of the view.
     */
    void draw(Graphics2D g, Shape path, IlvTransformer t);

    /**
     * Returns the bounding box of the decoration drawn along a path.
     * @param path The path, in view coordinates.
     * @param bbox A rectangle that may be used to hold the result.
     * @param t The transformer of the view.
     * @return The bounding box.
     */
    IlvRect boundingBox(Shape path, IlvRect bbox, IlvTransformer t);

    /**
     * Returns whether the decoration is zoomed with the view.
     */
    boolean isZoomable();

    /**
     * Returns the width of the band covered by the decoration, in view
     * coordinates.
     * @param t The transformer of the view.
     */
    float equivalentWidth(IlvTransformer t);
}
