/*
 * Declares a callback receiving a connection and an OK or ERROR status.
 */
package ilog.views.maps.format.oracle;

import java.sql.SQLException;

interface ConnectionObserver {
    final static int OK = 1;
    final static int ERROR = 2;
    public void connectionUpdate(IlvSDOConnection connection, int status)
	throws SQLException;
}
