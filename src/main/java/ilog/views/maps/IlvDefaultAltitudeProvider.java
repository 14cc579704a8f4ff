package ilog.views.maps;

import ilog.views.IlvApplyObject;
import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvNamedProperty;
import ilog.views.IlvRect;
import ilog.views.event.ManagerLayerEvent;
import ilog.views.event.ManagerLayerInsertedEvent;
import ilog.views.event.ManagerLayerListener;
import ilog.views.event.ManagerLayerMovedEvent;
import ilog.views.event.ManagerLayerRemovedEvent;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Objects of this class are altitude providers that are able to return the
 * altitude associated to a geographic point. To determine the altitude at a
 * given longitude/latitude, it searches the possible altitude data sources in
 * the manager layers that intersect this point. If such a data source is
 * found that provides an altitude for this location, the altitude provider
 * returns this altitude. Otherwise, it returns Double.NaN.
 * <p>
 * Each object of this class caches the altitude source
 * that provided the last value and first tries to query this data source.
 *
 * @see IlvAltitudeDataSource
 */
public class IlvDefaultAltitudeProvider extends IlvAltitudeProvider
implements IlvPersistentObject, IlvApplyObject {

  /**
   * This is the cached source that answered last. It is cleared on any layer event from the
   * attached manager, or when a different manager is passed in.
   */
  transient IlvAltitudeDataSource currentSource ;
  private IlvManager attachedManager;
  /**
   * When true, layers are searched whatever their visibility in the views.
   */
  private boolean usingInvisibleLayers = true;
  /**
   * Returns whether this provider uses also managers layer that are invisible.
   */
  public boolean isUsingInvisibleLayers() {
    return usingInvisibleLayers;
  }
  /**
   * Determines whether this provider will use also managers layer that are
   * invisible. Default value is true.
   * @param usingInvisibleLayers use the invisible layers to get the altitude
   */
  public void setUsingInvisibleLayers(boolean usingInvisibleLayers) {
    this.usingInvisibleLayers = usingInvisibleLayers;
  }

  
  /**
   * Any layer event may change which source covers a point or the order in which sources are
   * found, so the cache is dropped.
   */
  private ManagerLayerListener layerListener =
    new ManagerLayerListener(){
    public void layerInserted(ManagerLayerInsertedEvent event) {
      // layers ordering changed, so invalidate the data source.
      currentSource = null;
    }

    public void layerRemoved(ManagerLayerRemovedEvent event) {
      currentSource = null;
    }
    public void layerMoved(ManagerLayerMovedEvent event) {
      currentSource = null;
    }
    
    public void layerChanged(ManagerLayerEvent event) {
      currentSource = null;
    }
  };
  
  /**
   * Null means the manager layers are searched. Once set, that list alone is consulted and the
   * layers are never searched.
   */
  private Vector possibleProviders = null;
  
  /**
   * Creates a new default altitude provider.
   */
  public IlvDefaultAltitudeProvider() {
  }

  /**
   * Creates a new default altitude provider.
   */
  public IlvDefaultAltitudeProvider(IlvDefaultAltitudeProvider provider) {
  }
  /**
   * Creates a default altitude provider from the stream.
   */
  public IlvDefaultAltitudeProvider(IlvInputStream stream) throws IlvReadFileException {
    // Nothing is read, because this provider writes no state.
    if (stream == null){
      throw new IlvReadFileException("Null stream");
    }
  }

  public IlvAltitudeProvider copy(){
    // The copy constructor copies nothing: only the invisible-layer flag default applies, and the
    // cache and registrations are not carried over.
    return new IlvDefaultAltitudeProvider(this);
  }
  /**
   * Writes the altitude provider into the specified stream.
   * This provider has no persistent state, so nothing is written.
   * @param output
   *        The stream to write to.
   */
  public void write(IlvOutputStream output) {}

  /*
   * Returns the altitude associated to the longitude/latitude coordinates.
   * If possible providers were registered, then this provider will search them to find one that give the altitude value.
   * If no source were registered, then  this provider will search in the manager layers.
   */
  public double getAltitude(IlvManager manager, double longitude, double latitude, double longitudeAccuracy) {
    if (manager == null){
      return Double.NaN;
    }
    // This may move the layer listener from another manager and clear the cache.
    attachToManager(manager);

    // The cached source is tried first. A NaN result evicts it, and the full search continues.
    if (currentSource != null) {  // use last datasource
      double alt = currentSource.getAltitude(longitude, latitude, longitudeAccuracy);
      if (!Double.isNaN(alt)) {
        return alt;
      }
      currentSource = null;
    }
    
    if(possibleProviders == null){
      return searchLayersAltitude(manager, longitude, latitude, longitudeAccuracy);
    }
    
    return getAltitudeFromPossibleProviders(manager, longitude, latitude, longitudeAccuracy);
  }
 
  // this method removes the LayerListener to the previously attached manager and attach it to the new one
  private void attachToManager(IlvManager manager){
    if(attachedManager != manager){
      currentSource = null;
      if(attachedManager != null){
        attachedManager.removeManagerLayerListener(layerListener);
      }
      attachedManager = manager;
      if(attachedManager != null){
        attachedManager.addManagerLayerListener(layerListener);
      }
    }
  }
  
  // search the layers in the manager to find an altitude data source that provides the altitude value
  private double searchLayersAltitude(IlvManager manager, double longitude, double latitude, double longitudeAccuracy){
    IlvCoordinateTransformation trans = null;
    // Without a coordinate system, the point is used in manager coordinates unchanged.
    IlvCoordinateSystem manager_cs = IlvCoordinateSystemProperty.GetCoordinateSystem(manager);
    if (manager_cs != null) {
      trans = IlvCoordinateTransformation.CreateTransformation(IlvGeographicCoordinateSystem.KERNEL, manager_cs);
    }
    // longitudeAccuracy is used for both axes, so the box is square in degrees, 2 × accuracy wide.
    IlvCoordinate left = new IlvCoordinate (longitude-longitudeAccuracy,latitude-longitudeAccuracy);
    IlvCoordinate right = new IlvCoordinate (longitude+longitudeAccuracy,latitude+longitudeAccuracy);
    try {
      if (trans != null) {
        trans.transform(left, left);
      }
      if (trans != null) {
        trans.transform(right, right);
      }
      // The y value is negated for the rectangle origin because of the manager's y-down axis. The
      // height uses the absolute difference, so it does not depend on the sign.
      IlvRect rect = new IlvRect(
                                 (float)Math.min(left.x, right.x),
                                 (float)Math.min(-left.y, -right.y),
                                 (float)Math.abs(right.x - left.x),
                                 (float)Math.abs(right.y - left.y));
      Vector sources = new Vector();
      // Layers are walked from top to bottom, so data in higher layers is found first.
      for(int i=manager.getLayersCount()-1;i>=0;i--){
        boolean visible = true;
        
        // If no view shows this layer, it is skipped.
        if (!usingInvisibleLayers) {
          visible = false;
          Enumeration views = manager.getViews();

          while (views.hasMoreElements()) {
            IlvManagerView view = (IlvManagerView) views.nextElement();
            if (view.isVisible(i)){
              visible =  true;
              break;
            }
          }
        }

        if (usingInvisibleLayers || visible) {
          IlvManagerLayer mgl = manager.getManagerLayer(i);
          // if the layer is a map layer, check whether the layer may contain some data source
          // if it is not a map layer, we cannot decide if it may contain a data source or not
          IlvNamedProperty prop = mgl.getNamedProperty("__IlvMapLayerProperty");
          if(prop != null){
            IlvMapLayerProperty mprop = (IlvMapLayerProperty)prop;
            IlvMapLayer layer = mprop.getMapLayer();
            if(layer != null){
              IlvMapStyle style = layer.getStyle();
              if( style != null){
                // A map layer whose style declares no altitude attribute cannot hold a source, so
                // the intersection test is skipped for it.
                if(findAltitudeAttribute(style.getAttributeInfo()) == -1){
                  // this layer has a style but it does not have any attribute containing an IlvAltitudeDataSource
                  continue;
                }
              }
            }
          }
          // This collects the graphics that intersect the box. Callbacks reach apply(), which
          // appends them to sources.
          mgl.mapIntersects(rect, rect, this, sources, null);
        }
      }

      // The first source that gives a non-NaN altitude wins and becomes the cached source.
      for(int i=0;i<sources.size();i++){
        IlvAltitudeDataSource src = getAltitudeSource((IlvAttributeProperty)((IlvGraphic)sources.get(i)).getNamedProperty("__IlvAttributeProperty"));

        if (src != null) {
          double alt = src.getAltitude(longitude, latitude, longitudeAccuracy);
          if (!Double.isNaN(alt)) {
            currentSource = src;
            return alt; // return the first value
          }
        }
      }
      return Double.NaN;
    } catch (IlvCoordinateTransformationException ex) {
      return Double.NaN;
    }
  }

  // returns the altitude source contained in the attribute property p
  static IlvAltitudeDataSource getAltitudeSource(IlvAttributeProperty p) {
    if (p != null) {
      int idx = findAltitudeAttribute(p.getInfo());
      if (idx != -1){
        return (IlvAltitudeDataSource)p.getValue(idx);
      }
    }
    return null;
  }

  // returns the index of the attribute containing an altitude data source
  static int findAltitudeAttribute(IlvAttributeInfoProperty pinfo) {
    if (pinfo != null) {
      int n = pinfo.getAttributesCount();
      for (int i = 0; i < n; i++) {
        Class c = pinfo.getAttributeClass(i);
        // The first attribute whose class is IlvAltitudeDataSource or a subclass of it is used.
        // Any later ones are ignored.
        if (IlvAltitudeDataSource.class.isAssignableFrom(c)) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Adds sources to the list of data sources that this provider tries to use to get the altitude before searching in manager layers.
   * During the searching phase, the provider will use these data sources in declaration order.
   * @param manager The manager containing the data sources
   */
  public void registerPossibleProviders(IlvManager manager){
    Vector obj = new Vector();
    
    // This collects every graphic in the manager through apply(), whatever its layer or
    // visibility.
    manager.map(this, obj);
    // The list is replaced, not appended to. It can end up empty, and then every lookup returns
    // NaN without searching the layers.
    possibleProviders = new Vector();
    for(int i=0;i<obj.size();i++){
      IlvAltitudeDataSource src = getAltitudeSource(
          (IlvAttributeProperty)((IlvGraphic)obj.get(i)).
          getNamedProperty("__IlvAttributeProperty"));
      if(src != null){
        possibleProviders.add(src);
      }  
    }
  }
  
  /**
   * Deletes the list of possible data sources to use to get the altitude.
   * The next search will try to find data sources in the manager layers.
   */
  public void unregisterPossibleProviders(){
    possibleProviders = null;
  }

  // Search the possible providers for an altitude source that provides this altitude.
  private double getAltitudeFromPossibleProviders(IlvManager manager, double longitude, double latitude, double longitudeAccuracy){
    for(int i=0;i<possibleProviders.size();i++){
      IlvAltitudeDataSource src = (IlvAltitudeDataSource)possibleProviders.get(i);

      double alt = src.getAltitude(longitude, latitude, longitudeAccuracy);
      if (!Double.isNaN(alt)) {
        currentSource = src;
        return alt; // return the first value
      }
    }
    return Double.NaN;
  }

  /*
   * Manager.map callback
   */
  public void apply(IlvGraphic obj, Object arg) {
    // The argument must be a Vector. Both the registerPossibleProviders and mapIntersects paths
    // pass one.
    Vector objs = (Vector)arg;
    objs.add(obj);
  }
}
