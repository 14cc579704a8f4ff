/*
 * Stand-in for the graphics framework's IlvPropertyEditorManager: a registry of property editor
 * classes by value type, in front of java.beans.PropertyEditorManager. It holds only the members
 * the maps library calls, and the look-up that the style sheet code uses.
 */
package ilog.views.util.beans;

import ilog.views.util.beans.editor.IlvCharPropertyEditor;
import ilog.views.util.beans.editor.IlvColorPropertyEditor;
import ilog.views.util.beans.editor.IlvFontPropertyEditor;
import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.HashMap;
import java.util.Map;

public class IlvPropertyEditorManager {

    private static final Map editors = new HashMap();

    static {
        editors.put(Color.class, IlvColorPropertyEditor.class);
        editors.put(Paint.class, IlvPaintPropertyEditor.class);
        editors.put(Font.class, IlvFontPropertyEditor.class);
        editors.put(char.class, IlvCharPropertyEditor.class);
        editors.put(Character.class, IlvCharPropertyEditor.class);
    }

    private IlvPropertyEditorManager() {
    }

    /**
     * Registers the editor class for values of the given type; a null editor class removes the
     * entry.
     */
    public static synchronized void registerEditor(Class type, Class editorClass) {
        if (editorClass == null)
            editors.remove(type);
        else
            editors.put(type, editorClass);
    }

    /**
     * Returns a new editor for values of the given type: the registered one, else the one
     * java.beans.PropertyEditorManager knows, else null.
     */
    public static PropertyEditor findEditor(Class type) {
        Class editorClass;
        synchronized (IlvPropertyEditorManager.class) {
            editorClass = (Class) editors.get(type);
        }
        if (editorClass != null) {
            try {
                return (PropertyEditor) editorClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // falls through to the JDK's editors
            }
        }
        return PropertyEditorManager.findEditor(type);
    }
}
