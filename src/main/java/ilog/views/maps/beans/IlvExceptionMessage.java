package ilog.views.maps.beans;

import ilog.views.maps.IlvMapUtil;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Reports an error to the user. Creating an instance reports the error: in
 * an error dialog where there is a display, and in the
 * <code>"ilog.views.maps"</code> log otherwise (in a headless environment).
 * The dialog is shown on the event dispatch thread, so the caller does not
 * wait for the user to close it.
 */
public class IlvExceptionMessage
{
    /**
     * Reports an error.
     * @param exception The cause of the error.
     * @param message The message for the user, or <code>null</code> to show
     * the message of the exception only.
     */
    public IlvExceptionMessage(Throwable exception, String message) {
        String detail = null;
        if (exception != null) {
            detail = exception.getLocalizedMessage();
            if (detail == null) {
                detail = exception.toString();
            }
        }
        String text;
        if (message == null) {
            text = (detail != null) ? detail : "";
        } else if (detail == null || detail.equals(message)) {
            text = message;
        } else {
            text = message + "\n" + detail;
        }
        if (GraphicsEnvironment.isHeadless()) {
            Logger.getLogger("ilog.views.maps").log(Level.WARNING, text, exception);
        } else {
            final String dialogText = text;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(null,
                                                  dialogText,
                                                  IlvMapUtil.getString(IlvExceptionMessage.class,
                                                                       "IlvExceptionMessage.Title"),
                                                  JOptionPane.ERROR_MESSAGE);
                }
            });
        }
    }
}
