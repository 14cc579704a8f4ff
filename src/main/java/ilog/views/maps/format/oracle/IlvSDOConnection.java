package ilog.views.maps.format.oracle;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import oracle.jdbc.driver.OracleDriver;

/**
 * A class which handles database connection parameters (username, password...) and interactions.
 * <p>A single <code>IlvSDOConnection</code> can be used by several <code>IlvSDOLayer</code>s.
 * To do so, these layers must have been previously linked with the connection through
 * the <code>IlvSDOLayer.setConnection</code> method.
 * <br>
 * If the connection string is not known or if the login dialog's appearance is required to be customized,
 * the <code>IlvSDOConnectionFactory</code> method <code>makeConnection</code> will have to be reimplemented and
 * passed to <code>IlvSDOConnection.SetConnectionFactory(factory)</code> at the beginning of the application.
 * @see ilog.views.maps.format.oracle.IlvSDOLayer#setConnection(ilog.views.maps.format.oracle.IlvSDOConnection)
 * @see ilog.views.maps.format.oracle.IlvSDOLayer#getConnection()
 * @see ilog.views.maps.format.oracle.IlvSDOConnectionFactory
 */
public class IlvSDOConnection extends Object implements IlvPersistentObject {
    private Connection connection = null;
    private String url = null;
    private String user = null;
    private String password = null;
    private boolean savingPassword = false;
    private static IlvSDOConnectionFactory connectionFactory = null;
    /**
     * Observers waiting for a connection. createConnection notifies them and then clears the list.
     */
    private Vector pendingObservers = new Vector();
    /**
     * Makes sure the connection factory is asked only once for this object.
     */
    private boolean connectionRequested = false;

