package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * Layer metadata information class.
 * This class contains the metadata stored for each table in the SDO_GEOM_METADATA table. The metadata
 * are the required theme metadata: name of the user who created the table (owner name), name of the table
 * (table name), the column to use (geometry column), the default projection in which to store the
 * layer (SRID). They also include the metadata view name used to obtain those metadata (DBA_*, ALL_*
 * or USER_*) and, finally, the layer theme extent (dimElements).
 * If the owner name is null, this means that the metadata view considered was USER_SDO_GEOM_METADATA.<br>
 */
public class IlvObjectSDOLayerMetaData implements IlvPersistentObject {
	/**
	 * Constructs a Layer Metadata. 
	 * @param owner The name of the user who owns the spatial table.
	 * @param tableName The name of the table.
	 * @param geometryColumn The name of the column that contains the geometry for this table (layer).
	 * @param srid The default projection for this layer.
	 * @param dimElements An array of <code>IlvObjectSDODimElement</code> that specify the extent and the
	 * dimension of the layer. 
	 */
	public IlvObjectSDOLayerMetaData(String owner, 
									String tableName, 
									String geometryColumn, 
									Long srid,
									IlvObjectSDODimElement[] dimElements) {
		// The array is stored by reference, not copied. metaDataViewName stays null until
		// GetLayerMetaData sets it.
		this.owner = owner;
		this.tableName = tableName;
		this.geometryColumn = geometryColumn;
		this.srid = srid;
		this.dimElements = dimElements;		
	}

	/**
	 * Re-load the metadata previously stored using a call to 
	 * the method <code>write(IlvOutputStream stream)</code>.
	 * @param stream The stream used to read the metadata.
	 * @throws IlvReadFileException
	 */
	public IlvObjectSDOLayerMetaData(IlvInputStream stream) throws IlvReadFileException {
		// ownerName is optional in the stream, because write() omits it when owner is null. A
		// missing field therefore reads back as null.
		try {
			owner = stream.readString("ownerName");	
		} catch (IlvFieldNotFoundException e) {		
			owner = null;
		}
		// tableName and geometryColumn have no fallback, so a missing field propagates out of this
		// constructor.
		tableName = stream.readString("tableName");	
		geometryColumn = stream.readString("geometryColumn");
		// srid and metaDataViewName follow the same omit-when-null rule as owner.
		try {
			srid = new Long(stream.readLong("srid"));
		} catch (IlvFieldNotFoundException e) {
			srid = null;
		}
		try {
			metaDataViewName = stream.readString("metaDataViewName");
		} catch (IlvFieldNotFoundException e) {
			metaDataViewName = null;
		}
		// Elements come back as generic persistent objects, and each must be an
		// IlvObjectSDODimElement or the cast throws ClassCastException.
		IlvPersistentObject[] temp = stream.readPersistentObjects("dimElements");
		dimElements = new IlvObjectSDODimElement[temp.length];
		for (int i=0; i < temp.length; i++) {
			dimElements[i] = (IlvObjectSDODimElement) temp[i];
		}
	}

	/**
	 * @see ilog.views.io.IlvPersistentObject#write(IlvOutputStream)
	 */
	public void write(IlvOutputStream stream) throws IOException {
		// Field names must match those read by the stream constructor. Optional fields are skipped
		// when null so that they read back as null.
		if (owner != null) stream.write("ownerName", owner);
		stream.write("tableName", tableName);
		stream.write("geometryColumn", geometryColumn);
		if (srid != null) stream.write("srid", srid.longValue());
		if (metaDataViewName != null) stream.write("metaDataViewName", metaDataViewName);
		stream.write("dimElements", dimElements);
	}	

	/**
	 * Get the name of the user who owns the corresponding 
	 * layer table. Can be <code>null</code> if the metadata view was USER_SDO_GEOM_METADATA.
	 * @return the name of the owner of the table
	 */
	public String getOwnerName() {
		return owner;
	}

	/**
	 * Get the name of the table used for this layer.
	 * @return the name of the table used for this layer.
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * Get the column used to store the geometry in this layer.
	 * @return the column used to store the geometry in this layer.
	 */
	public String getGeometryColumnName() {
		return geometryColumn;
	}

	/**
	 * Get the default Oracle SRID for the geometries in this
	 * layer. 
	 * @return the default Oracle SRID for the geometries in this
	 * layer. 
	 */
	public Long getSRID() {
		return srid;
	}

	/**
	 * Sets the name of the table owner.
	 */
	public void setOwnerName(String owner) {
		this.owner = owner;
	}

	/**
	 * Sets the name of the table.
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Sets the name of the column that holds the geometry.
	 */
	public void setGeometryColumnName(String geometryColumn) {
		this.geometryColumn = geometryColumn;
	}

	/**
	 * Sets the default Oracle SRID for the geometries in this
	 * layer. 
	 */
	public void setSRID(Long srid) {
		this.srid = srid;
	}

	/**
	 * Sets the extent of the current table.
	 * Warning : no validity check made with geometry's dimension.
	 */
	public void setDimElements(IlvObjectSDODimElement[] dimInfo) {
		// The caller's array is kept as is, and getDimElements hands back this same array, so
		// later changes to it are seen here.
		dimElements = dimInfo;
	}

	/**
	 * Gets the table extent.
	 */
	public IlvObjectSDODimElement[] getDimElements() {
		return dimElements;
	}	

	/**
	 * Returns a textual description of the metadata.
	 */
	public String toString() {
		// A null owner or srid prints as the text null, and dim elements follow with no separator,
		// e.g. ["OWNER" ; "ROADS" ; "GEOM" ; null ; <dims>. dimElements must not be null here.
		String res = new StringBuffer().append("[\""). append(owner).append("\" ; \"").append(tableName).append("\" ; \"").toString();
		res = new StringBuffer().append(res). append(geometryColumn).append("\" ; ").append(srid).append(" ; ").toString();
		for (int i = 0; i < dimElements.length; i++) {
			res = new StringBuffer().append(res). append(dimElements[i].toString()).toString();
		}
		return res;
	}

	private String owner = null;
	private String tableName;
	private String geometryColumn;
	/**
	 * Package-private so GetLayerMetaData can record which view it queried; there is no accessor
	 * for it.
	 */
	String 		metaDataViewName;
	private Long 		srid = null;

	private IlvObjectSDODimElement[] dimElements;
}
