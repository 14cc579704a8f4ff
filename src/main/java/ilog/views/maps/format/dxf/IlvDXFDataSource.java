/*
 * Reads DXF drawings as a tilable data source and saves three more things with it: the layer name
 * map, the destination bounds and the internal transformation. Each of them is read in its own try
 * block, so an entry missing from the stream leaves its field at its default. configureReader
 * gives the reader the transformation if there is one, else the destination bounds, else the
 * source's coordinate system. It is applied when each iterator is created and again in start. The
 * two setters clear each other, so at most one of bounds and transformation is set through them.
 */
package ilog.views.maps.format.dxf;

import ilog.views.IlvGraphic;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.datasource.IlvHierarchicalDataSource;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.format.IlvDefaultTilableDataSource;
import ilog.views.maps.format.IlvFeatureClassInformation;
import ilog.views.maps.format.IlvGeometryClassFilter;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

public class IlvDXFDataSource extends IlvDefaultTilableDataSource {

    public IlvDXFDataSource(IlvInputStream stream) 
	throws IlvReadFileException {
		
	super(stream);
    // read layer information
    try {
      nameMap.clear();
      // Layers are saved as a count "nm" and then pairs "k0"/"v0", "k1"/"v1", and so on; if "nm"
      // is missing the map stays empty.
      int nm = stream.readInt("nm");
      for(int i = 0; i < nm; i++) {
        String k = stream.readString("k" + i);
        String v = stream.readString("v" + i);
        nameMap.put(k, v);
      }   
    } catch (IlvReadFileException ex) {
    }
    // read destination bounds
    try {
      // The bounds are kept only if all four values are read; otherwise they stay null.
      Rectangle2D.Double r = new Rectangle2D.Double();
      r.x = stream.readDouble("x");
      r.y = stream.readDouble("y");
      r.width = stream.readDouble("width");
      r.height = stream.readDouble("height");
      destinationBounds = r;
    } catch (IlvReadFileException ex) {
    }
    // read internal transformation
    try {
    internalTransformation = 
      (IlvMathTransform)stream.readPersistentObject("transformation");
    } catch (IlvReadFileException ex) {
      }
    
  }
  
  /**
   * Uses the same keys the stream constructor reads; anything skipped here is absent on reading
   * and keeps its default.
   */
  public void write(IlvOutputStream stream) throws IOException {
    super.write(stream);
    // write layer information
    if (nameMap != null) {
      stream.write("nm", nameMap.size());
      int i = 0;
      // i counts each entry, so the pairs are numbered 0 to size-1, which matches the "nm" count.
      for(Iterator it = nameMap.keySet().iterator(); it.hasNext(); i++) {
        String key = (String)it.next();
        String value = (String)nameMap.get(key);
        stream.write("k" + i, key);
        stream.write("v" + i, value);
      }
    }
    // write destination bounds
    if (destinationBounds != null) {
      stream.write("x", destinationBounds.getX());
      stream.write("y", destinationBounds.getY());
      stream.write("width", destinationBounds.getWidth());
      stream.write("height", destinationBounds.getHeight());
    }    
    // write transformation
    if (internalTransformation instanceof IlvPersistentObject) {
      stream.write("transformation", (IlvPersistentObject)internalTransformation);
    }
  }
  
  public IlvDXFDataSource (String filename) throws MalformedURLException {
      super(filename);
      initFeatureList();
  }
  
  public IlvDXFDataSource(URL url) throws IOException {
    super(url);
    initFeatureList();
  }

  /**
   * The map comes from the reader, and all of its keys become accepted codes, so every layer
   * starts out accepted. If reading fails, the trace is printed and the map stays empty.
   */
  protected void initFeatureList() {
	nameMap.clear();
    if (featureIterator == null) {
	    return;
    }
	IlvMapDXFReader iterator = (IlvMapDXFReader) featureIterator;
	try {	  
	  nameMap = iterator.getLayerNameMap();  
	  setAcceptedCodeList((String[]) nameMap.keySet().toArray(new String[0]));
	} catch (IOException e) {
	  e.printStackTrace();
	}
  }
    
  protected IlvMapReusableFeatureIterator 
    createFeatureIterator(String filename) 
    throws MalformedURLException {
    IlvMapDXFReader reader = new IlvMapDXFReader(filename);
    configureReader(reader);
    return reader;
  }
    
  protected IlvMapReusableFeatureIterator 
    createFeatureIterator(URL url) {
      IlvMapDXFReader reader = new IlvMapDXFReader(url);
      configureReader(reader);
      return reader;
  }

 
  /**
   * Features are filtered by their DXF layer.
   */
  protected String getFeatureFilterPropertyName() {
    return "Layer";
  }
  

  /**
   * The reader is configured again here, so bounds or a transformation set after construction are
   * used when the source starts.
   */
  public void start() throws Exception {
    IlvHierarchicalDataSource datasource = this;
    IlvMapDXFReader reader = 
      (IlvMapDXFReader)datasource.getFeatureIterator();
    configureReader(reader);
    super.start();
  }

  /**
   * Precedence is transformation, then destination bounds, then the data source's coordinate
   * system; only one of them is applied.
   */
  private void configureReader(IlvMapDXFReader reader) {

      if (internalTransformation != null) {
        reader.setInternalTransformation(internalTransformation);
      }
      else {
          if (destinationBounds != null) {
            reader.setDestinationBounds(destinationBounds);
          }
          else {
              reader.setCoordinateSystem(((IlvMapDataSource) this).getCoordinateSystem());
          }
      }
  }
  
  protected IlvMapRegionOfInterestIterator createTiledIterator(IlvFeatureClassInformation classInfo, IlvGeometryClassFilter classFilter) {

    IlvMapDXFReader reader = (IlvMapDXFReader) ((IlvHierarchicalDataSource) this).getFeatureIterator();
    // Tiled iterators are derived from the main reader with the given class information and
    // filter.
    return reader.deriveReader(classInfo, classFilter);
  }
  
  protected IlvFeatureRenderer createFeatureRenderer()  throws Exception {
    return new IlvDXFFeatureRenderer();
  }
  
  /**
   * A graphic's own "foreground" is copied to both "foreground" and "fillPaint", and its
   * "lineWidth" to "lineWidth". Each is set only when the style's value differs or is missing.
   */
  protected IlvMapStyle getStyle(IlvMapFeature feature) throws Exception {
      IlvMapStyle style = super.getStyle(feature);
      IlvGraphic id = (IlvGraphic) feature.getId();
      Object o = id.getProperty("foreground");
      if (o != null) {
          Object sty = style.getAttribute("foreground");
          if (sty == null || !sty.equals(o)) {
              style.setAttribute("foreground", o);
              style.setAttribute("fillPaint", o);
          }
      }
      o = id.getProperty("lineWidth");
      if (o != null) {
          Object sty = style.getAttribute("lineWidth");
          if (sty == null || !sty.equals(o)) {
              style.setAttribute("lineWidth", o);
          }
      }
      return style;
  }
  
  public void setDestinationBounds(double left, double top, 
                                   double right, double bottom) {
    internalTransformation = null;
    // Origin at (left, bottom) with height top-bottom; left 0, top 10, right 20, bottom 2 gives x
    // 0, y 2, width 20, height 8.
    destinationBounds = new Rectangle2D.Double(left, bottom, 
                                               right-left, top-bottom);
  }
  
  public void setInternalTransformation(IlvMathTransform transformation) {
    internalTransformation = transformation;
    destinationBounds = null;
  }

  private Rectangle2D.Double destinationBounds;
  private IlvMathTransform internalTransformation;
  
}
