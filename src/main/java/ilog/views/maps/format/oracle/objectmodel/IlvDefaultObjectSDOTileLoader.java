package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.IlvGraphic;
import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.format.oracle.IlvSDOException;
import ilog.views.maps.format.oracle.IlvSDOLayer;
import ilog.views.maps.format.oracle.IlvSDOTileLoader;
import ilog.views.maps.format.oracle.IlvSDOUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.tiling.IlvTile;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Loads the features of one SDO layer into tiles. Each tile group is fetched with a single
 * prepared spatial query.
 */
public class IlvDefaultObjectSDOTileLoader
    extends IlvSDOTileLoader
{
  private IlvRect tileOrigin;

  private IlvRect size;
  transient IlvObjectSDOLayerMetaData layerMetaData = null;           
  private int dimensionIndex = 0;
  private String ownerName = null;

  private String xDimensionName;
  private String yDimensionName;
  
  /**
   * Built by prepareQuery. getResultSet runs this statement with whatever parameters are bound at
   * that moment.
   */
  transient CallableStatement tileStatement = null;

  private String layerName; //name of the layer to access

  double tileWidth=0.0, tileHeight=0.0;
  private IlvObjectSDOKeyExtractor keyExtractor;

  private String geometryColumnName;

  /**
   * Chooses which geometry and element type codes prepareQuery writes into the query window.
   */
  private boolean is816 = false;

  /**
   * Created on the first load and reset with each new result set, so one instance serves every
   * load.
   */
  private transient IlvObjectSDOFeatureIterator featureIterator = null;

  boolean attachingAttributes = false;
  boolean clippingRequest = false;
  private final transient IlvRect scratchRect = new IlvRect();

  /**
   * While this is false, load returns at once and does not call loadComplete.
   */
  transient boolean enabled = false;
  /**
   * Number of rectangles placed in one query window. Each rectangle adds one element triplet and
   * four ordinate parameters.
   */
  short tileGroupingCount = 4; //number of tiles in a spatial window
  int   fetchSize = 10;        //rset fetchSize
  /**
   * Used only when clippingRequest is set. A graphic is kept only if its bounding box meets
   * clipBounds and at least one rectangle in this list.
   */
  final transient ArrayList  clipRects = new ArrayList(32);
  final transient IlvRect clipBounds = new IlvRect();

  // Request parameters
  private String selectClause    = "*";
  private String fromClause      = null;
  private String whereClause     = null;    
  private String spatialOperator = "sdo_filter";
  private String spatialOperatorParams = "querytype=window";

  /**
   * Default coordinate system to use when no coordinate system is
   * specified by the feature iterator.
   */
  private IlvCoordinateSystem defaultCoordinateSystem = null;

  /**
   * Constructs a tile loader given a SDO connection, a layer name,
   * the width and height of the tiles.<p>
   *
   * The columnId parameter is optional and if specified, is used to
   * map the provided layer's SDO ID to the primary key column.
   *
   * @param conn the SDO connection.
   * @param layerName the SDO features table name.
   * @param tileWidth The width of a tile.
   * @param tileHeight The height of a tile.
   * @param columnId the column name used as ID.
   * @exception SQLException if a SQL error occurs.
   */
  public IlvDefaultObjectSDOTileLoader(IlvSDOConnection conn,
                                String layerName,
                                double tileWidth,
                                double tileHeight,
                                String columnId)
    throws SQLException
  {
    // The column ID is optional. Dimension names are fixed to "X" and "Y". A null extent makes
    // computeExtents query the layer extent from the database.
    this(conn,
         IlvObjectSDOUtil.GetLayerMetaData(conn.getConnection(),
                                           IlvObjectSDOUtil.getUnqualifiedName(layerName),
                                           null,
                                           null,
                                           IlvObjectSDOUtil.getOwner(layerName)),
         tileWidth, tileHeight, "X", "Y",
         (columnId!=null)?new IlvDefaultObjectSDOKeyExtractor(columnId):null,
         null);
  }

  /**
   * Contructs a tile loader with the necessary information to access
   * the features inside the layer. The layerdMetaData object is
   * retrieved from the Oracle Metadata views and contains informations
   * about the extent dimensions and name, the tolerance... The
   * xDimensionName and the yDimensionName define the dimensions of the layer
   * you are interested in.
   *
   * @param conn the SDO connection object.
   * @param layerMetaData The corresponding object containing specific
   * SDO layer metadata information.
   * @param tileWidth The width of the tile.
   * @param tileHeight The height of the tile.
   * @param xDimensionName The SDO dimension name used for the x axis.
   * @param yDimensionName The SDO dimension name used for the y axis.
   * @param keyExtractor The key extractor to used to map the provided
   * layer's SDO ID to the primary key column
   * @exception SQLException if a SQL error occurs.
   */
  public IlvDefaultObjectSDOTileLoader(IlvSDOConnection conn,
                                IlvObjectSDOLayerMetaData layerMetaData,
                                double tileWidth,
                                double tileHeight,
                                String xDimensionName,
                                String yDimensionName,
                                IlvObjectSDOKeyExtractor keyExtractor,
                                IlvRect imap_extent)
    throws SQLException
  {
    super(conn);
    this.layerMetaData = layerMetaData;
    this.geometryColumnName = layerMetaData.getGeometryColumnName();

    this.xDimensionName = xDimensionName;
    this.yDimensionName = yDimensionName;
    
    // Always qualified as owner.table. computeExtents uses this name for the extent query.
    this.layerName = new StringBuffer()
        .append(layerMetaData.getOwnerName())
        .append(".")
        .append(layerMetaData.getTableName())
        .toString();

    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;

    this.keyExtractor = keyExtractor;

    this.is816 = IlvObjectSDOUtil.IsUsing816(conn.getConnection());
    
    // A supplied extent replaces the database extent query in computeExtents.
    if (imap_extent!=null) {
        this.size = imap_extent;
    }
    
    computeExtents();
  }

  public void setClippingRequest(boolean clipRequests)
  {
    this.clippingRequest = clipRequests;
  }
  
  public boolean isClippingRequest()
  {
    return this.clippingRequest;
  }
  
  public String getLayerName()
  {
    return this.layerName;
  }

  public IlvObjectSDOLayerMetaData getLayerMetaData()
  {
    return this.layerMetaData;
  }
 
  /**
   * Computes the tile's origin and, if not known yet, the layer extent.
   */
  private void computeExtents()
    throws SQLException
  {
      // The database is queried only when no extent is known, so an extent given to the
      // constructor or read from a stream is kept.
      if (this.size == null)
          this.size = IlvObjectSDOUtil.GetLayerExtent(getConnection().getConnection(),
                                                  this.layerName,
                                                  this.geometryColumnName,
                                                  this.xDimensionName,
                                                  this.yDimensionName,
                                                  false);
      IlvRect imapExtent = null;
      try {
        imapExtent =
          computeTileOrigin(this.layerMetaData,
                            this.xDimensionName,
                            this.yDimensionName,
                            this.tileWidth,
                            this.tileHeight);
      } catch (Exception ex) {}
            
      if (imapExtent != null) { //if we are connected to a layer
        this.tileOrigin = imapExtent;
      } else { //if we are connected to a geometry
          if (this.size != null) {
              this.tileOrigin = new IlvRect();
              // Example: an extent at (100, -50) with 10 x 10 tiles gives an origin rectangle
              // (100, -50, 10, 10).
              this.tileOrigin.reshape(this.size.x, this.size.y, (float)tileWidth, (float)tileHeight);
          } else { 
              // Without metadata bounds or an extent there is no origin. write then reads its
              // width from a null rectangle.
              this.tileOrigin = null;
          }
      }
      
  }

  /**
   * Connection has changed, we recompute the extent of the tiles.
   */
  public void connectionRestored()
    throws SQLException
  {
    super.connectionRestored();
    IlvSDOConnection conn = getConnection();

    if (this.layerMetaData == null) {
        this.layerMetaData =
            IlvObjectSDOUtil.GetLayerMetaData(conn.getConnection(),
                                      IlvObjectSDOUtil.getUnqualifiedName(layerName),
                                      this.geometryColumnName,
                                      this.ownerName,
                                      IlvObjectSDOUtil.getOwner(layerName));
    }

    computeExtents();
  }

  /**
   * @return the origin of each tile.
   */
  public IlvRect getTileOrigin()
    throws SQLException
  {
      return this.tileOrigin;
  }

  /**
   * Sets the grouping tile counter. 
   * By default, fetch 2 by 2 adjacent tiles (tiles are arranged in a bidimensional
   * rectangular array, so 2x2 tiles will be fetched in a single call when
   * loading is needed).
   */
  public void setTileGroupingCount(short nbTiles)
    throws SQLException
  {
    // Zero and negative counts become 1. The statement is rebuilt, so any parameters bound earlier
    // are lost.
    if (nbTiles <= 1) {
      tileGroupingCount = 1;
    } else {
      tileGroupingCount = nbTiles;
    }
    prepareQuery();
  }

  public short getTileGroupingCount()
  {
    return this.tileGroupingCount;
  }

  /**
   * You can use that method to override default values used to build the SDO
   * query. The supported parameters are
   *
   * selectClause    The identifier list for the select statement. Note that
   *                 you must always select on SDO ID field as well as the 
   *                 geometry column. Typically, the select clause does look
   *                 like "ROWID, GEOM". The default value '*' is the safest
   *                 but is likely to make every single whole feature row data
   *                 be fetched by each query, even if those are not used by
   *                 the graphic bean tree generation.
   *
   * fromClause      The from clause. You can enter there more than one tables.
   *                 The default value is the IlvSDOLayer's table, but you may
   *                 need to enter additional tables to reference in the from
   *                 clause in order to use non-spatial criteria.
   *
   * whereClause     The non-spatial criteria applied to the query. Any SDO_XXX
   *                 call you may write here is likely to raise an exception.
   * 
   * spatialOperator The spatial operator to use. Actually only SDO_FILTER and
   *                 SDO_RELATE are valid here. Use any other value at your own
   *                 risks.
   *
   * spatialOperatorParams The list of parameters for the spatial operation.
   *                       See Oracle documentation for 'sdo_filter' and
   *                       'sdo_relate' parameters.
   *
   * fetchSize       The rset fetch size to use when executing the statement.
   * 
   * If you need to use system-wide default parameters, to avoid poluting the private
   * string space, simply use the same strings as those used for Tile Loader 
   * constuctor paramaters, or set the corresponding instance variables, i.e :
   *
   * selectClause    : '*'
   * fromClause      : this.layerName
   * whereClause     : "" 
   * spatialOperator : 'sdo_filter'
   * spatialOperatorParams : 'querytype=window'
   *
   * CAUTION : You MUST not modify this values if you used this method before
   * `loading' a single tile previously.
   */
  public void setRequestParameters(String selectClause,
                                   String fromClause,
                                   String whereClause,
                                   String spatialOperator,
                                   String spatialOperatorParams,
                                   int   fetchSize)
    throws SQLException
  {
    // A null argument keeps the current value, and so does a fetch size of 0 or less. The
    // statement is rebuilt at the end.
    if (selectClause != null)
      this.selectClause = new String(selectClause);

    if (fromClause != null)
      this.fromClause = new String(fromClause);

    if (whereClause != null)
      this.whereClause = new String(whereClause);

    if (spatialOperator != null)
      this.spatialOperator = new String(spatialOperator);
    
    if (spatialOperatorParams != null)
      this.spatialOperatorParams = new String(spatialOperatorParams);
    
    if (fetchSize > 0) {
      this.fetchSize = fetchSize;
    }
    
    prepareQuery();
  }

  /**
   * Retrieves an array of String elements describing this loader's
   * parameters useful to classes that need to internaly use it but
   * cannot affort direct use of protected fields. The returned
   * string array contains, in order, the following elements :
   *
   *    (String[0]  selectClause
   *    (String[1]  fromClause
   *    (String[2]  whereClause
   *    (String[3]  spatialOperator
   *    (String[4]  spatialOperatorParams
   *
   * See setRequestParameters method
   * for details about those parameters
   *
   * @return a String[5] array containing the informations above.
   */
  public String[] getRequestParameters()
  {
    String[] oracleString = new String[5];

    oracleString[0] = new String(this.selectClause);
    // Reports the defaults without storing them: the qualified layer name for the from clause and
    // "" for the where clause.
    oracleString[1] = (this.fromClause != null) ? new String(this.fromClause) : this.layerName;
    oracleString[2] = (this.whereClause != null) ? new String(this.whereClause) : "";
    oracleString[3] = new String(this.spatialOperator);
    oracleString[4] = new String(this.spatialOperatorParams); 

    return oracleString;
  }
 
  /**
   * Retrieves the JDBC fetch size used to fetch the result set.
   */
  public final int getFetchSize()
  {
    return fetchSize;
  }

  /**
   * Build the prepared statement used to actually fetch the features.
   */
  final void prepareQuery()
    throws SQLException
  {
      // Builds "select S from F where [W and] mdsys.OP(TABLE.GEOM, mdsys.sdo_geometry(...)) =
      // 'TRUE'". The window geometry holds tileGroupingCount rectangles whose ordinates are JDBC
      // parameters.
      String tblName = this.layerMetaData.getTableName().toUpperCase();
      
      int SDO_ETYPE_POLYGON = 3;
      int SDO_GTYPE         = 3;

      // The code pair changes with is816, so is816 must be right before the query is built.
      if (is816) {
        SDO_ETYPE_POLYGON   = 1003;
        SDO_GTYPE           = 2003;
      }

      int arrayCount = 4;

      StringBuffer statement = new StringBuffer(1024);
      
      // An empty or null from clause is replaced, in the field itself, by the upper-cased table
      // name without owner.
      if ((this.fromClause == null) || (this.fromClause.length() == 0)) {
        this.fromClause = new String(tblName);
      }

      statement.append(
                 new StringBuffer()
                   .append("select ")
                   .append(this.selectClause)
                   .append(" from ")
                   .append(this.fromClause)
                   .append(" where ")
                   .toString());

      // The user's where clause comes first and is joined to the spatial test with "and". With no
      // where clause the spatial test stands alone.
      if ((this.whereClause!=null) && (this.whereClause.length() > 0)) {
        statement.append(
          new StringBuffer() 
            .append(this.whereClause)                  
            .append(" and mdsys.")
            .append(this.spatialOperator)
            .append("(")
            .append(tblName)
            .append(".").append(this.layerMetaData.getGeometryColumnName().toUpperCase())
            .append(", mdsys.sdo_geometry("+ SDO_GTYPE +",")
            .append((this.layerMetaData.getSRID() == null) ?
                  "NULL" :
                  this.layerMetaData.getSRID().toString() )
            .append(",NULL,\n")
            .append("mdsys.sdo_elem_info_array(")
            .toString());
      } else {
        statement.append(
          new StringBuffer()
                .append("mdsys.")
                .append(this.spatialOperator)
                .append("(")
                .append(tblName)
                .append(".").append(this.layerMetaData.getGeometryColumnName().toUpperCase())
                .append(", mdsys.sdo_geometry("+ SDO_GTYPE +",")
                .append((this.layerMetaData.getSRID() == null) ?
                  "NULL" :
                  this.layerMetaData.getSRID().toString() )
                .append(",NULL,\n")
                .append("mdsys.sdo_elem_info_array(")
                .toString());
      }
      
      // prepare array for enn elements ("En" in Oracle documentation),
      // we form 4 ordinate points par element            
      arrayCount = 1;
      // Writes one triplet per rectangle: start offset, element type, 3. Offsets advance by 4
      // because each rectangle takes four ordinates. Example with a count of 2: "1,E,3,5,E,3",
      // where E is SDO_ETYPE_POLYGON.
      for (int i = 0; i < tileGroupingCount; i++) {
        statement.append(arrayCount);
        statement.append(",");

        // "E", in Oracle documentation
        statement.append(SDO_ETYPE_POLYGON); 
        statement.append(",3");
        if ( i < tileGroupingCount - 1 )
          statement.append(",");
        arrayCount +=4;
      }
      arrayCount = 1;

      statement.append("),\n mdsys.sdo_ordinate_array(");
      // prepare arrays for coordinates parameters
      arrayCount = 1;

      // Writes four placeholders per rectangle. A count of 4 gives 16 parameters, and all of them
      // must be bound on tileStatement before getResultSet runs.
      for (int i = 0; i < tileGroupingCount; i++) {
 
          // build ordinate
          statement.append("?,?,?,?");

          if ( i < tileGroupingCount - 1 )
            statement.append(", ");

          arrayCount +=4;
      }

      //prepare trailing characters
      arrayCount = 0;
      // The operator parameters go inside single quotes as one SQL literal, so they cannot contain
      // an unescaped quote.
      statement.append(
                     new StringBuffer()
                          .append(")), '")
                          .append(this.spatialOperatorParams)
                          .append("') = 'TRUE'")
                          .toString());

      prepareStatement(statement.toString());

      statement = null;
  }

  /**
   * Executes a query to retrieve a ResultSet to be loaded inside the tiles cache.
   */
  public ResultSet getResultSet(IlvTile tile)
    throws SQLException
  {
    // The tile argument is not used. The rows depend only on the parameters already bound.
    ResultSet rs = this.tileStatement.executeQuery();

    return rs;
  }

  /**
   * Returns a copy of the layer extent.
   */
  public IlvRect getSize()
    throws SQLException
  {
    // Callers get a copy, so changing it does not move the stored extent.
    IlvRect copy = new IlvRect(this.size);
    return copy;
  }

  /**
   * subclasses might reimplement that factory method to modify
   * the behavior of their based filling loaders.
   * Pay attention to the consing when overriding this method if you
   * reallty want to provide an efficient loader.
   */
  public IlvObjectSDOFeatureIterator getFeatureIterator(ResultSet rset,
                                                  String geomColumnName,
                                                  IlvObjectSDOKeyExtractor keyExtractor,
                                                  String xDimensionName,
                                                  String yDimensionName) throws SQLException
  {
      // The coordinate system from the layer SRID is set only when the iterator is created. Later
      // loads keep it and only swap the result set.
      if (featureIterator == null) {
          featureIterator = new IlvObjectSDOFeatureIterator(rset, geomColumnName, keyExtractor, xDimensionName, yDimensionName);
          Long layerSRID = layerMetaData.getSRID();
          try {
              if (layerSRID != null) {
                  featureIterator.setCoordinateSystem(
                          featureIterator.lookupCoordinateSystem(
                                                                layerSRID.longValue()));
              }
          } catch (IlvSDOException ex) {
              // Only the message of the SDO exception is kept.
              throw new SQLException(ex.getMessage());
          }
      } else {
          featureIterator.reset(rset);
      }
      return featureIterator;
  }

  /**
   * Actually loads the geometry comprised by the tile inside its tile's group.
   */
  public void load(IlvTile tile) throws Exception
  {
    // A disabled loader leaves the tile without calling loadComplete.
    if (!enabled)
      return;
    
    ResultSet rset = getResultSet(tile);
    
    IlvSDOLayer layer = (IlvSDOLayer) tile.getController().getLayer();
    IlvFeatureRenderer renderer = layer.getFeatureRenderer();
    IlvCoordinateSystem cs2 = IlvCoordinateSystemProperty.GetCoordinateSystem(tile.getController().getManager());
    IlvCoordinateTransformation trs = null;
    boolean trsDone = false;
 
    IlvObjectSDOFeatureIterator fiter = getFeatureIterator(rset,
                                                     this.geometryColumnName,
                                                     this.keyExtractor,
                                                     this.xDimensionName,
                                                     this.yDimensionName);
    IlvGraphic g;
    Object      fid;
    IlvMapFeature feat = null;

    boolean skip;
    boolean attachAttributes = this.attachingAttributes;
    boolean doClip = this.clippingRequest;

    int internalInsert;

    // Features whose ID is already in the tile are skipped without being decoded. The loop runs
    // while a feature was read or skipped, and ends on the first null feature.
    do {
      fid = fiter.getNextFeatureId();
      if ((fid != null) && (tile.getObject(fid) != null)) {
        featureIterator.skipNextFeature();
        skip = true;
      } else {
        skip = false;
        feat = fiter.getNextFeature();
          
        if (feat == null) {
          if (!skip)
            break;
        } else {
          // The transformation is built once per load, from the first feature's coordinate system
          // or the default one. Every later feature in the load is assumed to share it.
          if (!trsDone) {
            IlvCoordinateSystem cs1 = feat.getCoordinateSystem();
            if (cs1 == null)
              cs1 = defaultCoordinateSystem;
            trs = IlvCoordinateTransformation.CreateTransformation(cs1, cs2);
            trsDone = true;
          }
          g = null;
          // A rendering failure is printed and a transformation failure is dropped. In both cases
          // the feature is not added, and loading goes on.
          try {
            g = renderer.makeGraphic(feat, trs);
          } catch (IlvMapRenderException iomre) {
            System.out.println(iomre);
          } catch (IlvCoordinateTransformationException ex) {
          }
          
          if (g != null) {
            if (attachAttributes) {
              IlvFeatureAttributeProperty prop = feat.getAttributes();
              if (prop != null) {
                // Each graphic gets its own copy of the attributes.
                g.setNamedProperty(prop.copy());
              }
            }
            if (doClip) {
              IlvRect r = g.boundingBox();
              // do not add if it doesn't intersect the clip bounds
              if (clipBounds.intersects(r)) {
                boolean doInsert = false;
                int n = this.clipRects.size();
                for (internalInsert =0; internalInsert < n; internalInsert++) {
                  IlvRect rect = (IlvRect)this.clipRects.get(internalInsert);
                  if (rect.intersects(r)) {
                    doInsert = true;
                    break;
                  }
                }
                if (doInsert) {
                  tile.addObject(g, fid);
                }
              }
            } else {
              tile.addObject(g, fid);
            }
          }
        }
      }
    } while ((feat != null) || skip);
      
    // We are done with the iterator
      
    fiter.dispose();
    // Called only after the iterator is disposed, once every row has been consumed.
    tile.loadComplete();
  }
   
  /**
   * Computes the tile's origin from the dimension bounds of the layer metadata.
   */
  private static IlvRect computeTileOrigin(IlvObjectSDOLayerMetaData layerMetaData,
                                     String xDimensionName,
                                     String yDimensionName,
                                     double tileWidth,
                                     double tileHeight)
  {
      // Returns a rectangle at (lower x bound, minus upper y bound), sized to one tile. Example: x
      // bounds -180..180 and y bounds -90..90 give (-180, -90, w, h).
      if (layerMetaData == null) return null;
      float xminvalue = 0;
      float ymaxvalue = 0;

      boolean xset = false;
      boolean yset = false;
      
      IlvObjectSDODimElement[] dims = layerMetaData.getDimElements();
      
      for (int inodim = 0; inodim < dims.length; inodim++) {
        // A null dimension name means the first dimension for x or the second for y. Otherwise
        // names match ignoring case, and a later match overrides an earlier one.
        if (((xDimensionName == null) && (inodim==0)) ||
            ((xDimensionName != null) && dims[inodim].getDimName().toUpperCase().equals(xDimensionName.toUpperCase()))) {
          xset      = true;
          xminvalue = (float)dims[inodim].getLowerBound();
        }
        if (((yDimensionName == null) && (inodim==1)) ||
            ((yDimensionName != null) && dims[inodim].getDimName().toUpperCase().equals(yDimensionName.toUpperCase()))) {
          yset      = true;
          // Negated because the y axis points downward in this rectangle.
          ymaxvalue = -(float)dims[inodim].getUpperBound();
        }
      }

      if (!xset || !yset) {
        // Thrown when either axis is not found. computeExtents catches it.
        throw new IllegalArgumentException("Cannot find some coordinate columns");
      }
      return new IlvRect(xminvalue, ymaxvalue,(float) tileWidth, (float) tileHeight);
    }


  /**
   * Prepare a spatial statement for interaction. The statement is prepared with
   * the fetch size of this loader.
   *
   * @param sql the statement to use.
   */
  private void prepareStatement(String sql)
    throws SQLException
  {
    Connection c = getConnection().getConnection();

    if (IlvSDOUtil.SQLTracesEnabled()) {
      System.out.print("IlvSDOTrace> preparing \n:"); System.out.println(sql);
    }

    this.tileStatement = c.prepareCall(sql);
    // The fetch size is taken when the statement is prepared. A later change of fetchSize needs
    // prepareQuery to run again.
    this.tileStatement.setFetchSize(fetchSize);
  }
  
  public void write(IlvOutputStream ostr)
    throws IOException
  {
    super.write(ostr);

    ostr.write("LayerMetaData", this.layerMetaData);
    
    ostr.write("size", this.size);    

    if (this.xDimensionName != null)
      ostr.write("xDimensionName", this.xDimensionName);
    
    if (this.yDimensionName != null)
      ostr.write("yDimensionName", this.yDimensionName);
    
    // Tile size is saved from the origin rectangle, which always holds the float form of tileWidth
    // and tileHeight.
    ostr.write("tileWidth", this.tileOrigin.width);
    ostr.write("tileHeight", this.tileOrigin.height);
    ostr.write("tilesGrouped", this.tileGroupingCount);
    ostr.write("is816", this.is816);
    ostr.write("fetchSize", this.fetchSize);
    ostr.write("clipRequest", this.clippingRequest);

    // Empty clauses are not written. The reading constructor supplies a default for each missing
    // field.
    if ((this.selectClause != null) && (this.selectClause.length() > 0)) {
      ostr.write("selectClause",selectClause);
    }
    if ((this.fromClause != null) && (this.fromClause.length() > 0)) {
      ostr.write("fromClause", fromClause);
    }
    if ((this.whereClause != null) && (this.whereClause.length() > 0)) {
      ostr.write("whereClause",whereClause);
    }
    if ((this.spatialOperator != null) && (this.spatialOperator.length() > 0)) {
      ostr.write("spatialOperator",spatialOperator);
    }
    if ((this.spatialOperatorParams != null) && (this.spatialOperatorParams.length() > 0)) {
      ostr.write("spatialOperatorParams",spatialOperatorParams);
    }
    // Only persistent extractors are saved. Otherwise the loader is read back without a key
    // extractor.
    if ((this.keyExtractor != null) && (this.keyExtractor.isPersistent())) {
      ostr.write("keyExtractor", this.keyExtractor);
    }
  }

  public IlvDefaultObjectSDOTileLoader(IlvInputStream istr)
    throws IlvReadFileException
  {
      super(istr);

    // Read layer metadata
    try {
        // A stream without LayerMetaData uses the older ownerName, tableName and
        // geometryColumnName fields, and leaves layerMetaData null.
        this.layerMetaData = (IlvObjectSDOLayerMetaData) istr.readPersistentObject("LayerMetaData");
        this.layerName = layerMetaData.getOwnerName();
        if (this.layerName != null) {
            this.layerName = new StringBuffer().append(this.layerName).append(".").append(layerMetaData.getTableName()).toString();
        } else {
            this.layerName = layerMetaData.getTableName();
        }
        this.geometryColumnName = layerMetaData.getGeometryColumnName();
    } catch (IlvFieldNotFoundException ex) {
        // Back compat. 
        String ownerName = istr.readString("ownerName");
        
        String tableName = istr.readString("tableName");
        this.layerName = new StringBuffer().append(ownerName).append(".").append(tableName).toString();
        try {
            this.geometryColumnName = istr.readString("geometryColumnName");
        } catch (IlvFieldNotFoundException ex2) {
            // ignored
        }
    }
    
    // Reads extent
    this.size = istr.readRect("size");
    
    // Initial coordinates are computed once the tile size is read

    try {
        this.xDimensionName = istr.readString("xDimensionName");
    } catch (IlvFieldNotFoundException ex) {
        this.xDimensionName = null;
    }
    
    try {
        this.yDimensionName = istr.readString("yDimensionName");
    } catch (IlvFieldNotFoundException ex) {
        this.yDimensionName = null;
    }
    
    // The tile size must be read before computeExtents, which uses it to build the tile origin.
    this.tileWidth = istr.readFloat("tileWidth");
    this.tileHeight = istr.readFloat("tileHeight");

    // Computes initial coordinates
    try {
        computeExtents();
    } catch (SQLException ex) {
        throw new IlvReadFileException(ex.getMessage());
    }

    // These fields are read after computeExtents. They must stay in the same order as write.
    this.tileGroupingCount = istr.readShort("tilesGrouped");
    this.is816 = istr.readBoolean("is816");

    try {
        this.fetchSize = istr.readInt("fetchSize");
    } catch (IlvFieldNotFoundException ex) {
        this.fetchSize = 10;
    }
    this.clippingRequest = istr.readBoolean("clipRequest");
    
    try {
        this.selectClause = istr.readString("selectClause");
    } catch (IlvFieldNotFoundException ex) {
        this.selectClause = "*";
    }
    try {
        this.fromClause = istr.readString("fromClause");
    } catch (IlvFieldNotFoundException ex) {
        // The default from clause here is the qualified layer name, not the upper-cased table name
        // that prepareQuery uses.
        this.fromClause = new String(this.layerName);
    }
    
    try {
        this.whereClause = istr.readString("whereClause");
    } catch (IlvFieldNotFoundException ex) {
        this.whereClause = "";
    }
    try {
        this.spatialOperator = istr.readString("spatialOperator");
    } catch (IlvFieldNotFoundException ex) {
        this.spatialOperator = "sdo_filter";
    }
    try {
        this.spatialOperatorParams = istr.readString("spatialOperatorParams");
    } catch (IlvFieldNotFoundException ex) {
        this.spatialOperatorParams = "querytype=window";
    }
    // A missing extractor or one of another type is ignored. The fallback reads the single column
    // name stored under the key extractor's own field name.
    this.keyExtractor = null;
    try {
        this.keyExtractor =
            (IlvObjectSDOKeyExtractor)istr.readPersistentObject("keyExtractor");
    } catch (IlvFieldNotFoundException ex) {
        // Ignored
    } catch (ClassCastException ex) {
        // Ignored
    }
    // Try backward compatibility mode
    if (this.keyExtractor == null) {
        try {
            String keyExtractorColumnName = istr.readString("keyExtractorColumnString");
            this.keyExtractor = 
              new IlvDefaultObjectSDOKeyExtractor(keyExtractorColumnName);
        } catch (IlvFieldNotFoundException ex) {
            // Ignored
        }
    }
  }

  /**
   * Returns the default coordinate system used to decode features
   * coordinates.
   */
  public IlvCoordinateSystem getDefaultCoordinateSystem() {
    return defaultCoordinateSystem;
  }

  /**
   * Sets the default coordinate system used to decode features
   * coordinates.
   */
  public void setDefaultCoordinateSystem(IlvCoordinateSystem coordinateSystem) {
    this.defaultCoordinateSystem = coordinateSystem;
  }
}
