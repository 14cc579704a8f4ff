/*
 * Stand-in for the graphics framework's IlvDXFGraphicFactory: what the DXF reader calls to make
 * a graphic object of each DXF entity and to put it into the manager being filled. It holds only
 * the members the maps library implements (IlvMapDXFReader's factory).
 *
 * Points are in drawing coordinates with y negated (screen orientation: y grows downwards).
 * Angles are in degrees, counterclockwise in drawing coordinates, as the DXF file gives them.
 * A create method may return null: the reader then drops the entity.
 */
package ilog.views.dxf;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvGraphicVector;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvPoint;

import java.awt.Color;
import java.awt.Font;

public interface IlvDXFGraphicFactory {

    /** Adds obj to the layer at layerIndex of manager (an index prepareLayer gave). */
    void addObject(IlvGraphic obj, IlvManager manager, int layerIndex);

    /** Adds obj to bag. */
    void addObject(IlvGraphic obj, IlvGraphicBag bag);

    /** Makes a new layer for the DXF layer called name in manager and returns it. */
    IlvManagerLayer prepareLayer(IlvManager manager, String name);

    IlvGraphic createPoint(IlvPoint point, float thickness, Color color);

    IlvGraphic createLine(IlvPoint from, IlvPoint to, float thickness, Color color);

    /** An arc from startAngle, sweeping arcAngle degrees (positive: counterclockwise). */
    IlvGraphic createArc(IlvPoint center, float radius, float startAngle, float arcAngle,
                         float thickness, Color color);

    IlvGraphic createCircle(IlvPoint center, float radius, float thickness, Color color);

    IlvGraphic createPolyline(IlvPoint[] points, boolean closed, boolean filled,
                              float thickness, Color color);

    IlvGraphic createTrace(IlvPoint[] points, float thickness, Color color);

    IlvGraphic createSolid(IlvPoint[] points, float thickness, Color fillColor);

    IlvGraphic create3DFace(IlvPoint[] points, Color fillColor);

    IlvGraphic createSpline(IlvPoint[] points, boolean viewTangents, float thickness,
                            Color color);

    /**
     * A text at anchor; beginH is true when the text starts at the anchor (left justified),
     * beginV when the anchor is on its base line.
     */
    IlvGraphic createText(IlvPoint anchor, String text, boolean beginH, boolean beginV,
                          Font font, Color color);

    IlvGraphic createDimension(String graphicName, short dimensionType, IlvPoint textPosition,
                               IlvPoint firstLineLocation, IlvPoint secondLineLocation,
                               IlvPoint columnLineLocation, IlvPoint arrow1, IlvPoint arrow2,
                               IlvPoint arrow3);

    /** A group of the graphics of a block, placed by an INSERT entity. */
    IlvGraphic createInsert(IlvGraphicVector graphicList, String name, Color color);
}
