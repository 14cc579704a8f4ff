package ilog.views.maps.format.oracle;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Signals an error while reading or writing Oracle Spatial data. The feature
 * iterators, key extractors and tile loaders throw it, so that a database
 * error reaches their callers as an <code>IOException</code>.
 */
public class IlvSDOException extends IOException {

    /**
     * Creates an SDO exception with the specified message.
     * @param message The message describing the error.
     */
    public IlvSDOException(String message) {
	super(message);
    }

    /**
     * Creates an SDO exception from an <code>SQLException</code>; the
     * message is that of the SQL exception, which becomes the cause.
     * @param e The database error.
     */
    public IlvSDOException(SQLException e) {
	// The SQL exception is kept as the cause, so getCause returns it to callers that catch the
	// IOException.
	super(e.getMessage(), e);
    }
}