    /**
     * Constructs a new
     * <code>IlvSDOConnection</code> with the specified attributes.
     * @param url the Oracle JDBC URL to the database.
     * @param user the user name to use.
     * @param password the associated password.
     */
    public IlvSDOConnection(String url, String user, String password) {
        super();
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * Constructs an
     * <code>IlvSDOConnection</code> from the specified input stream.
     * @param is the input stream.
     * @throws IlvReadFileException if a read error occurs.
     */
    public IlvSDOConnection(IlvInputStream is) throws IlvReadFileException {
        super();
        try {
            // Each field is optional; a missing one leaves its value null.
            url = is.readString("connectionUrl");
        } catch(IlvFieldNotFoundException e) {
            url = null;
        }

        try {
            user = is.readString("connectionUser");
        } catch(IlvFieldNotFoundException e) {
            user = null;
        }

        // A stored password is kept XOR-encoded. Finding one also turns savingPassword on, so it
        // is written again.
        try {
            String password = is.readString("connectionPassword");
            this.password = xorPassword(password);
            savingPassword = true;
        } catch(IlvFieldNotFoundException e) {
            password = null;
            savingPassword = false;
        }
    }

    /**
     * Writes the
     * <code>IlvSDOConnection</code> to the specified output stream.
     * @param os the output stream
     * @throws IOException if a write error occurs.
     */
    public void write(IlvOutputStream os) throws IOException {
        if (url != null)
            os.write("connectionUrl", url);
        if (user != null)
            os.write("connectionUser", user);
        // The password is written only when savingPassword is on, encoded with the same function
        // used when reading.
        if (savingPassword && password != null)
            os.write("connectionPassword", xorPassword(password));
    }
    
    /**
     * The key sequence depends only on the character position, so applying this twice restores the
     * input. The byte key is sign-extended before the XOR, so a negative key also flips the high
     * byte of each char.
     */
    private final String xorPassword(String in) {
        byte passKey = (byte)0xC4;
        int size = in.length();
        char xorTemp;
        String out = "";
        for(int il=0; il < size; il++) {
            xorTemp = (char)(in.charAt(il) ^ passKey);
            out = out + (new Character(xorTemp)).toString();
            // Calculate next key
            passKey = (byte) (3 * passKey + 1);
        }
        return out;
    }


    /**
     * Opens a connection to the database specified by the URL, the username
     * and the password.
     * @return <code>true</code> if the connection is now available, <code>false</code> otherwise (already opened).
     * @throws SQLException if it cannot connect to the database.
     */
    public boolean createConnection() throws SQLException {
        // An open connection is kept; the call returns false instead of reconnecting.
        if (connection != null)
            return false;

        DriverManager.registerDriver(new OracleDriver());
        connection = DriverManager.getConnection(url, user, password);
        // Without savingPassword the password is dropped once used, so a later reconnection has no
        // password.
        if (!savingPassword)
            password = null;
        if (connection != null) {
            // Auto-commit is turned off on every connection opened here.
            connection.setAutoCommit(false);
            int nb = pendingObservers.size();
            for (int iter = 0; iter < nb; iter++) {
                ConnectionObserver obs = (ConnectionObserver) pendingObservers.elementAt(iter);
                // Pending observers get update code 1 once the connection exists and are then
                // removed, so each one is notified once.
                obs.connectionUpdate(this, 1);
            }
            pendingObservers.removeAllElements();
        }
        return true;
    }

    /**
     * Returns the value of the
     * <code>savingPassword</code> flag. When this flag is enabled, the password
     * is saved when writing this connection on an output stream.
     * @return <code>true</code> if the password is saved when writing
     */
    public boolean isSavingPassword() {
        return savingPassword;
    }

    /**
     * Enables/disables the
     * <code>savingPassword</code> flag. When this flag is enabled, the password
     * is saved when writing this connection on an output stream.
     * @param savingPassword the desired connection saving state
     */
    public void setSavingPassword(boolean savingPassword) {
        this.savingPassword = savingPassword;
        // Disabling also clears the password held in memory.
        if (this.savingPassword == false)
            password = null;
    }

    /**
     * Returns the URL used to connect to the database.
     * @return the URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns the username used to connect to the database. In this order:
     * <ul>
     *  <li> Returns the connection user.</li>
     *  <li> Tries to execute the request "SELECT USERNAME FROM USER_USERS" and
     *    returns the result.</li>
     *  <li> Returns <code>null</code>.</li>
     * </ul>
     * @return The username or <code>null</code> if none can be found
     */
    public String getUser() {
        try {
            // When no user was set, the user is fetched from an open connection and cached. An
            // absent or closed connection, or an SQL error, gives null.
            if (user == null) {
                Connection con = getConnection();
                if (con == null || con.isClosed())
                    return user;
                Statement stmt = con.createStatement();
                stmt.execute("SELECT USERNAME FROM USER_USERS");
                ResultSet rs = stmt.getResultSet();
                if (rs.next()) {
                    user = rs.getString(1);
                    rs.close();
                    stmt.close();
                }
                return user;
            }
            return user;
        } catch (SQLException e) {
            return null;
        }
    }


    /**
     * Returns the user password, or <code>null</code> if
     * <code>savingPassword</code> is not enabled.
     * @return the user password or <code>null</code>
     * @see ilog.views.maps.format.oracle.IlvSDOConnection#setSavingPassword(boolean)
     */
    public String getPassword() {
        // The password is hidden unless savingPassword is on.
        return savingPassword ? password : null;
    }

    /**
     * Returns the connection or <code>null</code> if it is not established.
     * Please note that this method is not responsible for opening the
     * connection if it has not been done, see {@link #getConnectionOrRegister(ilog.views.maps.format.oracle.ConnectionObserver)}
     * @return the connection or <code>null</code>.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Sets the URL of the database to connect to.
     * @param url The URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets the username to use to connect to the database.
     * @param user The username
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Sets the password used to connect to the database.
     * @param password The password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    // NON API STUFF
    final Connection getConnectionOrRegister(ConnectionObserver observer) {
        // When the connection already exists it is returned without locking.
        Connection conn = getConnection();
        if (conn != null)
            return conn;
        synchronized (this) {
            // The factory is asked only once. If no connection exists afterwards, the observer is
            // queued and null is returned; createConnection notifies it later.
            if (! connectionRequested) {
                GetConnectionFactory().makeConnection(this);
                connectionRequested = true;
            }
            if (connection == null) {
                pendingObservers.addElement(observer);
                return null;
            } else
                return connection;
        }
    }

    public static final IlvSDOConnectionFactory GetConnectionFactory() {
        if (connectionFactory == null) {
            try {
                // The Swing-based factory is chosen when javax.swing.JDialog can be loaded;
                // otherwise the other default factory is used. The choice is made on first use.
                Class.forName("javax.swing.JDialog");
                connectionFactory = new IlvDefaultSDOJConnectionFactory();
            } catch (Exception e) {
                connectionFactory = new IlvDefaultSDOConnectionFactory();
            }
        }
        return connectionFactory;
    }

    /**
     * Sets the connection factory used to create a connection when an
     * <code>IlvSDOConnection</code> has no connection yet.
     * @param factory the factory to be used, which must be an implementation of <code>IlvSDOConnectionFactory</code>
     */
    public static final void SetConnectionFactory(IlvSDOConnectionFactory factory) {
        // Setting null makes the next GetConnectionFactory call choose a default again.
        connectionFactory = factory;
    }

}
