package ilog.views.maps.datasource;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Editor for a file path held by an embedded file chooser, whose approve and cancel panel is
 * hidden.
 */
public class IlvFilePropertyEditor
    implements PropertyEditor
{

    /**
     * The chooser is built when each editor instance is created.
     */
    JFileChooser fileChooser = createFileChooser();

    private FileFilter[] fileFilters;

    private boolean allowMultipleSelection;

    public IlvFilePropertyEditor()
    {
    }

    public void setValue(Object value)
    {
	// A null value makes the File constructor throw.
	fileChooser.setSelectedFile(new File((String) value));

    }

    /**
     * Gets the property value.
     *
     * @return  The value of the property.  Builtin types such as "int" will
     * be wrapped as the corresponding object type such as "java.lang.Integer".
     */
    public Object getValue()
    {
	File f = fileChooser.getSelectedFile();
        // Returns the full path, as getAsText does.
        return f == null ? null : f.getAbsolutePath();
    }


    public boolean isPaintable()
    {
	return false;
    }


    public void paintValue(Graphics gfx, Rectangle box)
    {
	// do nothing
    }

    public String getJavaInitializationString()
    {
	return  null;
    }



    public String  getAsText()
    {
	File f =  fileChooser.getSelectedFile();
	return f == null ? "" : f.getAbsolutePath();
    }

    /**
     * Sets the property value by parsing a given String.  May raise
     * java.lang.IllegalArgumentException if either the String is
     * badly formatted or if this kind of property can't be expressed
     * as text.
     *
     * @param text  The string to be parsed.
     */
    public void setAsText(String text) throws IllegalArgumentException
    {
	File f = new File(text);
	fileChooser.setSelectedFile(f);

    }


     public String[] getTags()
     {
	 return null;
     }


     public java.awt.Component getCustomEditor()
     {
	 return fileChooser;
     }


     public boolean supportsCustomEditor()
     {
	 return true;
     }


     public void addPropertyChangeListener(PropertyChangeListener listener)
     {
 	 // FIXME: support bound properties
     }


     public void removePropertyChangeListener(PropertyChangeListener listener)
     {
 	 // FIXME: support bound properties
     }

    private JFileChooser createFileChooser()
    {
	JFileChooser fileChooser = new JFileChooser();
	// A marker label that lets the approve button be found in the chooser's component tree.
	String gotcha = "gotcha";

	fileChooser.setApproveButtonText(gotcha);

	 // Hide the panel holding the "gotcha" button
	JComponent gotchaButton = findButtonByText(fileChooser, gotcha);
	// Hides the whole parent panel, which also holds the other buttons; if no button is found,
	// nothing is hidden.
	if (gotchaButton != null)
	    gotchaButton.getParent().setVisible(false);
	return fileChooser;
    }

    /**
     * Depth-first search from the last child back to the first; returns the first button whose
     * text matches exactly.
     */
    private JComponent findButtonByText(Component     root,
					String				searchedText)
    {
	if (root instanceof JButton) {
	    JButton button = (JButton) root;
	    return searchedText.equals(button.getText()) ? button : null;

	} else if (root instanceof Container) {
	    Container cmp = (Container) root;
	    for (int i = cmp.getComponentCount() - 1;
		 i >= 0; i--) {
		JComponent succ = findButtonByText(cmp.getComponent(i), searchedText);
		if (succ != null)
		    return succ;
	    }
	}

	return null;
    }

    public void setFileFilters(FileFilter[] fileFilters) {
	this.fileFilters = fileFilters;
	// A null array keeps the current filters; otherwise the old filters are dropped and the first
	// new one is selected.
	FileFilter[] filters = getFileFilters();
	if (filters != null) {
	    JFileChooser fileChooser = getFileChooser();
	   fileChooser.resetChoosableFileFilters();
	    for (int i = 0; i < filters.length; i++) {
		FileFilter filter = filters[i];
		fileChooser.addChoosableFileFilter(filter);
	    }
	    if (filters.length > 0)
		fileChooser.setFileFilter(filters[0]);
	}
    }

    public FileFilter[] getFileFilters() {
	return fileFilters;
    }

    /**
     * @return  Returns the allowMultipleSelection.
     */
    public boolean isAllowMultipleSelection() {
	return allowMultipleSelection;
    }
    /**
     * @param allowMultipleSelection  The allowMultipleSelection to set.
     */
    public void setAllowMultipleSelection(boolean allowMultipleSelection) {
	// Stored only; the file chooser's own selection mode is not changed.
	this.allowMultipleSelection = allowMultipleSelection;
    }

    /**
     * Returns the file chooser.
     */
    public JFileChooser getFileChooser() {
	return fileChooser;
    }
}
