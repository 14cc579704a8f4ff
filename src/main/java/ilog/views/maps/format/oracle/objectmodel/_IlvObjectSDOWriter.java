/*
 * Writes map features into a spatial database table as MDSYS.SDO_GEOMETRY values, can create that
 * table, and maintains the layer's geometry metadata and spatial index. For each feature that is
 * not a point, the append methods walk the geometry and fill two buffers: one with
 * SDO_ELEM_INFO_ARRAY triples and one with ordinates, while the shared offsetCounter tracks the
 * 1-based ordinate offset and the geometry type. writeFeature wraps the result in a PL/SQL block;
 * point features are instead inserted at once with an SDO_POINT_TYPE. Every coordinate written may
 * widen the minX/maxX/minY/maxY extent, which close stores as the layer's dimension array.
 * Auto-commit is turned off, so explicit commits happen only in table creation,
 * writeFeatureIterator, populateIndexes and close.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.jlm.Jlm;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapsProduct;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapArcSegment;
import ilog.views.maps.geometry.IlvMapArcString;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapCircle;
import ilog.views.maps.geometry.IlvMapCircularRing;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapCurveString;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapLinearSegment;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapRingInterface;
import ilog.views.maps.geometry.IlvMapSegment;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.geometry.IlvMapSegmentString;
import ilog.views.maps.internalutil.QueryHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one layer's connection, names and running extent. The buffers, stringValues and
 * offsetCounter are reused from call to call, so a single instance writes one feature at a time.
 */
class _IlvObjectSDOWriter {
	/**
	 * Mutable pair passed down every append call, so nested geometries share one offset and one
	 * type slot.
	 */
	final class _DoubleInt {
		/**
		 * 1-based position in the ordinate array where the next element's first x goes; each
		 * written coordinate pair advances it by 2.
		 */
		public int startingOffset = 0;
		/**
		 * SDO gtype chosen by appendGeometry for the feature being written.
		 */
		public int geomType = 0;
	}

	Connection connection;
	QueryHandler queryHandler;
	String tableName; // table name without the owner
	String owner; // the owner of the table
	String geometryColumn;
	String xDimName;
	String yDimName;
	/**
	 * Chooses between the USER_SDO_* views with four-digit gtypes, and the owner's SDO_*_METADATA
	 * tables with one-digit gtypes.
	 */
	boolean using816;
	boolean unusedFlag = false;
	/**
	 * Set by every writeFeature call; it decides whether attribute columns and values join the
	 * insert.
	 */
	boolean withAttributes = false;
	/**
	 * Reset for each feature; holds the text that getSDOGeometryString returns, or the point
	 * insert that appendPointFeature runs.
	 */
	final StringBuffer insertBuffer = new StringBuffer(4096); // insert buffer
	/**
	 * Reset for each feature in writeFeature; holds the full PL/SQL block that is executed.
	 */
	final StringBuffer plsqlBuffer = new StringBuffer(4096);
	/**
	 * Has an effect only when using816 is true; it then marks rings as outer or inner instead of
	 * using the plain ring types.
	 */
	boolean usingOrderedRings = false; // default is false
	boolean checkingStringAttributes = false;
	/**
	 * Order matters: entry n is bound to the n-th "?" in the SQL being built, so it is cleared
	 * before each statement.
	 */
	final List stringValues = new ArrayList(); // string values bound to the "?" of the SQL being built
	/**
	 * Shared across features; getSDOGeometryString resets startingOffset to 1 for each feature,
	 * and geomType is overwritten.
	 */
	final _DoubleInt offsetCounter = new _DoubleInt();
	/**
	 * Hands the srid to appendPoint, which has no srid parameter; set just before each point
	 * feature is written.
	 */
	private Long pointSrid = null;

	/**
	 * Delegates with no attribute info and no extent corners, so the created table has only the
	 * geometry column and stored bounds are not read.
	 */
	public _IlvObjectSDOWriter(Connection connection, String layerName,
			String geomColumn, String xDimName, String yDimName,
			boolean createLayer) throws SQLException {
		this(connection, layerName, geomColumn, xDimName, yDimName, createLayer, null, null, null);
	}

	public _IlvObjectSDOWriter(Connection connection, String layerName,
			String geomColumn, String xDimName, String yDimName,
			boolean createLayer, IlvAttributeInfoProperty attInfo, IlvCoordinate lp, IlvCoordinate up) throws SQLException {

		// Names are checked before any database work, so a bad argument leaves the connection
		// untouched.
		if (layerName == null)
			throw new IllegalArgumentException("layer name cannot be null");
		if (geomColumn == null)
			throw new IllegalArgumentException(
					"Geometry column name cannot be null");
		if (xDimName == null || yDimName == null)
			throw new IllegalArgumentException("Dimension names cannot be null");

		this.connection = connection;
		// Changes the caller's connection too. From here on nothing is persisted until one of the
		// explicit commits runs.
		this.connection.setAutoCommit(false);
		this.queryHandler = new QueryHandler(connection);
		this.owner = IlvObjectSDOUtil.getOwner(layerName);
		// productReported is static, so this report fires once for all writers in the loaded
		// class.
		if (!_IlvObjectSDOWriter.productReported) {
			Jlm.fireDoublePropertyChanged("Module-Maps",
					IlvMapsProduct.class,
					IlvMapsProduct.getReleaseDate());
			_IlvObjectSDOWriter.productReported = true;
		}
		// When getOwner finds no owner in layerName, the connected user's name from USER_USERS is
		// used; an empty result raises SQLException.
		if (this.owner == null) {
			ResultSet set = queryHandler
					.executeQuery("SELECT USERNAME FROM USER_USERS");
			if (!set.next())
				throw new SQLException("No User Name found.");
			this.owner = set.getString(1);
			set.close();
		}
		// Owner and table name are upper-cased once here, so every later SQL string and metadata
		// comparison uses the upper-case forms.
		this.owner = this.owner.toUpperCase();
		this.tableName = IlvObjectSDOUtil.getUnqualifiedName(layerName).toUpperCase();

		this.geometryColumn = geomColumn.toUpperCase();
		this.xDimName = xDimName;
		this.yDimName = yDimName;
		this.using816 = IlvObjectSDOUtil.IsUsing816(connection);
		// Runs before the metadata lookup below; createLayerTable commits its own work.
		if (createLayer)
			createLayerTable(connection, attInfo);

		// Only when both corners are given: existing metadata bounds are read, seeded into the
		// extent, and possibly rewritten at once.
		if (lp != null && up != null) {
			double xlow = 0;
			double xup = 0;
			double ylow = 0;
			double yup = 0;
			double xtol = 0;
			double ytol = 0;
			IlvObjectSDOLayerMetaData md = IlvObjectSDOUtil.GetLayerMetaData(connection, tableName, null, null, null);
			if (md != null) {
				IlvObjectSDODimElement[] elements = md.getDimElements();
				String xd = xDimName.toUpperCase();
				String yd = yDimName.toUpperCase();
				// Takes the bounds and tolerance of the dimension elements whose names equal the x
				// and y names, ignoring case; when none match, the values stay 0.
				for (int i = 0; i < elements.length; i++) {
					if (((xd == null && i == 0) || 
							(xd != null && elements[i].getDimName().toUpperCase().equals(xd)))) {
						xlow = elements[i].getLowerBound();
						xup = elements[i].getUpperBound();
						xtol = elements[i].getTolerance();
					}
					if (((yd == null && i == 1) || 
							(yd != null && elements[i].getDimName().toUpperCase().equals(yd)))) {
						ylow = elements[i].getLowerBound();
						yup = elements[i].getUpperBound();
						ytol = elements[i].getTolerance();
					}
				}

				// Seeding the extent from the stored bounds makes later coordinates widen the
				// existing extent, not the -1..1 default.
				this.minX = xlow;
				this.maxX = xup;
				this.minY = ylow;
				this.maxY = yup;
				// update records whether any corner moved a bound; only then is the metadata
				// rewritten.
				boolean update = false;
				if (lp.x < xlow) {
					this.minX = lp.x;
					update = true;
				}
				if (up.x > xup) {
					this.maxX = up.x;
					update = true;
				}
				if (lp.y > yup) {
					this.maxY = lp.y;
					update = true;
				}
				if (up.y < ylow) {
					this.minY = up.y;
					update = true;
				}
				if (update) {
					double tol = 0;
					// A single tolerance is used for both axes: x's when the two differ by less
					// than 0.00001, otherwise 1e-10. Example: 0.005 and 0.005 give 0.005; 0.005
					// and 0.05 give 1e-10; 0 and 0 also give 1e-10.
					if (Math.abs(xtol-ytol) < 0.00001)
						tol = xtol;
					if (tol == 0)
						tol = 0.0000000001;
					// Rewrites the metadata row with the widened extent and no srid, then commits
					// and disposes the query handler, as close always does.
					close(tol, null);
				}
			}
		}

	}

