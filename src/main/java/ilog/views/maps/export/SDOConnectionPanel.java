/*
 * Builds a Swing form for Oracle connection parameters and the data model choice, opens an
 * IlvSDOConnection from them, and keeps the names of the layers found in the database. Editing a
 * parameter field re-enables the connect button. Pressing the button registers this panel as the
 * connection factory and creates a fresh connection. createConnection then builds a JDBC URL from
 * the fields and opens it, and updateLayerList queries the layer names for the selected model. The
 * connection, layerNames and the optional file chooser are shared between these steps, and
 * layerNames stays null until a connection exists and its query succeeds.
 */
package ilog.views.maps.export;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvExceptionMessage;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.format.oracle.IlvSDOConnectionFactory;
import ilog.views.maps.format.oracle.IlvSDOUtil;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A simple panel that allows defining all the parameters to establish a
 * connection to an <code>Oracle</code> database using Spatial Data Objects.
 * <p>
 * This panel contains all the controllers to enter parameters for connecting to
 * the database and choose the data model, and it lists the layers available
 * in the database.
 * </p>
 * <p>
 * This panel maintains a reference to the connection object resulting from the
 * user choices.
 * </p>
 */
public class SDOConnectionPanel extends JPanel implements
        IlvSDOConnectionFactory {

    private JTextField userField = new JTextField("");

    private JTextField passwordField = new JPasswordField("");

    /**
     * Its text becomes the subprotocol after "jdbc:oracle:"; the value "oci7" switches
     * createConnection to a URL that holds only the SID.
     */
    private JTextField driverField = new JTextField("thin");

    private JTextField hostField = new JTextField("");

    private JTextField portField = new JTextField("");

    private JTextField sidField = new JTextField("");

    private JButton connectButton = new JButton(IlvMapUtil.getString(
            SDOConnectionPanel.class, "SDOConnectionPanel.ConnectLabel"));

    private JRadioButton objectModelButton = new JRadioButton(IlvMapUtil
            .getString(SDOConnectionPanel.class,
                    "SDOConnectionPanel.ObjectModel"));

    private JRadioButton relationalModelButton = new JRadioButton(IlvMapUtil
            .getString(SDOConnectionPanel.class,
                    "SDOConnectionPanel.RelationalModel"));

    /**
     * Null until the connect button is pressed or makeConnection is called; while it is null,
     * createConnection does nothing and updateLayerList clears the layer names.
     */
    private IlvSDOConnection connection = null;

    /**
     * Optional; when set, it is rescanned after every layer refresh so it picks up the new list.
     */
    private JFileChooser fileChooser;

    /**
     * Holds the result of the last updateLayerList call; null when there is no connection or the
     * query threw an SQLException.
     */
    private String[] layerNames = null;

    // re-enables the connect button whenever a connection parameter is edited
    private DocumentListener documentListener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            connectButton.setEnabled(true);
        }

        public void removeUpdate(DocumentEvent e) {
            connectButton.setEnabled(true);
        }

        public void changedUpdate(DocumentEvent e) {
            connectButton.setEnabled(true);
        }
    };


    /**
     * Returns the stored array itself, so it is null before a successful connection.
     */
    public String[] getLayerList() {
        return layerNames;
    }

    /**
     * Does nothing and throws nothing when no connection object exists; otherwise it fills in the
     * URL, user and password from the fields and lets any SQLException from the connection reach
     * the caller.
     */
    public void createConnection() throws SQLException {
        if (connection != null) {
            String urlPrefix = "jdbc:oracle:"; //$NON-NLS-1$
            String driver = driverField.getText().trim();
            String url;
            // Example: driver "oci7" and SID "orcl" give "jdbc:oracle:oci7:@orcl"; the host and
            // port fields are ignored in this case.
            if (driver.equals("oci7")) //$NON-NLS-1$
                url = (urlPrefix + driver + ":@" + sidField.getText() //$NON-NLS-1$ 
                        .trim());
            else {
                // Example: driver "thin", host "dbhost", port "1521" and SID "orcl" give
                // "jdbc:oracle:thin:@dbhost:1521:orcl".
                url = (urlPrefix
                        + driver
                        + ":@" + hostField.getText().trim() + ":" + portField //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$ 
                        .getText().trim() + ":" + sidField.getText().trim()); //$NON-NLS-1$
            }
            connection.setUrl(url);
            connection.setUser(userField.getText().trim());
            // The password field's text is trimmed like the other fields, so leading and trailing
            // spaces are dropped.
            connection.setPassword(passwordField.getText().trim());
            connection.createConnection();
        }

    }

    /**
     * Creates a <code>SDOConnectionPanel</code> instance.
     */
    public SDOConnectionPanel() {
        JPanel panel = new JPanel();
        JPanel panel1 = new JPanel();
        // Six rows of label and field pairs: user, password, driver, host, port and SID.
        panel.setLayout(new GridLayout(6, 2));
        panel1.setLayout(new FlowLayout());
        // Default values come from the resource bundle and are set before the document listeners
        // are attached, so filling them in does not fire those listeners.
        userField.setText(IlvMapUtil.getString(SDOConnectionPanel.class,
                "SDOConnectionPanel.DefaultUser")); //$NON-NLS-1$
        passwordField.setText(IlvMapUtil.getString(SDOConnectionPanel.class,
                "SDOConnectionPanel.DefaultPassword")); //$NON-NLS-1$
        hostField.setText(IlvMapUtil.getString(SDOConnectionPanel.class,
                "SDOConnectionPanel.DefaultHost")); //$NON-NLS-1$
        portField.setText(IlvMapUtil.getString(SDOConnectionPanel.class,
                "SDOConnectionPanel.DefaultPort")); //$NON-NLS-1$
        sidField.setText(IlvMapUtil.getString(SDOConnectionPanel.class,
                "SDOConnectionPanel.DefaultSID")); //$NON-NLS-1$
        // Only these five fields re-enable the connect button when edited; driverField has no
        // listener.
        userField.getDocument().addDocumentListener(documentListener);
        passwordField.getDocument().addDocumentListener(documentListener);
        hostField.getDocument().addDocumentListener(documentListener);
        portField.getDocument().addDocumentListener(documentListener);
        sidField.getDocument().addDocumentListener(documentListener);
        panel.add(new JLabel(IlvMapUtil.getString(SDOConnectionPanel.class,
                "SDOConnectionPanel.UserLabel"))); //$NON-NLS-1$
        panel.add(userField);
        panel.add(new JLabel(IlvMapUtil.getString(SDOConnectionPanel.class,
                "SDOConnectionPanel.PasswordLabel"))); //$NON-NLS-1$
        panel.add(passwordField);
        panel.add(new JLabel(IlvMapUtil.getString(SDOConnectionPanel.class,
                "SDOConnectionPanel.DriverLabel"))); //$NON-NLS-1$
        panel.add(driverField);
        panel.add(new JLabel(IlvMapUtil.getString(SDOConnectionPanel.class,
                "SDOConnectionPanel.HostLabel"))); //$NON-NLS-1$
        panel.add(hostField);
        panel.add(new JLabel(IlvMapUtil.getString(SDOConnectionPanel.class,
                "SDOConnectionPanel.PortLabel"))); //$NON-NLS-1$
        panel.add(portField);
        panel.add(new JLabel(IlvMapUtil.getString(SDOConnectionPanel.class,
                "SDOConnectionPanel.SIDLabel"))); //$NON-NLS-1$
        panel.add(sidField);
        JPanel panel2 = new JPanel();
        panel2.add(objectModelButton);
        panel2.add(relationalModelButton);
        // The listener refreshes the layer list on any state change of the object model button.
        // Because both buttons share one group, choosing the relational model also changes this
        // button and triggers a refresh.
        ChangeListener modelChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateLayerList();
            }
        };
        objectModelButton.addChangeListener(modelChangeListener);
        ButtonGroup buttonGroup = new ButtonGroup();
        // The object model is the default. Selecting it here fires the change listener, and while
        // the connection is still null that refresh sets layerNames to null.
        objectModelButton.setSelected(true);
        buttonGroup.add(objectModelButton);
        buttonGroup.add(relationalModelButton);
        panel2.setBorder(new TitledBorder(IlvMapUtil.getString(
                SDOConnectionPanel.class, "SDOConnectionPanel.ModelTypeTitle"))); //$NON-NLS-1$
        panel.setBorder((new TitledBorder(IlvMapUtil.getString(
                SDOConnectionPanel.class,
                "SDOConnectionPanel.ConnectionParametersTitle")))); //$NON-NLS-1$
        panel1.add(panel2);
        this.setLayout(new BorderLayout());
        this.add(panel, BorderLayout.NORTH);
        // The model choice sits in the centre, between the connection parameters above and the
        // layer panel below.
        this.add(panel2, BorderLayout.CENTER);
        this.add(chooseLayers(), BorderLayout.SOUTH);
        this.setSize(220, 190);
    }

    /**
     * Refreshes the layers first, then returns a panel holding the connect button with its action
     * listener attached.
     */
    public JPanel chooseLayers() {
        updateLayerList();
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(connectButton, BorderLayout.NORTH);
        connectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Registers this panel through the static SetConnectionFactory before the new
                // connection is created.
                IlvSDOConnection.SetConnectionFactory(SDOConnectionPanel.this);
                // Each press builds a new connection with null arguments; createConnection
                // supplies the URL, user and password afterwards.
                connection = new IlvSDOConnection(null, null, null);
                connection.setSavingPassword(true);
                try {
                    createConnection();
                } catch (Throwable ex) {
                    new IlvExceptionMessage(ex, ex.getMessage());
                }
                updateLayerList();
                // Disabled after each attempt, successful or not, until one of the listened fields
                // is edited again.
                connectButton.setEnabled(false);
            }
        });

        return panel;
    }

    // Update the list of all the available layers from the database.
    private void updateLayerList() {
        if (connection != null) {
            try {
                // The relational and object models are queried through different utility classes;
                // both receive the JDBC connection and the connection's user.
                if (!isObjectModel()) {
                    layerNames = IlvSDOUtil.GetAllLayers(
                            connection.getConnection(), connection.getUser());
                } else {
                    layerNames = IlvObjectSDOUtil.GetAllLayers(connection
                            .getConnection(), connection.getUser(), true);
                }
            } catch (SQLException e) {
                // A query failure is reported and leaves no stale names from an earlier refresh.
                new IlvExceptionMessage(e, e.getMessage());
                layerNames = null;
            }
        } else {
            layerNames = null;
        }

        if (fileChooser != null) {
            fileChooser.rescanCurrentDirectory();
        }
    }

    /**
     * Sets the connection used by this panel.
     */
    public void makeConnection(IlvSDOConnection connection) {
        // Replaces the connection without refreshing layerNames; the list changes only on the next
        // updateLayerList call.
        this.connection = connection;
    }

    /**
     * Returns the <code>IlvSDOConnection</code> that this panel has created.
     * 
     * @see ilog.views.maps.format.oracle.IlvSDOConnection
     */
    public IlvSDOConnection getConnection() {
        return connection;
    }

    /**
     * Returns true if this panel is set to connect as an object model database
     */
    public boolean isObjectModel() {
        return objectModelButton.isSelected();
    }

    /**
     * Defines the file chooser containing this panel.
     */
    public void setFileChooser(JFileChooser chooser) {
        fileChooser = chooser;
    }

    public boolean isConnected() {
        // Requires both the wrapper and the JDBC connection it returns to be non-null.
        return connection != null && connection.getConnection() != null;
    }

}
