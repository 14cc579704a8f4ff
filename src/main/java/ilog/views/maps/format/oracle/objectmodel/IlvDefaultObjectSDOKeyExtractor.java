/*
 * Maps each row of a JDBC result set to a key by reading a single column whose name is matched
 * case-insensitively. On the first extractKey call the column's 1-based index is looked up in the
 * result set metadata and cached, and later calls read that index directly. Every result set
 * passed to one instance must therefore share the same column layout. The column name is the only
 * persisted state.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.format.oracle.IlvSDOException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class IlvDefaultObjectSDOKeyExtractor
    implements IlvObjectSDOKeyExtractor
{
    private String columnName = null;
    
    public IlvDefaultObjectSDOKeyExtractor(String idColumnName)
    {
        if (idColumnName == null)
            throw new IllegalArgumentException("ID Column name is null.");;
        this.columnName = idColumnName;
    }


    /**
     * Zero means the index is not resolved yet; JDBC columns start at 1, so zero never names a
     * real column.
     */
    private int columnIndex = 0;
    
    public IlvDefaultObjectSDOKeyExtractor(IlvInputStream stream)
        throws IlvReadFileException
    {
        this.columnName = stream.readString("keyExtractorColumnString");
    }

    public Object extractKey(ResultSet rset)
        throws IlvSDOException
    {
        if (this.columnIndex == 0) {
            try {
                ResultSetMetaData rsmd = rset.getMetaData();
                int nbColumns = rsmd.getColumnCount();
                // Metadata columns are 1-based, hence i + 1, and the first match wins: for columns
                // ROWID, ID, GEOM and the name "id", the index becomes 2.
                for (int i = 0; i < nbColumns; i++) {
                    if (rsmd.getColumnName(i + 1).equalsIgnoreCase(this.columnName)) {
                        this.columnIndex = i + 1;
                        break;
                    }
                }
            } catch (SQLException e) {
                throw new IlvSDOException(e);
            }
            // Still zero after the scan means no column name matched.
            if (this.columnIndex == 0)
                throw new IlvSDOException("Feature ID column named " + this.columnName + " not found");
        }
        try {
            return rset.getObject(columnIndex);
        } catch (SQLException e) {
            throw new IlvSDOException(e);
        }
    }

    public void write(IlvOutputStream ostr)
        throws IOException
    {
        ostr.write("keyExtractorColumnString",columnName);
    }

    public boolean isPersistent()
    {
        // Returning true makes the tile loader store this extractor in its saved state.
        return true;
    }

    public String getColumnName() {
      return this.columnName;
    }
}
