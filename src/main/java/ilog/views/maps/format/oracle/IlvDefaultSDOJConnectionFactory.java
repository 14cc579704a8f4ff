package ilog.views.maps.format.oracle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Default implementation of the {@link IlvSDOConnection} factory.
 */
public class IlvDefaultSDOJConnectionFactory implements IlvSDOConnectionFactory {
    private JDialog dialog = null;
    private JTextField userField = new JTextField();
    /**
     * A password field, so typed characters are masked.
     */
    private JTextField passwordField = new JPasswordField();
    private JTextField urlField = new JTextField();
    private JLabel userLabel = new JLabel("User ");
    private JLabel passwordLabel = new JLabel("Password ");
    private JLabel urlLabel = new JLabel("URL ");
    private JButton connectButton = new JButton("Connect");
    private JButton cancelButton = new JButton("Cancel");
    private JTextArea logArea = new JTextArea("Logs:");
    private JScrollPane logScrollPane = new JScrollPane(logArea);
    private IlvSDOConnection connection = null;

    /**
     * Constructs a default SDOJ connection dialog to let the user enter
     * the SDO connection parameters (URL, user, password).
     */

    public IlvDefaultSDOJConnectionFactory() {
	this.dialog = new JDialog();
	JPanel panel = new JPanel();
	JPanel panelButtons = new JPanel();
	JPanel panelButtonsLogs = new JPanel();
	// Six grid rows for three label/field pairs, as in the AWT version.
	panel.setLayout(new GridLayout(6,2));
	panelButtons.setLayout(new FlowLayout());
	panelButtonsLogs.setLayout(new BorderLayout());
	panel.add(userLabel);
	panel.add(userField);
	panel.add(passwordLabel);
	panel.add(passwordField);
	panel.add(urlLabel);
	panel.add(urlField);
	panelButtons.add(connectButton);
	panelButtons.add(cancelButton);
	dialog.getContentPane().setLayout(new BorderLayout());
	dialog.getContentPane().add(panel, BorderLayout.CENTER);
	panelButtonsLogs.add(panelButtons, BorderLayout.NORTH);
	panelButtonsLogs.add(logScrollPane, BorderLayout.SOUTH);
	dialog.getContentPane().add(panelButtonsLogs, BorderLayout.SOUTH);
	myActionListener myL = new myActionListener();
	userField.addActionListener(myL);
	passwordField.addActionListener(myL);
	urlField.addActionListener(myL);
	connectButton.addActionListener(myL);

	cancelButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    dialog.setVisible(false);
		}
	    });
	logScrollPane.setPreferredSize(new Dimension(240, 120));
	dialog.setSize(340,320);
	// The dialog is modal, so showing it blocks the caller; showDialog opens it on a separate
	// thread for that reason.
	dialog.setModal(true);
	dialog.setTitle("IlvSDOLayer connection panel");
    }

    /**
     * Prints the specified message in the log zone.
     */
    private void log(String message) {
	this.logArea.append("\n" + message );
    }

    /**
     * Prints the message of the specified Exception in the log zone.
     */
    private void logException(Exception ex) {
	if(ex.getMessage() != null){
	    this.logArea.append("\n** " + ex.getMessage() );
	}else{
	    this.logArea.append("\nNo message for this exception."  );
	}
    }

    /**
     * Tests if the URL, user and password of the connection are all set.
     */
    private boolean hasCredentials(IlvSDOConnection connection){
	if((connection.getUrl() != null)
	    &&
	    (connection.getUser() != null)
	     &&
	     (connection.getPassword() != null)){
	    return true;
	}else{
	    return false;
	}
    }

    /**
     * Fills the dialog fields with the connection parameters.
     */
    private void fillFields(IlvSDOConnection connection){
	urlField.setText(connection.getUrl());
	userField.setText(connection.getUser());
	// Unlike the AWT factory, this one writes a null password into the field as well.
	passwordField.setText(connection.getPassword());
    }

    /**
     * Returns the dialog of this factory.
     */
    public JDialog getDialog(){
	return this.dialog;
    }


    /**
     * Makes the connection specified in parameter.
     * Connection parameters are get from the specified {@link  IlvSDOConnection}.
     * If the connection informations are not available then this factory
     * display a dialog to let the user to enter connection information
     * @param connection the connection parameters
     * @see IlvSDOConnection
     */
    public void makeConnection(IlvSDOConnection connection) {
	this.connection = connection;
	if(!hasCredentials(connection)){
	    showDialog(connection);
	}else{
	    try {
		// A failed attempt clears the password before the dialog is shown again; any other
		// exception is only logged and no dialog appears.
		if (connection.createConnection() == false) {
		    connection.setPassword("");
		    showDialog(connection);
		}
	    } catch (NoClassDefFoundError ne) {
		// NoClassDefFoundError is an Error, not an Exception, so it needs its own catch ahead of
		// the general one.
		log("Check that your CLASSPATH contains the oracle Driver");
	    } catch (Exception ex) {
		logException(ex);
	    }
	}
    }

    private void showDialog(final IlvSDOConnection connection) {
	fillFields(connection);
	new Thread(new Runnable() {
		public void run() {
		    dialog.setVisible(true);
		}
	    }).start();
    }

    /**
     * Enter in any field or a click on Connect retries with the trimmed values, and the dialog
     * closes only on success. Here, unlike in the AWT version, a missing driver class is caught
     * and logged instead of being passed on to the event thread.
     */
    final class myActionListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    if(connection != null){
		connection.setUrl(urlField.getText().trim());
		connection.setUser(userField.getText().trim());
		connection.setPassword(passwordField.getText().trim());
		try {
		    if (connection.createConnection() == true) {
			dialog.setVisible(false);
		    }
		} catch (NoClassDefFoundError ne) {
		    log("Check that your CLASSPATH contains the oracle Driver");
		} catch (SQLException ex) {
		    logException(ex);
		}
	    }
	}
    }
}
