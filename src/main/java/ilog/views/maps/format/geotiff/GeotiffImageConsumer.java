package ilog.views.maps.format.geotiff;

import ilog.views.maps.format.image.IlvRasterBasicImageReader;

/**
 * The image consumer through which the GeoTIFF raster reader collects the
 * colour model and the byte or int pixels of a decoded image. It is the
 * consumer of {@link IlvRasterBasicImageReader}, under the name the GeoTIFF
 * package uses.
 */
public class GeotiffImageConsumer extends IlvRasterBasicImageReader.RasterImageConsumer {
}
