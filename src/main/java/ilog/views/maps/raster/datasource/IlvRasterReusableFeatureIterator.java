package ilog.views.maps.raster.datasource;

import ilog.views.IlvManager;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.datasource.IlvMapDelegateFeatureIterator;
import ilog.views.maps.raster.IlvRasterAbstractReader;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

/**
 * Feature iterator used to wrap images
 */
public class IlvRasterReusableFeatureIterator
  extends IlvMapDelegateFeatureIterator {
  /**
   * The manager that holds the input CS
   */
  private final IlvManager manager;

  /**
   * The delegate image reader
   */
  private final IlvRasterAbstractReader reader;

  /**
   * Constructor
   * 
   * @param manager
   *          the manager that holds the input CS attached to the map
   * @param reader
   *          the reader to wrap
   */
  public IlvRasterReusableFeatureIterator(IlvManager manager,
                                          IlvRasterAbstractReader reader) {
    this.manager = manager;
    this.reader = reader;
  }

  /**
   * Each restart rebuilds the transformation from the manager's current coordinate system, so a
   * coordinate system changed since construction is picked up on the next pass.
   */
  @Override
  public void restart() {
    // define the reader as a delegate
    setDelegate(reader);
    // recreate the coordinate transformation using the manager information

    // get the manager CS
    IlvCoordinateSystem manager = IlvCoordinateSystemProperty
      .GetCoordinateSystem(this.manager);

    // create a coordinate transformation from the manager CS to the kernel
    // geographic CS
    IlvCoordinateTransformation ct = IlvCoordinateTransformation
      .CreateTransformation(
        manager,
        IlvGeographicCoordinateSystem.KERNEL);
    // The transformation is set before reader.restart() so the restarted reader uses the new
    // transformation.
    reader.setTransformation(ct);
    reader.restart();
  }

}
