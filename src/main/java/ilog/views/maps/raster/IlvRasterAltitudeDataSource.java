package ilog.views.maps.raster;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAltitudeDataSource;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;

import java.io.IOException;

/**
 * An altitude data source that gives access to the pixel values of a raster
 * according to the {@link ilog.views.maps.IlvAltitudeDataSource} interface. 
 */
public class IlvRasterAltitudeDataSource extends IlvFeatureAttribute
    implements IlvAltitudeDataSource {

  private static final String INDEX_KEY= "index";
  private static final String READER_KEY= "reader";

  private final transient IlvRasterMappedBuffer mappedBuffer;
  private final int index;
  private final transient IlvRasterProperties rasterProperties;
  private final IlvRasterAbstractReader reader;

  /**
   * Restores a data source from a stream. The reader must be read before the raster properties and
   * buffer are looked up, since both come from it for the stored index.
   */
  public IlvRasterAltitudeDataSource(IlvInputStream input) throws IlvReadFileException {
    reader = (IlvRasterAbstractReader)input.readPersistentObject(READER_KEY);
    index = input.readInt(INDEX_KEY);
    rasterProperties = reader.getRasterProperties(index);
    mappedBuffer = reader.getRasterMappedBuffer(index);
  }

  /**
   * Creates an altitude data source from a raster of the reader.
   * 
   * @param reader the raster reader
   * @param index index of the raster for which to read the altitudes
   */
  public IlvRasterAltitudeDataSource(IlvRasterAbstractReader reader, int index) {
    this.reader = reader;
    this.index = index;
    this.rasterProperties = reader.getRasterProperties(index);
    this.mappedBuffer = reader.getRasterMappedBuffer(index);
  }

  public double getAltitude(double longitude, double latitude, double altitude) {
    // Incoming longitude and latitude are in radians and are converted to degrees before sampling.
    // The altitude argument is ignored; the result is the interpolated pixel value of the raster.
    return rasterProperties.getInterpolatedIntPixel(new IlvCoordinate(Math.toDegrees(longitude), Math.toDegrees(latitude)), mappedBuffer);
  }

  /**
   * Only the reader and index are saved. The transient properties and mapped buffer are rebuilt
   * from them when the stream is read back.
   */
  public void write(IlvOutputStream output) throws IOException {
    output.write(READER_KEY, reader);
    output.write(INDEX_KEY, index);    
  }

  /**
   * The copy shares the same reader and looks up the properties and buffer again for the same
   * index.
   */
  public IlvFeatureAttribute copy() {
    return new IlvRasterAltitudeDataSource(reader, index);
  }

}
