package ilog.views.maps.datasource;

import ilog.views.maps.beans.IlvJCoordinateSystemEditorPanel;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;

/**
 * Editor that keeps no value of its own: the value always lives in the coordinate system panel,
 * which is created on first use.
 */
public class IlvCoordinateSystemPropertyEditor
    implements PropertyEditor
{

    private IlvJCoordinateSystemEditorPanel editorPanel;

    public IlvCoordinateSystemPropertyEditor()
    {
    }

    public void setValue(Object value)
    {
	// The value must be an IlvCoordinateSystem or null, otherwise the cast throws.
	getEditorPanel().setCoordinateSystem((IlvCoordinateSystem) value);

    }

    /**
     * Gets the property value.
     *
     * @return  The value of the property.  Builtin types such as "int" will
     * be wrapped as the corresponding object type such as "java.lang.Integer".
     */
    public Object getValue()
    {
	return getEditorPanel().getCoordinateSystem();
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
	return null;
    }


    public String  getAsText()
    {
	// Throws if the panel holds no coordinate system.
	return getSelectedCoordinateSystem().toString();
    }

    /**
     * Text is ignored, so the value can only be changed through the custom editor panel.
     */
    public void setAsText(String text) throws IllegalArgumentException
    {
	// text input is not supported
    }

     public String[] getTags()
     {
	 return null;

     }

     /**
      * Creates the panel lazily, so getValue and setValue share one panel with the custom editor.
      */
     private IlvJCoordinateSystemEditorPanel getEditorPanel()
     {
	 if (editorPanel == null)
	     editorPanel = new IlvJCoordinateSystemEditorPanel();
	 return editorPanel;
     }

    private IlvCoordinateSystem getSelectedCoordinateSystem()
    {
    	return getEditorPanel().getCoordinateSystem();
    }


     /**
      * The returned component is the same panel that holds the value.
      */
     public java.awt.Component getCustomEditor()
     {
	 return getEditorPanel();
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


}