	// Create the layer in the database
	private final void createLayerTable(Connection connection,
			IlvAttributeInfoProperty info) throws SQLException {
		ResultSet set;

		// The geometry column comes first. Attribute columns follow in info order, which
		// appendAttributeValue later matches value by value.
		String sql = "create table " + tableName + "\n" + "("
				+ geometryColumn.toUpperCase() + " MDSYS.SDO_GEOMETRY ";

		if (info != null) {
			try {
				int acount = info.getAttributesCount();
				for (int i = 0; i < acount; ++i) {
					sql += " , ";
					Class cls = info.getAttributeClass(i);
					String ainfo = info.getAttributeName(i);
					sql += ainfo + " ";
					// isAssignableFrom is true when cls is the named class or one of its
					// supertypes. String maps to VARCHAR2(512), integer and boolean to INTEGER
					// (booleans are written as 1/0), and double to NUMBER. A class matching none
					// of these gets a column name with no type.
					if (cls.isAssignableFrom(Class
							.forName("ilog.views.maps.attribute.IlvStringAttribute")))
						sql += "VARCHAR2(512)";
					else if (cls.isAssignableFrom(Class
							.forName("ilog.views.maps.attribute.IlvIntegerAttribute"))
							|| cls.isAssignableFrom(Class
									.forName("ilog.views.maps.attribute.IlvBooleanAttribute")))
						sql += "INTEGER";
					else if (cls.isAssignableFrom(Class
							.forName("ilog.views.maps.attribute.IlvDoubleAttribute")))
						sql += "NUMBER";
				}
			} catch (ClassNotFoundException e) {
				throw new SQLException("ClassNotFoundException : "
						+ e.getMessage());
			}
		}

		sql += ")\n";

		set = queryHandler.executeQuery(sql);
		set.close();
		// Without the USER_SDO_GEOM_METADATA view, create the metadata table if it is missing.
		if (!using816) {
			boolean exitst = IlvObjectSDOUtil
					.CheckMetadataTableExistence(connection, owner);
			if (!(exitst))
				set = queryHandler
						.executeQuery("create table SDO_GEOM_METADATA (TABLE_NAME   VARCHAR2(30),COLUMN_NAME  VARCHAR2(30), DIMINFO  MDSYS.SDO_DIM_ARRAY)");
		}
		set.close();
		// Needed because auto-commit was turned off in the constructor.
		this.connection.commit();

	}

	/**
	 * Returns OWNER.TABLE; both parts were upper-cased by the constructor.
	 */
	public final String getLayerName() {
		if (owner == null)
			return tableName;
		return owner + "." + tableName;
	}

	/**
	 * Comes from the query handler, which was built on the connection given to the constructor.
	 */
	public final Connection getConnection() {
		return this.queryHandler.getConnection();
	}

	/**
	 * Appends one value as SQL text. Classes are tested in the order string, integer, double,
	 * boolean, and attValue is cast to the class that matched. A class matching none of them
	 * appends nothing.
	 */
	private final static void appendAttributeValue(StringBuffer buffer,
			Class attClass, IlvFeatureAttribute attValue, List values)
			throws ClassNotFoundException {
		if (attClass
				.isAssignableFrom(Class
						.forName("ilog.views.maps.attribute.IlvStringAttribute"))) {
			String stringval = ((IlvStringAttribute) attValue).getString();
			if (stringval != null) {
				// Strings become placeholders and are added to values in placeholder order. A null
				// string is written as the literal NULL and adds no entry.
				buffer.append("?");
				values.add(stringval);
			} else
				buffer.append("NULL");
		} else if (attClass
				.isAssignableFrom(Class
						.forName("ilog.views.maps.attribute.IlvIntegerAttribute")))
			buffer.append(((IlvIntegerAttribute) attValue).getValue());
		else if (attClass
				.isAssignableFrom(Class
						.forName("ilog.views.maps.attribute.IlvDoubleAttribute")))
			buffer.append(((IlvDoubleAttribute) attValue).getValue());
		else if (attClass
				.isAssignableFrom(Class
						.forName("ilog.views.maps.attribute.IlvBooleanAttribute"))) {
			// Booleans become 1 or 0, matching the INTEGER column that createLayerTable declares.
			if (((IlvBooleanAttribute) attValue).isTrue())
				buffer.append(1);
			else
				buffer.append(0);
		}
	}

	public final void setUsingOrderedRings(boolean order) {
		this.usingOrderedRings = order;
	}

	/**
	 * Returns true when the rings are generated as ordered elements.
	 * 
	 * @return true when the rings are generated as ordered elements.
	 */
	public final boolean isUsingOrderedRings() {
		return this.usingOrderedRings;
	}

	/**
	 * @return whether the string attribute values are checking.
	 */
	public final boolean isCheckingStringAttributes() {
		return checkingStringAttributes;
	}

	/**
	 * Sets whether string attributes must be checked. String values are bound
	 * as parameters and stored as given, whatever this flag.
	 */
	public final void setCheckingStringAttributes(boolean checking) {
		this.checkingStringAttributes = checking;
	}

