/*
 * Describes IlvMapStyle to JavaBeans introspection. getPropertyDescriptors builds descriptors for
 * the style's accessors and attaches editor classes, which are loaded by name on first use and
 * cached in static fields. It returns a short basic list or, in advanced mode, a longer one that
 * adds the 3D visibility property only when a 3D interactor class can be loaded. The static
 * advancedMode flag, changed through setAdvancedMode, picks the list, and changing it flushes the
 * Introspector caches so the next introspection sees the new set. A nested editor maps Boolean
 * values to "True"/"False" text.
 */
package ilog.views.maps.graphic.style;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditorSupport;
import java.beans.SimpleBeanInfo;

/**
 * Bean information for map styles.
 */
public class IlvMapStyleBeanInfo extends SimpleBeanInfo
{
    /**
     * Bean class whose accessors every descriptor below resolves against.
     */
    private static final Class styleClass = IlvMapStyle.class;
    /**
     * Static, so it is shared by every caller and is read again on each getPropertyDescriptors
     * call.
     */
    private static boolean advancedMode =  false;
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // PropertyDescriptor(name, class) finds the accessors by bean convention, e.g. "alpha"
            // resolves to getAlpha/setAlpha. A missing accessor throws IntrospectionException,
            // which is handled at the end of the method.
            final PropertyDescriptor alpha =
                new PropertyDescriptor(IlvMapStyle.ALPHA, styleClass);
            // The editor class is looaded on the first call and stored in the static field, so
            // later calls reuse it. If the class cannot be found, class$ throws
            // NoClassDefFoundError.
            alpha.setPropertyEditorClass(alphaEditorClass == null ?
                                         alphaEditorClass =
                                         class$("ilog.views.maps.beans.editor.IlvAlphaPropertyEditor"):alphaEditorClass);
            final PropertyDescriptor visibleInOverview =
                new PropertyDescriptor(IlvMapStyle.VISIBLE_IN_OVERVIEW,
                                       styleClass);
            final PropertyDescriptor visibleIn3DView =
                new PropertyDescriptor(IlvMapStyle.VISIBLE_IN_3DVIEW,
                                       styleClass);
            final PropertyDescriptor labelAttribute =
                new PropertyDescriptor(IlvMapStyle.LABEL_ATTRIBUTE, styleClass);
            labelAttribute.setPropertyEditorClass(labelAttributeEditorClass == null ?
                                         labelAttributeEditorClass =
                                         class$("ilog.views.maps.beans.editor.IlvLabelAttributePropertyEditor"):labelAttributeEditorClass);
            final PropertyDescriptor alwaysOnTop =
                new PropertyDescriptor(IlvMapStyle.ALWAYS_ON_TOP, styleClass);
            final PropertyDescriptor category =
                new PropertyDescriptor(IlvMapStyle.CATEGORY, styleClass);
            // Category and legend group share one cached editor class, so only the first of the
            // two descriptors triggers the load.
            category.setPropertyEditorClass(nonNullStringEditorClass == null ?
                                         nonNullStringEditorClass =
                                         class$("ilog.views.maps.beans.editor.IlvNonNullStringEditor"):nonNullStringEditorClass);
            final PropertyDescriptor legendGroup =
                new PropertyDescriptor(IlvMapStyle.LEGEND_GROUP, styleClass);
            legendGroup.setPropertyEditorClass(nonNullStringEditorClass == null ?
                                         nonNullStringEditorClass =
                                         class$("ilog.views.maps.beans.editor.IlvNonNullStringEditor"):nonNullStringEditorClass);

            boolean d3classes;
            // Only checks whether the class is on the classpath. The result chooses between the
            // two advanced lists.
            try {
                Class.forName("ilog.views.maps.defense.terrain3d.view.IlvMake3DViewInteractor");
                d3classes = true;
            } catch (ClassNotFoundException t) {
                d3classes = false;
            }

            final PropertyDescriptor thinClientBackground =
                new PropertyDescriptor("thinClientBackground", styleClass);
            
            PropertyDescriptor[] properties;
            // Basic mode returns three descriptors (alpha, visibleInOverview, labelAttribute).
            // Advanced mode returns seven, or eight with visibleIn3DView when d3classes is true.
            if (isAdvancedMode())
            {
                if (d3classes) {
                    properties = new PropertyDescriptor[] {
                    	alpha, 
                        thinClientBackground,
                        visibleIn3DView,
                        visibleInOverview,
                        labelAttribute,
                        alwaysOnTop,
                        category,
                        legendGroup
                    };
                }
                else {
                    properties = new PropertyDescriptor[] {
                        alpha, 
                        thinClientBackground,
                        visibleInOverview,
                        labelAttribute,
                        alwaysOnTop,
                        category,
                        legendGroup
                    };
                }
            }
            else
                properties = new PropertyDescriptor[] {
                    alpha, visibleInOverview, labelAttribute
                };
            return properties;
        } catch (IntrospectionException e) {
            // Turns the checked exception into an unchecked Error that carries only the
            // exception's text, not the exception itself as cause.
            throw new Error(e.toString());
        }
    }

    /**
     * A Boolean editor that displays its value in "True"/"False" and that is able to interpret the same Strings.
     */
    public static class CorrectBoolEditor extends PropertyEditorSupport {
        /**
         * Return a valid expression for the current value profile
         */
        public String getJavaInitializationString() {
            if ((Boolean)getValue()) {
                return "true";
            }
            else {
                return "false";
            }
        }

        /**
         * Return the display String for the current value profile
         */
        public String getAsText() {
            // A null value is shown as an empty string instead of failing on the Boolean cast.
            if (getValue() == null)
                return "";
            if ((Boolean)getValue()) {
                return "True";
            }
            else {
                return "False";
            }
        }

        /**
         * Define the current value profile to match the given text string
         */
        public void setAsText(String text) throws IllegalArgumentException {
            // Matching ignores case, so "TRUE" and "False" both parse. Any other text, including
            // an empty string, throws IllegalArgumentException.
            if (text == null)
                throw new IllegalArgumentException("null argument");
            else if (text.toLowerCase().equals("true"))
                setValue(Boolean.TRUE);
            else if (text.toLowerCase().equals("false"))
                setValue(Boolean.FALSE);
            else
                throw new IllegalArgumentException(text);
        }

        /**
         * List the acceptable values
         */
        public String[] getTags() {
            // The tags equal the getAsText output, so a value picked from a choice list parses
            // back through setAsText.
            return new String[]{"True", "False"};
        }

    }
    
    public static boolean isAdvancedMode() {
        return advancedMode;
    }

    /**
     * Defines that the properties which are described in this PropertyDescriptor
     * are the advanced ones.
     * @param advancedMode boolean to indicate whether the advanced mode is activated
     */
    public static void setAdvancedMode(boolean advancedMode) {
        // Introspector caches BeanInfo per class. Flushing makes the next introspection rebuild
        // the descriptors under the new mode.
        IlvMapStyleBeanInfo.advancedMode = advancedMode;
        Introspector.flushCaches();
    }

/**
 * Cached alpha editor class. It stays null until the first getPropertyDescriptors call.
 */
static Class alphaEditorClass;


static Class labelAttributeEditorClass;


static Class nonNullStringEditorClass;

    // Generated class code

    static Class class$(String className) {
        try
        {
            // On ClassNotFoundException, the exception is rethrown as NoClassDefFoundError with
            // the original kept as its cause.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw ((NoClassDefFoundError) new NoClassDefFoundError().initCause(e));
        }
        
        
    }

}
