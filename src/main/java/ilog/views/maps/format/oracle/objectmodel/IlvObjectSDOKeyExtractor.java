package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.io.IlvPersistentObject;
import ilog.views.maps.format.oracle.IlvSDOException;

import java.sql.ResultSet;

/**
 * Extracts the identifier of a feature from the current row of a
 * <code>ResultSet</code> holding <code>SDO_GEOMETRY</code> objects.
 * @see IlvDefaultObjectSDOKeyExtractor
 */
public interface IlvObjectSDOKeyExtractor
    extends IlvPersistentObject
{
    /**
     * Returns the key of the feature in the current row.
     * @param rset the result set, positioned on a row.
     * @exception IlvSDOException if the key cannot be read.
     */
    public Object extractKey(ResultSet rset)
        throws IlvSDOException;

    /**
     * Tells whether this extractor is saved with the tile loader that uses it.
     */
    public boolean isPersistent();
}
