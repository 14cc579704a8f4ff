package ilog.views.maps.raster.datasource;

import ilog.views.IlvManager;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.datasource.IlvDefaultMapDataSource;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.raster.IlvRasterAbstractReader;
import ilog.views.maps.raster.IlvShadeableRasterStyle;

import java.util.Enumeration;

/**
 * A semi-factory class used to create {@link ilog.views.maps.datasource.IlvMapDataSource
 * IlvMapDataSource} instances wrapping images.
 */
public class IlvRasterDataSourceFactory {
  /**
   * Private so the class is never instantiated; it only exposes static builders.
   */
  private IlvRasterDataSourceFactory() {

  }

  /**
   * Builds a tiled image data source.
   * 
   * @param manager
   *          the target manager
   * @param reader
   *          the image reader
   * @param monitoring
   *          should we enable a monitoring
   * @param tiled
   *          should we use a tiled raster
   * @param data
   *          the activity monitor information
   * 
   * @return a {@link ilog.views.maps.datasource.IlvMapDataSource
   *         IlvMapDataSource}
   */
  public static IlvTiledRasterDataSource buildTiledImageDataSource(
    IlvManager manager,
    IlvRasterAbstractReader reader,
    boolean monitoring,
    boolean tiled,
    IlvThreadMonitoringData data) {
    // Progress goes to the start of the monitor range before building; a null monitor skips every
    // progress update.
    if (data != null)
      data.updateProgress(0);
    IlvTiledRasterDataSource ds = new IlvTiledRasterDataSource(monitoring, tiled, reader);
    ds.setManager(manager);
    ds.setMonitorInfo(data);
    // Attributes read by the reader are attached to the created graphic objects.
    ds.setAttachingAttributes(true);
    // set the style of the insertion layer of the data source
    IlvRasterStyle style = createStyle(reader);
    ds.getInsertionLayer().setStyle(style);
    if (data != null)
      data.updateProgress(100);
    return ds;
  }

  /**
   * Builds an image data source.
   * 
   * @param manager
   *          the target manager
   * @param reader
   *          the image reader
   * @param data
   *          the activity monitor information
   * 
   * @return a {@link ilog.views.maps.datasource.IlvDefaultMapDataSource
   *         IlvDefaultMapDataSource}
   */
  public static IlvMapDataSource buildImageDataSource(
    IlvManager manager,
    IlvRasterAbstractReader reader,
    IlvThreadMonitoringData data) {
    if (data != null)
      data.updateProgress(0);
    // Unlike the tiled builder, this data source gets its features from a restartable iterator
    // that wraps the reader.
    IlvDefaultMapDataSource ds = new IlvDefaultMapDataSource();
    ds.setManager(manager);
    ds.setAttachingAttributes(true);
    // wrap the image reader in a feature iterator that can be restarted
    IlvRasterReusableFeatureIterator iterator = new IlvRasterReusableFeatureIterator(
      manager,
      reader);
    ds.setFeatureIterator(iterator);
    // set the style of the insertion layer of the data source
    IlvRasterStyle style = createStyle(reader);
    ds.getInsertionLayer().setStyle(style);
    if (data != null)
      data.updateProgress(100);
    return ds;
  }

  private static IlvRasterStyle createStyle(IlvRasterAbstractReader reader) {
    IlvRasterStyle style = new IlvRasterStyle(reader);
    // Attribute info comes only from the first image; a reader with no images, or with no
    // properties on image 0, keeps the plain raster style with no attribute info.
    if (reader.getImageCount() > 0 && reader.getProperties(0) != null) {
      // The cast assumes the reader's image properties are an IlvAttributeProperty; any other type
      // throws ClassCastException.
      IlvAttributeProperty property = ((IlvAttributeProperty)reader.getProperties(0));
      IlvAttributeInfoProperty info = property.getInfo();
      if (info != null) {
        boolean is3d = false;
        Enumeration descs = info.getAttributesClasses();
        while (descs.hasMoreElements()) {
          Class desc = (Class)descs.nextElement();
          // The altitude class is looked up by name on first use and cached in a static field;
          // unsynchronized, so concurrent first calls may each load it, which is harmless.
          if (altitudeDataSourceClass == null)
            altitudeDataSourceClass = classForName("ilog.views.maps.IlvAltitudeDataSource");
          // Any attribute class that is or extends IlvAltitudeDataSource makes the raster count as
          // 3D, and the scan stops at the first match.
          if (altitudeDataSourceClass.isAssignableFrom(desc)) {
            is3d = true;
            break;
          }
        }
        if (is3d) {
          // if one of the attribute classes is an altitude data source
          // create a shadeable style
          style = new IlvShadeableRasterStyle(reader);
        }
      }
      // copy the attribute info property in the style
      style.setAttributeInfo(info);
    }
    return style;
  }

  static Class altitudeDataSourceClass;
  
  static Class classForName(String name) {
    Class cls = null;
    try {
      cls = Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A missing class becomes a NoClassDefFoundError, with the ClassNotFoundException kept as
      // its cause.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
    return cls;
  }

}
