/*
 * Holds an ordered list of graphic objects, serves them as map features through its own reusable
 * iterator, and also acts as the renderer that turns those features back into graphics.
 * getNextFeature moves a cursor over the list and wraps each graphic as a feature whose id is the
 * graphic itself; makeGraphic reads that id back and collects each graphic it produces in a
 * pending list. When the iterator runs past the end, the pending list replaces the main list, so
 * the next pass serves the graphics produced during the previous rendering. start and restart
 * rewind the cursor and discard the pending list. Persistence writes a count, then one graphic per
 * index-based key.
 */
package ilog.views.maps.datasource;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A data source containing a group of graphic objects.
 */
public class IlvGraphicLayerDataSource extends IlvMapDataSource
    implements IlvMapReusableFeatureIterator,
               IlvFeatureRenderer
{
    /**
     * Element i is stored under this prefix followed by i, e.g. "elem0", "elem1".
     */
    private static final String elementKeyPrefix = "elem";
    private static final String countKey = "nb";

    /**
     * Graphics served by the iterator, in order; getNextFeature replaces this list with
     * pendingGraphics at the end of a pass.
     */
    private ArrayList graphics;
    /**
     * Graphics produced by makeGraphic in the current pass; null until the first makeGraphic call
     * after construction, start or restart.
     */
    private ArrayList pendingGraphics;
    /**
     * Index of the next graphic getNextFeature returns.
     */
    int cursor;
    private IlvThreadMonitoringData monitoringData;


    public IlvGraphicLayerDataSource() {
        initState();
    }

    /**
     * Reads the count, then each element under the same keys write produces; initState must run
     * before the loop so the list exists.
     */
    public IlvGraphicLayerDataSource(IlvInputStream dis)
        throws IlvReadFileException
    {
        super(dis);
        initState();
        int nb = dis.readInt(countKey);
        for (int i = 0; i < nb; i++) {
            String key = elementKeyPrefix + i;
            IlvGraphic g = (IlvGraphic)
                dis.readObject(key);
            graphics.add(g);
        }
    }

    public void write(IlvOutputStream dos)
        throws IOException
    {
        super.write(dos);
        // size and get read the current graphics list, so pending graphics not yet swapped in are
        // not written.
        int nb = size();
        dos.write(countKey, nb);
        for (int i = 0; i < nb; i++) {
            String key = elementKeyPrefix + i;
            IlvGraphic g = get(i);
            dos.write(key, g);
        }
    }

    private void initState() {
        graphics = new ArrayList();
        pendingGraphics = null;
        cursor = 0;
    }

    /**
     * Dropping the pending list means a partly rendered pass cannot replace the graphics at the
     * end of the next pass.
     */
    public void restart() {
        cursor = 0;
        pendingGraphics = null;
    }

    public void start() throws Exception {
        this.cursor = 0;
        this.pendingGraphics = null;
        super.start();
    }
    
    /**
     * The coordinate system is only taken from the manager, through setManager.
     */
    public void setCoordinateSystem(IlvCoordinateSystem c) {
        throw new IllegalArgumentException("Do not use setCoordinateSystem - use setManager");
    }

    public void setManager(IlvManager manager) {
        super.setManager(manager);
        super.setCoordinateSystem(IlvCoordinateSystemProperty.GetCoordinateSystem(manager));
    }


    public IlvMapFeature getNextFeature() {
        if (cursor < graphics.size()) {
            // Progress is the cursor as a percentage before it advances: with 4 graphics the calls
            // report 0, 25, 50 and 75, and the final call reports 100.
            if (getMonitoringData() != null)
                getMonitoringData().updateProgress(cursor*100/graphics.size());
            IlvGraphic graphic = (IlvGraphic) graphics.get(cursor++);
            IlvMapFeature f = new IlvMapFeature();
            // Attributes are copied only when the property is a feature attribute property; other
            // attribute properties are ignored.
            IlvAttributeProperty atp = (IlvAttributeProperty)graphic.getNamedProperty("__IlvAttributeProperty");
            if (atp instanceof IlvFeatureAttributeProperty){
                f.setAttributeInfo(atp.getInfo());
                f.setAttributes((IlvFeatureAttributeProperty)atp);
            }
            IlvCoordinateSystemProperty csp = (IlvCoordinateSystemProperty)graphic.getNamedProperty("__IlvCoordinateSystemProperty");
            if(csp!=null)
                f.setCoordinateSystem(csp.getCoordinateSystem());
            // makeGraphic relies on the id being the graphic itself.
            f.setId(graphic);
            return f;
        } else {
            // End of the pass: the rendered graphics become the list served next time.
            if (pendingGraphics!=null)
                graphics = pendingGraphics;
            // The data source coordinate system is refreshed from the manager at the end of every
            // pass.
            super.setCoordinateSystem(IlvCoordinateSystemProperty.GetCoordinateSystem(getManager()));
            if (getMonitoringData() != null)
                getMonitoringData().updateProgress(100);
            return null;
        }
    }

    public boolean isGeoreferenced() {
        return false;
    }

    public IlvCoordinate getUpperLeftCorner() {
        return null;
    }
    
    public IlvCoordinate getLowerRightCorner() {
        return null;
    }
    
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return this;
    }
    
    public void dispose() {
    }

    /**
     * Two nulls count as equal; one null against a non-null counts as different.
     */
    private boolean sameCoordinateSystem(IlvCoordinateSystem cs1,
                                         IlvCoordinateSystem cs2)
    {
        if (cs1 == null && cs2 == null)
            return true;
        else if (cs1 == null)
            return false;
        else if (cs2 == null)
            return false;
        else
            return cs1.equals(cs2);
    }
    
    /**
     * Returns null for ids that are not graphics. A map graphic whose own coordinate system
     * property, or else the transformer's source, differs from the target is copied through a new
     * transformation and tagged with the target system; otherwise the graphic itself is reused.
     */
    public IlvGraphic makeGraphic(final IlvMapFeature feature,
                                  final IlvCoordinateTransformation transformer)
    {
        if (pendingGraphics==null){
            pendingGraphics = new ArrayList();
        }
        Object id = feature.getId();
        IlvGraphic g;
        if (id instanceof IlvMapGraphic) {
            IlvMapGraphic mg = (IlvMapGraphic)id;
            boolean to_add=true;
            g = (IlvGraphic)mg;
            IlvCoordinateSystem source = transformer.getSourceCS();
            IlvCoordinateSystem dest = transformer.getTargetCS();
            IlvCoordinateSystemProperty csp = (IlvCoordinateSystemProperty)g
                .getNamedProperty("__IlvCoordinateSystemProperty");
            if(csp != null)
                source = csp.getCoordinateSystem();
            if (!sameCoordinateSystem(source, dest)) {
                try{           
                    g = mg.copy(IlvCoordinateTransformation
                                 .CreateTransformation(source, dest));
                    g.setNamedProperty(new IlvCoordinateSystemProperty(dest));
                }catch(IlvCoordinateTransformationException e){
                    // transformation not feasible: the original is kept but not returned
                    to_add = false;
                }
            }
            // Added even when the transformation failed, so the untransformed graphic still
            // survives into the next pass.
            pendingGraphics.add(g);
            if(to_add){
                // The returned graphic is first removed from any bag holding it; an
                // IllegalArgumentException there is printed and the graphic is still returned.
                if(g.getGraphicBag() != null){
                    try{
                        g.getGraphicBag().removeObject(g, false);
                    }catch(IllegalArgumentException e){
                        System.err.println(e);
                    }
                }
                return g;
            }
        }
        else if (id instanceof IlvGraphic) {
            // Plain graphics are always copied and never transformed.
            g = ((IlvGraphic)id).copy();
            pendingGraphics.add(g);
            return g;
        }
        return null;
    }        

    public boolean isPersistent() {
        return true;
    }

    public void add(IlvGraphic g) {
        add(g, null);
    }

    /**
     * The graphic is tagged with cs, or with the manager's system when cs is null; if both are
     * null it is added untagged.
     */
    public void add(IlvGraphic g, IlvCoordinateSystem cs) {
        if(cs == null && getManager() != null){
            cs = IlvCoordinateSystemProperty.GetCoordinateSystem(getManager());
        }
        if(cs != null)
            g.setNamedProperty(new IlvCoordinateSystemProperty(cs));
        graphics.add(g);
    }

    public boolean remove(IlvGraphic g) {
        // Removes the first equal element and reports whether one was found.
        return graphics.remove(g);
    }

    public int size() {
        return graphics.size();
    }

    public IlvGraphic get(int i) {
        return (IlvGraphic) graphics.get(i);
    }

    public void clear() {
        graphics.clear();
    }

    public IlvMapReusableFeatureIterator getFeatureIterator() {
        return this;
    }

    /**
     * Returns a reference to an object holding monitoring data for this
     * data source.
     * @return an IlvThreadMonitoringData.
     */
    public IlvThreadMonitoringData getMonitoringData() {
        return monitoringData;
    }

    /**
     * Sets an IlvThreadMonitoringData for this data source.
     * @param monitoringData an IlvThreadMonitoringData.
     */    
    public void setMonitoringData(IlvThreadMonitoringData monitoringData) {
        this.monitoringData = monitoringData;
    }

}
