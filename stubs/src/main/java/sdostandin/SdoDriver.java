/*
 * Stand-in for an Oracle Spatial database server and its JDBC driver: an in-memory database
 * behind a java.sql.Driver. It holds only what the maps library's Oracle Spatial classes call:
 * the statements they issue, answered from the tables they create.
 *
 * URL forms (the name picks one in-memory database; connections with the same name share it):
 *   jdbc:sdostandin:NAME
 *   jdbc:oracle:sdostandin:@HOST:PORT:NAME   (the form SDOConnectionPanel builds when its driver
 *                                           field is "sdostandin"; host and port are ignored)
 * The driver registers itself with DriverManager when its class loads, which the
 * META-INF/services/java.sql.Driver entry makes DriverManager do at its start.
 */
package sdostandin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class SdoDriver implements Driver {

    static final String PREFIX = "jdbc:sdostandin:";
    static final String ORACLE_FORM_PREFIX = "jdbc:oracle:sdostandin:";

    private static final Map<String, SdoDatabase> DATABASES = new HashMap<>();

    static {
        try {
            DriverManager.registerDriver(new SdoDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && (url.startsWith(PREFIX) || url.startsWith(ORACLE_FORM_PREFIX));
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String name;
        if (url.startsWith(PREFIX)) {
            name = url.substring(PREFIX.length());
        } else {
            String rest = url.substring(ORACLE_FORM_PREFIX.length());
            name = rest.substring(rest.lastIndexOf(':') + 1);
            if (name.startsWith("@"))
                name = name.substring(1);
        }
        // Only the user name is checked; any password, or none, is accepted, unlike Oracle, which
        // denies logon without the right password.
        String user = info == null ? null : info.getProperty("user");
        if (name.isEmpty() || user == null || user.trim().isEmpty())
            throw SdoDatabase.error(1017, "invalid username/password; logon denied");
        SdoDatabase db;
        synchronized (DATABASES) {
            db = DATABASES.computeIfAbsent(name.toUpperCase(), SdoDatabase::new);
        }
        return SdoJdbc.connection(new SdoDatabase.Session(db, user.trim().toUpperCase(), url));
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