	/**
	 * Updates set of attributes for the feature with value stored under index
	 * keyPos in the set of attributes.
	 * 
	 * @param attributes
	 *            the IlvFeaturesAttributeProperty holding new values for the
	 *            feature's attributes
	 * @param keyPos
	 *            the index in the set of attributes for which value used to
	 *            retrieve set of feature's attributes. Must not be negative.
	 * 
	 */
	public final void updateFeatureAttributes(
			IlvFeatureAttributeProperty attributes, int keyPos)
			throws SQLException, ClassNotFoundException {
		// keyPos is also passed to the attribute property and its info; only negative values are
		// rejected here.
		if (attributes == null)
			throw new IllegalArgumentException(
					"The attribute property parameter can not be null.");

		if (keyPos < 0)
			throw new IllegalArgumentException(
					"The keyPos should be greater than 0");

		IlvFeatureAttribute oldvalue = attributes.getAttribute(keyPos);
		String keyName = (attributes).getInfo().getAttributeName(keyPos);
		Class cls = (attributes).getInfo().getAttributeClass(keyPos);
		ResultSet res;

		StringBuffer sql = new StringBuffer(2048);
		// stringValues is shared, so the previous statement's bindings must go before new
		// placeholders are added.
		stringValues.clear();
		sql.append("UPDATE " + tableName + " SET ");
		// Copy the attribute list.
		int natt = (attributes).getInfo().getAttributesCount();

		boolean first = true;
		// Every attribute except the key goes into SET. Example: NAME (string "Paris"), ID
		// (integer 7) and POP (double 12.5) with keyPos 1 give "UPDATE T SET NAME = ?,POP = 12.5
		// WHERE ID = 7", and stringValues becomes ["Paris"].
		for (int i = 0; i < natt; i++) {
			if (i != keyPos) {
				if (!first)
					sql.append(",");
				first = false;
				sql.append((attributes).getInfo().getAttributeName(i));
				sql.append(" = ");
				appendAttributeValue(sql, (attributes).getInfo()
						.getAttributeClass(i), attributes.getAttribute(i),
						stringValues);
			}
		}
		// The key value is appended last, so its bound string, if any, is last in stringValues,
		// matching the placeholder order.
		sql.append(" WHERE " + keyName + " = ");
		appendAttributeValue(sql, cls, oldvalue, stringValues);

		// No commit follows; the change becomes permanent at the next commit on this connection.
		res = queryHandler.executeQuery(sql.toString(), stringValues);
		res.close();
		res = null;
	}

	/**
	 * Updates value for the feature's attribute fattName in the rows whose
	 * key attribute keyName has the old value.
	 * 
	 * @param keyName
	 *            the key name for which value used to retrieve set of feature's
	 *            attributes
	 * @param oldvalue
	 *            the old key value used to retrieve set of feature's attributes
	 * @param fattName
	 *            the name of the feature's attribute whose value must be
	 *            updated
	 * @param newvalue
	 *            the new value of the feature's attribute
	 */
	public final void updateFeatureAttribute(String keyName,
			IlvFeatureAttribute oldvalue, String fattName,
			IlvFeatureAttribute newvalue) throws SQLException,
			ClassNotFoundException {
		if (keyName == null || fattName == null || oldvalue == null
				|| newvalue == null)
			throw new IllegalArgumentException(
					"All the parameters should be provided.");

		// Classes come from the runtime objects, so each value is cast to its own type. Example:
		// "UPDATE T SET NAME = ? WHERE ID = 3" binds only the new name.
		Class cls = oldvalue.getClass();
		ResultSet res;

		StringBuffer sql = new StringBuffer(1024);
		stringValues.clear();
		sql.append("UPDATE " + tableName + " SET " + fattName + " = ");
		appendAttributeValue(sql, newvalue.getClass(), newvalue,
				stringValues);
		sql.append(" WHERE " + keyName + " = ");
		appendAttributeValue(sql, cls, oldvalue, stringValues);

		res = this.queryHandler.executeQuery(sql.toString(), stringValues);
		res.close();
		res = null;
	}

	/**
	 * Writes one feature and does not commit. For a point, getSDOGeometryString has already run
	 * the insert and returns null.
	 */
	public void writeFeature(IlvMapFeature feature, boolean withAtt, Long srid)
			throws SQLException, ClassNotFoundException {
		this.withAttributes = withAtt;
		String pstmtStr = this.getSDOGeometryString(feature, srid);
		if (pstmtStr == null)
			return;

		plsqlBuffer.setLength(0);
		plsqlBuffer
				.append("declare\n  v MDSYS.SDO_ORDINATE_ARRAY;\n begin \n  v:= MDSYS.SDO_ORDINATE_ARRAY");
		plsqlBuffer.append(pstmtStr);
		plsqlBuffer.append(" end;\n");
		// stringValues was filled by getSDOGeometryString in the same order as the insert's
		// placeholders.
		ResultSet set = queryHandler.executeQuery(plsqlBuffer.toString(), stringValues);
		set.close();
	}

	/**
	 * Returns the number of features written, points included. A null iterator returns 0 without
	 * committing or closing.
	 */
	public int writeFeatureIterator(IlvMapFeatureIterator it, boolean withAtt,
			Long srid) throws Exception {
		int counter = 0;
		if (it == null)
			return counter;
		IlvMapFeature feature = it.getNextFeature();
		while (feature != null) {
			writeFeature(feature, withAtt, srid);
			feature = it.getNextFeature();
			counter++;
		}
		// Commits the inserts. close then stores the extent gathered from every feature with a
		// 1e-10 tolerance and disposes the query handler.
		queryHandler.commit();
		close(0.0000000001, srid);
		return counter;
	}

