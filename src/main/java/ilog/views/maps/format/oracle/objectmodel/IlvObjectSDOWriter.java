package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Writes map features into an Oracle Spatial table of the object model,
 * one <code>SDO_GEOMETRY</code> row a feature, and records the layer in the
 * geometry metadata when it is closed.
 */
public class IlvObjectSDOWriter extends _IlvObjectSDOWriter {

	/**
	 * Creates a writer for the specified layer.
	 * @param connection the database connection.
	 * @param layerName the table name, qualified or not by its owner.
	 * @param geomColumn the name of the <code>SDO_GEOMETRY</code> column.
	 * @param xDimName the name of the x dimension.
	 * @param yDimName the name of the y dimension.
	 * @param createLayer whether the table is created.
	 * @param attInfo the attribute columns of a created table, or <code>null</code>.
	 * @param lp the lower corner the layer extent must include, or <code>null</code>.
	 * @param up the upper corner the layer extent must include, or <code>null</code>.
	 */
	public IlvObjectSDOWriter(Connection connection, String layerName,
			String geomColumn, String xDimName, String yDimName,
			boolean createLayer, IlvAttributeInfoProperty attInfo, IlvCoordinate lp, IlvCoordinate up) throws SQLException {
		// All the work is done by _IlvObjectSDOWriter, and this class adds no state. An
		// SQLException raised while the table is set up reaches the caller.
		super(connection, layerName, geomColumn, xDimName, yDimName, createLayer, attInfo, lp, up);
	}
}
