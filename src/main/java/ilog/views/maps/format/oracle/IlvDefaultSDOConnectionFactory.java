package ilog.views.maps.format.oracle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;

/**
 * Default implementation of the {@link IlvSDOConnection} factory.
 */
public class IlvDefaultSDOConnectionFactory implements IlvSDOConnectionFactory {
    private Dialog dialog = null;
    private TextField userField = new TextField();
    private TextField passwordField = new TextField();
    private TextField urlField = new TextField();
    private Label userLabel = new Label("User ");
    private Label passwordLabel = new Label("Password ");
    private Label urlLabel = new Label("JDBC url ");
    private Button connectButton = new Button("Connect");
    private Button cancelButton = new Button("Cancel");

    private TextArea logArea = new TextArea("Logs:", 6, 50, TextArea.SCROLLBARS_BOTH);
    private IlvSDOConnection connection = null;
    /**
     * A single hidden frame, shared by every instance, that serves as owner of the modal AWT
     * dialogs.
     */
    private static Frame frame = new Frame();

    /**
     * Constructs a default SDO connection dialog to let the user enter
     * the SDO connection parameters (URL, user, password).
     */

    public IlvDefaultSDOConnectionFactory() {
	// The dialog is modal, so setVisible(true) blocks the thread that calls it; showDialog
	// therefore opens it on its own thread.
	this.dialog = new Dialog(frame, "IlvSDOLayer connection Panel", true);
	Panel panel = new Panel();
	Panel panelButtons = new Panel();
	Panel panelButtonsLogs = new Panel();
	// The grid has six rows but is given only three label/field pairs, which leaves blank rows
	// below the fields.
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
	dialog.setLayout(new BorderLayout());
	dialog.add(panel, BorderLayout.CENTER);
	panelButtonsLogs.add(panelButtons, BorderLayout.NORTH);
	panelButtonsLogs.add(logArea, BorderLayout.SOUTH);
	dialog.add(panelButtonsLogs, BorderLayout.SOUTH);
	myActionListener myL = new myActionListener();
	userField.addActionListener(myL);
	passwordField.setEchoChar('*');
	passwordField.addActionListener(myL);
	urlField.addActionListener(myL);
	connectButton.addActionListener(myL);
	dialog.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    dialog.setVisible(false);
		}
	    }
				 );
	cancelButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    dialog.setVisible(false);
		}
	    });
	dialog.setSize(340,320);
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
	// An empty string counts as set; only null values force the dialog.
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
	// The password field is left as it was when the connection has no password.
	if(connection.getPassword() != null)
	    passwordField.setText(connection.getPassword());
    }

    /**
     * Returns the dialog of this factory.
     */
    public Dialog getDialog(){
	return this.dialog;
    }


    /**
     * Makes the connection specified in parameter.
     * Connection parameters are get from the specified {@link IlvSDOConnection}.
     * If the connection informations are not available then this factory
     * display a dialog to let the user to enter connection information
     * @param connection the connection parameters
     * @see IlvSDOConnection
     */
    public void makeConnection(IlvSDOConnection connection) {
	this.connection = connection;
	// When a connection attempt fails, the stored password is cleared to an empty string before
	// the dialog is shown, so the user must enter it again; the URL and user are kept.
	if(!hasCredentials(connection)){
	    showDialog(connection);
	}else{
	    try {
		if (connection.createConnection() == false) {
		    connection.setPassword("");
		    showDialog(connection);
		}
	    } catch (NoClassDefFoundError ne) {
		// A NoClassDefFoundError means the JDBC driver class could not be loaded. The dialog is
		// not shown in this case, only the log entry is written.
		log("Check that your CLASSPATH contains the oracle Driver");
	    } catch (SQLException ex) {
		logException(ex);
	    }
	}
    }

    private void showDialog(final IlvSDOConnection connection) {
	fillFields(connection);
	// A new thread is used so that makeConnection returns at once instead of blocking until the
	// modal dialog is closed.
	new Thread(new Runnable() {
		public void run() {
		    dialog.setVisible(true);
		}
	    }).start();
    }

    /**
     * The same handler serves Enter in any of the text fields and the Connect button. Each of
     * these events retries the connection with the trimmed field values, and the dialog closes
     * only when the attempt succeeds.
     */
    class myActionListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    // Does nothing until makeConnection has supplied a connection.
	    if(connection != null){
		connection.setUrl(urlField.getText().trim());
		connection.setUser(userField.getText().trim());
		connection.setPassword(passwordField.getText().trim());
		try {
		    if (connection.createConnection() == true) {
			dialog.setVisible(false);
		    }
		} catch (SQLException ex) {
		    logException(ex);
		}
	    }
	}
    }
}