	/**
	 * Converts the map feature to database format
	 */
	protected final String getSDOGeometryString(IlvMapFeature feature, Long srid)
			throws ClassNotFoundException, SQLException {
		IlvMapGeometry mapGeometry;
		// Both shared collections are reset so text and bindings from the previous feature are not
		// reused.
		insertBuffer.setLength(0);
		stringValues.clear();
		mapGeometry = feature.getGeometry();

		// Column list: the geometry column, then each attribute name in info order; the values at
		// the end use the same order.
		String sql2 = "(" + geometryColumn;
		if (withAttributes) {
			IlvAttributeProperty attributes = feature.getAttributes();
			if (attributes != null) {
				IlvAttributeInfoProperty info = attributes.getInfo();
				if (info != null) {
					int acount = info.getAttributesCount();
					for (int i = 0; i < acount; ++i)
						sql2 += "," + info.getAttributeName(i);
				}
			}
		}
		StringBuffer buffer = new StringBuffer(2048);
		StringBuffer buffer2 = new StringBuffer(8192);
		// Offsets are 1-based and restart for every feature, because each feature has its own
		// ordinate array v.
		offsetCounter.startingOffset = 1;
		// Points are inserted at once by appendPointFeature with an SDO_POINT_TYPE; returning null
		// tells writeFeature to skip the block.
		if (mapGeometry instanceof IlvMapPoint) {
			this.pointSrid = srid;
			appendPointFeature(feature, buffer, buffer2, offsetCounter);
			return null;
		}
		// buffer receives the element-info triples, buffer2 the ordinates; appendGeometry also
		// sets geomType.
		appendGeometry(mapGeometry, buffer, buffer2, offsetCounter);
		// Example: line (0,0)-(1,1), using816, no srid, no attributes gives
		// "(0.0,0.0,1.0,1.0);\ninsert into OWNER.T(GEOM) values (MDSYS.SDO_GEOMETRY(2002,
		// NULL,NULL,MDSYS.SDO_ELEM_INFO_ARRAY(1,2,1), v));\n".
		insertBuffer.append("(" + buffer2 + ");\n" + "insert into " + owner
				+ "." + tableName + sql2 + ") values (MDSYS.SDO_GEOMETRY("
				+ offsetCounter.geomType);
		if (srid != null)
			insertBuffer.append("," + srid.toString());
		else
			insertBuffer.append(", NULL");
		insertBuffer.append(",NULL,MDSYS.SDO_ELEM_INFO_ARRAY(" + buffer
				+ "), v)");

		// Each value is preceded by a comma, so it follows the geometry value in column-list
		// order.
		if (withAttributes) {
			IlvFeatureAttributeProperty attributes = feature.getAttributes();
			if (attributes != null) {
				IlvAttributeInfoProperty info = (attributes).getInfo();
				if (info != null) {
					int acount = info.getAttributesCount();
					for (int i = 0; i < acount; ++i) {
						insertBuffer.append(",");
						appendAttributeValue(insertBuffer, info
								.getAttributeClass(i),
								attributes.getAttribute(i),
								stringValues);
					}
				}
			}
		}

		insertBuffer.append(");\n");
		return insertBuffer.toString();
	}

	/**
	 * Converts the map geometry to database format
	 */
	private final void appendGeometry(IlvMapGeometry value,
			StringBuffer stringBuffer, StringBuffer stringBuffer2,
			_DoubleInt stride) {

		// Sets the gtype, four-digit with using816 and one-digit otherwise, then dispatches.
		// Points never arrive here, because getSDOGeometryString and appendCollection handle them
		// first; other types raise IllegalArgumentException.
		if (value instanceof IlvMapLineString) {
			stride.geomType = (this.using816 ? 2002 : 2);
			appendLineString((IlvMapLineString) value, stringBuffer,
					stringBuffer2, stride);
		} else if (value instanceof IlvMapPolygon) {
			stride.geomType = (this.using816 ? 2003 : 3);
			appendPolygon((IlvMapPolygon) value, stringBuffer, stringBuffer2,
					stride);
		} else if (value instanceof IlvMapMultiPoint) {
			stride.geomType = (this.using816 ? 2005 : 5);
			appendMultiPoint((IlvMapMultiPoint) value, stringBuffer,
					stringBuffer2, stride);
		} else if (value instanceof IlvMapArcString) {
			stride.geomType = (this.using816 ? 2002 : 2);
			appendArcString((IlvMapArcString) value, stringBuffer, stringBuffer2,
					stride);
		} else if (value instanceof IlvMapCurveString) {
			stride.geomType = (this.using816 ? 2002 : 2);
			appendCurveStringGeometry((IlvMapCurveString) value, stringBuffer,
					stringBuffer2, stride);
		} else if (value instanceof IlvMapCircle) {
			stride.geomType = (this.using816 ? 2003 : 3);
			appendCircle((IlvMapCircle) value, stringBuffer, stringBuffer2,
					stride);
		} else if (value instanceof IlvMapMultiCurve) {
			stride.geomType = (this.using816 ? 2006 : 6);
			appendMultiCurve((IlvMapMultiCurve) value, stringBuffer,
					stringBuffer2, stride);
		} else if (value instanceof IlvMapMultiArea) {
			// A multi-area gets 2004 (4), the same type the collection branch uses, when any
			// polygon has interior rings, and 2007 (7) otherwise. The scan casts every area to
			// IlvMapPolygon.
			boolean noInteriorRing = true;
			IlvMapMultiArea multiArea = (IlvMapMultiArea) value;
			int areaCount = multiArea.getCardinal();
			for (int i = 0; i < areaCount; i++) {
				if (((IlvMapPolygon) multiArea.getArea(i))
						.getInteriorRingCount() > 0) {
					noInteriorRing = false;
					stride.geomType = (this.using816 ? 2004 : 4);
					break;
				}
			}
			if (noInteriorRing)
				stride.geomType = (this.using816 ? 2007 : 7);
			appendMultiArea(multiArea, stringBuffer, stringBuffer2,
					stride);
		} else if (value instanceof IlvMapGeometryCollection) {
			stride.geomType = (this.using816 ? 2004 : 4);
			appendCollection((IlvMapGeometryCollection) value, stringBuffer,
					stringBuffer2, stride);
		} else {
			throw new IllegalArgumentException("Unknown geometry " + value);
		}
	}

	/**
	 * Builds and runs the insert for a point feature on its own, outside the PL/SQL block. Only
	 * stdotbuf receives text, namely the whole SDO_GEOMETRY constructor.
	 */
	private void appendPointFeature(IlvMapFeature g, StringBuffer sb,
			StringBuffer stdotbuf, _DoubleInt stride)
			throws ClassNotFoundException, SQLException {
		IlvMapPoint point = (IlvMapPoint) g.getGeometry();
		appendPoint(point, sb, stdotbuf, stride);
		this.insertBuffer.setLength(0);
		insertBuffer.append("insert into " + this.tableName + " ("
				+ geometryColumn);

		if (withAttributes) {
			IlvAttributeProperty attributes = g.getAttributes();
			if (attributes != null) {
				IlvAttributeInfoProperty info = attributes.getInfo();
				if (info != null) {
					int acount = info.getAttributesCount();
					for (int i = 0; i < acount; ++i) {
						insertBuffer.append(",");
						insertBuffer.append(info.getAttributeName(i));
					}
				}
			}
		}
		// The geometry constructor is the first value; attribute values follow in the same order
		// as the column names above.
		insertBuffer.append(") values (");
		insertBuffer.append(stdotbuf);

		if (withAttributes) {
			IlvFeatureAttributeProperty attributes = g.getAttributes();
			if (attributes != null) {
				IlvAttributeInfoProperty info = (attributes).getInfo();
				if (info != null) {
					int acount = info.getAttributesCount();
					for (int i = 0; i < acount; ++i) {
						insertBuffer.append(",");
						appendAttributeValue(insertBuffer, info
								.getAttributeClass(i),
								attributes.getAttribute(i),
								stringValues);
					}
				}
			}
		}
		insertBuffer.append(")");
		// stringValues, cleared in getSDOGeometryString, holds only this point's string
		// attributes, in placeholder order.
		this.queryHandler.executeQuery(insertBuffer.toString(), stringValues);
	}

	/**
	 * Running extent of every coordinate written, stored by close. Unless the constructor seeded
	 * it from stored bounds, it starts at -1..1, so the stored extent always contains that square.
	 */
	double minX = -1;
	double maxX = 1;

	double minY = -1;
	double maxY = 1;

	/**
	 * Appends x,y pairs with commas between them and none after the last. withFirstPoint false
	 * skips point 0, which the previous segment already wrote. Example: (0,0),(1,2),(3,4) with
	 * false gives "1.0,2.0,3.0,4.0".
	 */
	private final void appendLineStringCoords(IlvMapLineString ml,
			StringBuffer stdotbuf, boolean withFirstPoint) {
		double x, y;

		int pointCount = ml.getPointCount();
		int nmax = pointCount - 1;
		int nmin = 0;
		if (!withFirstPoint)
			nmin = 1;
		for (int i = nmin; i < pointCount; i++) {
			x = ml.getPoint(i).x;
			y = ml.getPoint(i).y;
			stdotbuf.append(x);
			stdotbuf.append(",");
			stdotbuf.append(y);
			if (i != nmax) {
				stdotbuf.append(",");
			}
			// else-if: a value above maxX is not then compared with minX; the same holds for y.
			if (x > maxX) {
				this.maxX = x;
			} else if (x < minX) {
				minX = x;
			}
			if (y > maxY) {
				maxY = y;
			} else if (y < minY) {
				minY = y;
			}
		}
	}

	/**
	 * Same pairing, trailing-comma rule and extent update as appendLineStringCoords, applied to a
	 * multi-point.
	 */
	private final void appendMultiPointCoords(IlvMapMultiPoint ml,
			StringBuffer stdotbuf, boolean withFirstPoint) {
		double x, y;

		int pointCount = ml.getPointCount();
		int nmax = pointCount - 1;
		int nmin = 0;
		if (!withFirstPoint)
			nmin = 1;
		for (int i = nmin; i < pointCount; i++) {
			x = ml.getPoint(i).x;
			y = ml.getPoint(i).y;
			stdotbuf.append(x);
			stdotbuf.append(",");
			stdotbuf.append(y);
			if (i != nmax) {
				stdotbuf.append(",");
			}
			if (x > maxX) {
				this.maxX = x;
			} else if (x < minX) {
				minX = x;
			}
			if (y > maxY) {
				maxY = y;
			} else if (y < minY) {
				minY = y;
			}
		}
	}

	/**
	 * Appends one pair with no separator; callers place the commas between calls.
	 */
	private final void appendCoordinate(IlvCoordinate coord, StringBuffer stdotbuf) {
		double x = coord.x;
		double y = coord.y;

		stdotbuf.append(x);
		stdotbuf.append(",");
		stdotbuf.append(y);

		if (x > maxX) {
			this.maxX = x;
		} else if (x < minX) {
			minX = x;
		}
		if (y > maxY) {
			maxY = y;
		} else if (y < minY) {
			minY = y;
		}
	}

	/**
	 * Writes the start point once, then each segment without its first point, since that point
	 * equals the previous end. Each segment adds one triple at the offset where it starts and
	 * advances the offset by the ordinates it added. Returns the number of segments written.
	 */
	private final int appendCurveString(IlvMapCurveString cs,
			StringBuffer stdotbuf, StringBuffer sb, _DoubleInt stride) {
		IlvCoordinate coord = null;
		IlvMapSegment segment;
		IlvMapLineString ml;
		IlvMapArcSegment arcSeg;
		int cardinal = 0;
		int count = cs.getSegmentCount();
		coord = cs.getStartPoint();
		appendCoordinate(coord, stdotbuf);

		for (int i = 0; i < count; i++) {
			stdotbuf.append(",");

			segment = cs.getSegment(i);

			if (segment instanceof IlvMapLineString) {
				ml = (IlvMapLineString) segment;
				appendLineStringCoords(ml, stdotbuf, false);
				sb.append(stride.startingOffset);
				sb.append(",2,1");
				// Advances by twice the segment count, one pair per point written after the shared
				// start.
				stride.startingOffset += ml.getSegmentCount() * 2;
				cardinal++;
			} else if (segment instanceof IlvMapLinearSegment) {
				coord = segment.getEndPoint();
				appendCoordinate(coord, stdotbuf);
				sb.append(stride.startingOffset);
				sb.append(",2,1");
				stride.startingOffset += 2;
				cardinal++;
			} else if (segment instanceof IlvMapArcSegment) {
				arcSeg = (IlvMapArcSegment) segment;
				coord = arcSeg.getIntermediatePoint();
				appendCoordinate(coord, stdotbuf);
				stdotbuf.append(",");
				coord = arcSeg.getEndPoint();
				appendCoordinate(coord, stdotbuf);
				sb.append(stride.startingOffset);
				sb.append(",2,2");
				stride.startingOffset += 4;
				cardinal++;
			} else if (segment instanceof IlvMapArcString) {
				IlvMapArcString arcStr = (IlvMapArcString) segment;
				StringBuffer otbuf = new StringBuffer(32);
				// A null stride makes appendArcStringCoords write no triple and leave the offset
				// alone; this branch writes and advances both itself.
				appendArcStringCoords(arcStr, stdotbuf, otbuf, null, false);
				sb.append(stride.startingOffset);
				sb.append(",2,2");
				stride.startingOffset += arcStr.getSegmentCount() * 4;
				cardinal++;
			} else {
				throw new IllegalArgumentException("UNKNOWN GEOMETRY "
						+ segment.getClass().getName());
			}
			// Commas only between triples; the caller's header already ends with a comma.
			if (i < count - 1) {
				sb.append(",");

			}

		}
		return cardinal;
	}

	/**
	 * With withStartPoint, writes the start point, then each arc's intermediate and end points.
	 * Given sb and stride, it adds one offset,2,2 triple and 4 ordinates per arc, leaving the
	 * start point's 2 to the caller. Example: 3 arcs from offset 1 write "1,2,2" and reach 13;
	 * appendArcString's +2 makes 15.
	 */
	private final void appendArcStringCoords(IlvMapArcString cs,
			StringBuffer stdotbuf, StringBuffer sb, _DoubleInt stride,
			boolean withStartPoint) {
		IlvCoordinate coord = null;
		IlvMapArcSegment arcSeg;

		// An arc string with no segments writes nothing, not even its start point.
		if (cs.getSegmentCount() > 0) {
			boolean mvComma = false;
			if (withStartPoint) {
				coord = cs.getStartPoint();
				appendCoordinate(coord, stdotbuf);
				mvComma = true;
			}

			// mvComma puts a comma before every arc except the first when no start point was
			// written.
			for (int i = 0; i < cs.getSegmentCount(); i++) {
				if (mvComma)
					stdotbuf.append(",");
				mvComma = true;
				arcSeg = cs.getArcSegment(i);
				coord = arcSeg.getIntermediatePoint();
				appendCoordinate(coord, stdotbuf);
				stdotbuf.append(",");
				coord = arcSeg.getEndPoint();
				appendCoordinate(coord, stdotbuf);
			}
			if (sb != null && stride != null) {
				sb.append(stride.startingOffset);
				sb.append(",2,2");
				stride.startingOffset += cs.getSegmentCount() * 4;
			}
		}
	}

	/**
	 * Writes one segment string as an element: point receives the ordinates and sb the element
	 * info. Rings use 3, or 5 for a curve string; with using816 and usingOrderedRings, the outer
	 * ring uses 1003/1005 and inner rings 2003/2005. Other segment types write nothing.
	 */
	private final void appendSegment(IlvMapSegment segment, StringBuffer point,
			StringBuffer sb, _DoubleInt stride, boolean isRing,
			boolean outerring) {
		if (segment instanceof IlvMapLineString) {
			IlvMapLineString ls = (IlvMapLineString) segment;
			appendLineStringCoords(ls, point, true);
			if (isRing) {
				int type = 3;
				if (this.using816 && usingOrderedRings)
					if (outerring)
						type = 1003;
					else
						type = 2003;
				sb.append(stride.startingOffset + "," + type + ",1");
			} else
				sb.append(stride.startingOffset + ",2,1");
			// All points were written, so the offset advances by two ordinates per point.
			stride.startingOffset += ls.getPointCount() * 2;
		} else if (segment instanceof IlvMapArcString) {
			IlvMapArcString as = (IlvMapArcString) segment;
			StringBuffer otbuf = new StringBuffer(32);
			if (isRing) {
				int type = 3;
				if (this.using816 && usingOrderedRings)
					if (outerring)
						type = 1003;
					else
						type = 2003;
				// The triple is written before the coordinates. otbuf only takes
				// appendArcStringCoords' own triple so it is not written twice, while stride still
				// advances by 4 per arc.
				sb.append(stride.startingOffset + "," + type + ",2");
			} else
				sb.append(stride.startingOffset + ",2,2");
			appendArcStringCoords(as, point, otbuf, stride, true);
			// Adds the start point's 2 ordinates, which appendArcStringCoords wrote but did not
			// count.
			stride.startingOffset += 2;
		} else if (segment instanceof IlvMapCurveString) {
			IlvMapCurveString cs = (IlvMapCurveString) segment;
			if (isRing) {
				int type = 5;
				if (this.using816 && usingOrderedRings)
					if (outerring)
						type = 1005;
					else
						type = 2005;
				// The header carries the segment count and ends with a comma, because
				// appendCurveString appends the subelement triples right after it.
				sb.append(stride.startingOffset + "," + type + ","
						+ cs.getSegmentCount() + ",");
			} else
				sb.append(stride.startingOffset + ",4,"
						+ cs.getSegmentCount() + ",");
			appendCurveString(cs, point, sb, stride);
			// Accounts for the start point, which appendCurveString's offset updates leave out.
			stride.startingOffset += 2;
		}
	}

	/**
	 * stringBuffer2 receives the element info and stdotbuf the ordinates, matching
	 * appendGeometry's argument order.
	 */
	private final void appendCollection(IlvMapGeometryCollection collection,
			StringBuffer stringBuffer2, StringBuffer stdotbuf, _DoubleInt stride) {
		IlvMapGeometry g = null;
		IlvMapPoint p = null;

		int size = collection.getSubElementCount();
		for (int i = 0; i < size; i++) {

			g = collection.getSubElement(i);
			// A point member is one element with a single ordinate pair, so the offset advances by
			// 2.
			if (g instanceof IlvMapPoint) {
				stringBuffer2.append(stride.startingOffset + ",1,1");
				p = (IlvMapPoint) g;
				appendCoordinate(p.getPoint(), stdotbuf);
				stride.startingOffset += 2;
			} else {
				// appendGeometry overwrites geomType with the member's own type; restoring it
				// keeps the collection's 4/2004.
				int geomType = stride.geomType;
				appendGeometry(g, stringBuffer2, stdotbuf, stride);
				stride.geomType = geomType;
			}

			// Separators go into both buffers between members, so each buffer reads as one
			// comma-separated list.
			if (i < size - 1) {
				stdotbuf.append(",");
				stringBuffer2.append(",");
			}

		}
	}

	/**
	 * Each polygon is appended in turn with the shared offset, so elements are numbered across the
	 * whole multi-area.
	 */
	private final void appendMultiArea(IlvMapMultiArea multiArea,
			StringBuffer sb, StringBuffer stdotbuf, _DoubleInt stride) {

		IlvMapArea area;
		IlvMapPolygon p;
		int size = multiArea.getCardinal();
		for (int i = 0; i < size; i++) {
			area = multiArea.getArea(i);
			// Non-polygon areas are rejected, although appendGeometry's gtype scan has already
			// cast every area to IlvMapPolygon.
			if (!(area instanceof IlvMapPolygon)) {
				throw new IllegalArgumentException("Not a polygon geometry "
						+ area);
			} else {
				p = (IlvMapPolygon) area;
				appendPolygon(p, sb, stdotbuf, stride);
			}
			if (i < size - 1) {
				stdotbuf.append(",");
				sb.append(",");
			}

		}
	}

	/**
	 * Writes the exterior ring (index 0) and then each interior ring as separate elements. i == 0
	 * marks the outer ring for the ordered ring types.
	 */
	private final void appendPolygon(IlvMapPolygon polygon, StringBuffer sb,
			StringBuffer stdotbuf, _DoubleInt stride) {
		IlvMapRingInterface ring = null;
		int nring = polygon.getInteriorRingCount();
		for (int i = 0; i < nring + 1; i++) {
			if (i == 0)
				ring = polygon.getExteriorRing();
			else
				ring = polygon.getInteriorRing(i - 1);
			// A null ring ends the polygon early; rings after it are not written.
			if (ring == null)
				break;
			if (ring instanceof IlvMapSegmentRing) {
				IlvMapSegmentString ss = (IlvMapSegmentString) ring
						.getOutline();
				appendSegment(ss, stdotbuf, sb, stride, true, i == 0);
			} else if (ring instanceof IlvMapCircularRing) {
				IlvMapCircle ca = null;
				ca = (IlvMapCircle) ring.getOutline();
				StringBuffer otbuf = new StringBuffer(32);
				sb.append(stride.startingOffset);
				if (this.using816 && usingOrderedRings)
					if (i == 0)
						sb.append(",1003,4");
					else
						sb.append(",2003,4");
				else
					sb.append(",3,4");
				appendCircle(ca, otbuf, stdotbuf, stride);
			} else
				throw new IllegalArgumentException("Unknown ring");

			// Separators only between rings, none after the last, so appendMultiArea can add its
			// own.
			if (i < nring) {
				sb.append(",");
				stdotbuf.append(",");
			}
		}
	}

	/**
	 * Each curve becomes a non-ring segment element; outerring has no effect when isRing is false.
	 */
	private final void appendMultiCurve(IlvMapMultiCurve multiCurve,
			StringBuffer sb, StringBuffer stdotbuf, _DoubleInt stride) {

		IlvMapCurve curve;
		IlvMapSegment segment;

		int size = multiCurve.getCardinal();
		for (int i = 0; i < size; i++) {
			curve = multiCurve.getCurve(i);
			if (!(curve instanceof IlvMapSegment))
				throw new IllegalArgumentException("Not an IlvMapSegment");
			else {
				segment = (IlvMapSegment) curve;
				appendSegment(segment, stdotbuf, sb, stride, false, true);
			}
			if (i < size - 1) {
				stdotbuf.append(",");
				sb.append(",");
			}
		}
	}

	/**
	 * One triple for the whole line. Example: 3 points at offset 1 give "1,2,1" and move the
	 * offset to 7.
	 */
	private final void appendLineString(IlvMapLineString ml, StringBuffer sb,
			StringBuffer stdotbuf, _DoubleInt stride) {
		sb.append(stride.startingOffset);
		sb.append(",2,1");
		appendLineStringCoords(ml, stdotbuf, true);
		stride.startingOffset += ml.getPointCount() * 2;
	}

	/**
	 * An empty arc string is rejected because appendArcStringCoords would write neither
	 * coordinates nor a triple.
	 */
	private final void appendArcString(IlvMapArcString cs, StringBuffer sb,
			StringBuffer stdotbuf, _DoubleInt stride) {
		if (cs.getSegmentCount() == 0) {
			throw new IllegalArgumentException("The arc string has no segments");
		}
		appendArcStringCoords(cs, stdotbuf, sb, stride, true);
		// Adds the start point's 2 ordinates, which appendArcStringCoords does not count.
		stride.startingOffset += 2;
	}

	private final void appendCurveStringGeometry(IlvMapCurveString cs,
			StringBuffer sb, StringBuffer stdotbuf, _DoubleInt stride) {

		int count = cs.getSegmentCount();
		if (count == 0) {
			throw new IllegalArgumentException(
					"The curve string has no segments");
		}
		// The header and the first subelement share the start offset. Example: one arc then one
		// linear segment from offset 1 give "1,4,2,1,2,2,5,2,1", and the final offset is 9.
		sb.append(stride.startingOffset + ",4," + count + ",");
		appendCurveString(cs, stdotbuf, sb, stride);
		stride.startingOffset += 2;
	}

	/**
	 * A standalone circle uses 1003 with ordered rings and 3 otherwise, then writes three points
	 * on the circle and 6 ordinates.
	 */
	private final void appendCircle(IlvMapCircle circle, StringBuffer sb,
			StringBuffer stdotbuf, _DoubleInt stride) {
		sb.append(stride.startingOffset);
		if (this.using816 && usingOrderedRings)
			sb.append(",1003,4");
		else
			sb.append(",3,4");
		IlvCoordinate coord = circle.getCenter();
		double radius = circle.getRadius();

		IlvCoordinate coord1 = null;
		IlvCoordinate coord2 = null;
		IlvCoordinate coord3 = null;
		IlvCoordinate coord4 = null;

		// Example: centre (10,20), radius 5 gives (15,20), (5,20) and (10,25); coord1 is moved in
		// place to reach each one.
		coord1 = new IlvCoordinate(coord.x, coord.y);

		coord1.x += radius;
		coord2 = new IlvCoordinate(coord1.x, coord1.y);

		coord1.x -= (2 * radius);
		coord3 = new IlvCoordinate(coord1.x, coord1.y);

		coord1.x += radius;
		coord1.y += radius;
		coord4 = new IlvCoordinate(coord1.x, coord1.y);

		appendCoordinate(coord2, stdotbuf);
		stdotbuf.append(",");
		appendCoordinate(coord3, stdotbuf);
		stdotbuf.append(",");
		appendCoordinate(coord4, stdotbuf);

		stride.startingOffset += 6;
		coord = null;
		coord1 = null;
		coord2 = null;
		coord3 = null;
		coord4 = null;
	}

	/**
	 * One triple whose third value is the point count. Example: 3 points at offset 1 give "1,1,3"
	 * and move the offset to 7.
	 */
	private final void appendMultiPoint(IlvMapMultiPoint ml, StringBuffer sb,
			StringBuffer stdotbuf, _DoubleInt stride) {
		sb.append(stride.startingOffset + ",1," + ml.getPointCount());
		appendMultiPointCoords(ml, stdotbuf, true);
		stride.startingOffset += ml.getPointCount() * 2;
	}

	/**
	 * The geometry is a complete SDO_GEOMETRY constructor with an SDO_POINT_TYPE and no element
	 * info or ordinate arrays; sb and stride are not used.
	 */
	private final void appendPoint(IlvMapPoint p, StringBuffer sb,
			StringBuffer point, _DoubleInt stride) {
		IlvCoordinate coord = p.getPoint();
		point.append("MDSYS.SDO_GEOMETRY(");
		point.append(this.using816 ? 2001 : 1);
		double x = coord.x;
		double y = coord.y;
		point.append("," + (pointSrid != null ? pointSrid.toString() : "NULL")
				+ ",MDSYS.SDO_POINT_TYPE(" + x + "," + y + ",NULL),NULL,NULL)");

		// Points widen the extent like every other coordinate, so close covers them too.
		if (x > maxX) {
			this.maxX = x;
		} else if (x < minX) {
			minX = x;
		}
		if (y > maxY) {
			maxY = y;
		} else if (y < minY) {
			minY = y;
		}
	}

	/**
	 * Creates SDO indexes for the type and existing tables of the database.
	 * These indexes will be used during querying the database.
	 * 
	 * @param sdo_level
	 *            the sdo_level that must be used while creating the index.
	 * @param sdo_numtiles
	 *            the sdo_numtiles that must be used while creating the index.
	 * @param index_name
	 *            the index name to be used.
	 * @param table_name
	 *            the table name which must be indexed.
	 * @param column_name
	 *            the column name of the table which must be indexed.
	 * 
	 * @exception java.sql.SQLException
	 *                an error occurs.
	 * 
	 */
	public final void populateIndexes(int sdo_level, int sdo_numtiles,
			String index_name, String table_name, String column_name, int sdo_maxlevel, int sdo_commit_interval, 
			String layer_gtype, String tablespace, 
			String initial, String next, int minextents, int maxextents, int pctincrease,
			String btree_initial, String btree_next, int btree_pctincrease)
			throws SQLException {

		String index_name_txt = new String(index_name);
		ResultSet res = null;

		String sql = null;
		// Finds index metadata rows whose table name contains the unqualified index name; the
		// delete below matches the full name exactly.
		if (this.using816) {
			sql = "select * from USER_SDO_INDEX_METADATA where SDO_INDEX_TABLE like '%"
					+ IlvObjectSDOUtil
							.getUnqualifiedName(index_name_txt) + "%'";
		} else
			sql = "select * from SDO_INDEX_METADATA where SDO_INDEX_TABLE like '%"
					+ IlvObjectSDOUtil
							.getUnqualifiedName(index_name_txt) + "%'";

		res = queryHandler.executeQuery(sql);
		if (res.next()) {
			if (this.using816) {
				sql = "delete from user_sdo_index_metadata where sdo_index_name = '"
						+ index_name_txt + "'\n";
				queryHandler.executeQuery(sql);
			} else {
				sql = "delete from sdo_index_metadata where sdo_index_name = '"
						+ index_name_txt + "'\n";
				queryHandler.executeQuery(sql);
			}
		}
		res.close();
		res = null;

		// Drops an existing index with exactly this name owned by owner, so the create below does
		// not find the name taken.
		sql = "select * from ALL_OBJECTS where object_type = 'INDEX' AND owner = '"
				+ owner
				+ "' AND object_name = '"
				+ index_name_txt
				+ "'\n";
		res = queryHandler.executeQuery(sql);
		if (res.next()) {
			sql = "drop index " + index_name_txt + "\n";
			queryHandler.executeQuery(sql);
		}
		res.close();
		res = null;

		sql = "create index "
				+ index_name_txt
				+ " on "
				+ table_name
				+ "("
				+ column_name
				+ ") \n indextype is mdsys.spatial_index ";
		boolean parameters = false;
		// sdo_level, sdo_numtiles and sdo_maxlevel count only when positive; the other ints count
		// unless -1, and the strings unless null.
		if (sdo_level > 0 || sdo_numtiles > 0 || sdo_maxlevel>0 || sdo_commit_interval != -1
				|| layer_gtype != null || tablespace != null 
				|| initial != null || next != null || minextents != -1
				|| maxextents != -1 || pctincrease != -1 
				|| btree_initial != null || btree_next != null
				|| btree_pctincrease != -1) {
			parameters = true;
		}
		if (parameters)
			sql += "parameters('";
		// Each option after the first is prefixed ", "; the replace below removes the comma left
		// after "parameters('".
		if (sdo_level > 0)
			sql += "sdo_level = " + sdo_level;
		if (sdo_numtiles > 0)
			sql += ", sdo_numtiles = " + sdo_numtiles;
		if (sdo_maxlevel > 0)
			sql += ", sdo_maxlevel = " + sdo_maxlevel;
		if (sdo_commit_interval != -1)
			sql += ", sdo_commit_interval = " + sdo_commit_interval;
		if (layer_gtype != null)
			sql += ", layer_gtype = " + layer_gtype;
		if (tablespace != null)
			sql += ", tablespace = " + tablespace;
		if (initial != null)
			sql += ", initial = " + initial;
		if (next != null)
			sql += ", next = " + next;
		if (minextents != -1)
			sql += ", minextents = " + minextents;
		if (maxextents != -1)
			sql += ", maxextents = " + maxextents;
		if (pctincrease != -1)
			sql += ", pctincrease = " + pctincrease;
		if (btree_initial != null)
			sql += ", btree_initial = " + btree_initial;
		if (btree_next != null)
			sql += ", btree_next = " + btree_next;
		if (btree_pctincrease != -1)
			sql += ", btree_pctincrease = " + btree_pctincrease;
		// Example: sdo_level 0 and sdo_numtiles 8 give "parameters(', sdo_numtiles = 8" before the
		// replace and "parameters('sdo_numtiles = 8')" after it.
		if (parameters)
			sql = sql.replace("parameters(', ", "parameters('") + "')\n";
		res = queryHandler.executeQuery(sql);
		// Index changes become permanent here, since auto-commit is off.
		queryHandler.commit();

	}

	public final void populateIndexes(int sdo_level, int sdo_numtiles,
			String index_name, String table_name, String column_name)
			throws SQLException {
		// Passes 0 for sdo_maxlevel and -1 or null for every later option, so only sdo_level and
		// sdo_numtiles can produce a parameters clause.
		populateIndexes(sdo_level, sdo_numtiles, index_name, table_name,
				column_name, 0, -1, null, null, null, null, 
				-1, -1 /*minextents, maxextents*/,
				-1 /*pctincrease*/, null /* btree_initial */, 
				null /* btree_next */, -1 /* btree_pctincrease */);
	}

	/**
	 * Closes the _IlvObjectSDOWriter.
	 * 
	 * @param tolerance
	 *            the tolerance used to insert values in database
	 */
	public final void close(double tolerance, Long srid)
			throws SQLException {
		String sdodim = null;
		// Without a metadata table the SQLException is raised before anything is deleted.
		boolean exists = IlvObjectSDOUtil.CheckMetadataTableExistence(
				connection, owner);
		if (!(exists))
			throw new SQLException("The metadata table is missing.");

		// Two dimension elements named as given (not upper-cased), holding the running extent and
		// one tolerance for both. Example: "MDSYS.SDO_DIM_ELEMENT('X', -1.0,10.0, 0.005)".
		sdodim = "MDSYS.SDO_DIM_ARRAY( MDSYS.SDO_DIM_ELEMENT('" + xDimName
				+ "', " + minX + "," + maxX + ", " + tolerance + ")," // xcoord
				+ "MDSYS.SDO_DIM_ELEMENT('" + yDimName + "', " + minY + ","
				+ maxY + ", " + tolerance + "))";

		ResultSet set = null;
		String sql = null;

		// delete the previous metadata entry of the table
		if (this.using816) {
			// Every row for this table name is removed, whatever its column, so the insert leaves
			// a single row.
			sql = "delete from USER_SDO_GEOM_METADATA where TABLE_NAME = '"
					+ tableName.toUpperCase() + "'\n";
		} else {
			sql = "delete from " + owner
					+ ".SDO_GEOM_METADATA where TABLE_NAME = '"
					+ tableName.toUpperCase() + "'\n";
		}
		set = queryHandler.executeQuery(sql);
		set.close();

		// insert the new value

		if (this.using816) {
			// Only the USER_SDO_GEOM_METADATA path stores the srid; the owner's table is written
			// with three values and srid is ignored.
			String sridStr = "NULL";
			if (srid != null)
				sridStr = srid.toString();
			sql = "insert into USER_SDO_GEOM_METADATA  values ('" + tableName
					+ "', '" + geometryColumn + "', " + sdodim + ", " + sridStr
					+ ")\n";
		} else {
			sql = "insert into " + owner
					+ ".SDO_GEOM_METADATA " + " values ('" + tableName + "', '"
					+ geometryColumn + "', " + sdodim + ")\n";
		}
		set = queryHandler.executeQuery(sql);
		set.close();
		// Commits the metadata change together with any writes still pending on this connection.
		connection.commit();
		// Disposing the handler is the last step; the constructor's early call to close for
		// widened bounds also ends here.
		queryHandler.dispose();
	}

	/**
	 * Flag indicating whether product modules license information
	 * has been reported.
	 */
	private static boolean productReported = false;

}
