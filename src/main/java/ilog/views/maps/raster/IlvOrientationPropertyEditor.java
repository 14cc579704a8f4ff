/*
 * Edits an integer orientation property by offering nine named tags. Each tag's value is its
 * position in orientationNames, from NONE at 0 to NORTH_WEST at 8. Display labels come from
 * localized strings keyed "IlvOrientationPropertyEditor." plus the name. Labels and values are
 * built once into static arrays that all instances share.
 */
package ilog.views.maps.raster;

import ilog.views.maps.IlvMapUtil;
import ilog.views.util.beans.editor.IlvTaggedValueEditor;

public class IlvOrientationPropertyEditor extends IlvTaggedValueEditor {

	static final String[] orientationNames = { "NONE",
	                                           "SOUTH_EAST",
	                                           "SOUTH",
	                                           "SOUTH_WEST",
	                                           "EAST",
	                                           "WEST",
	                                           "NORTH_EAST",
	                                           "NORTH",
	                                           "NORTH_WEST" };			
	
	private static String[] tagLabels;
	private static Object[] tagValues;
	
	@SuppressWarnings("rawtypes") static Class editorClass;
	
	protected String[] createTags() {
		// The labels are built on the first call only. The editor class is resolved once and
		// cached in editorClass for the resource lookups.
		if (tagLabels == null) {
			tagLabels = new String[orientationNames.length];
			for (int i = 0; i < tagLabels.length; i++) {
				tagLabels[i] = IlvMapUtil.getString((editorClass != null) ? editorClass
						: (editorClass = loadClass("ilog.views.maps.raster.IlvOrientationPropertyEditor")),
						"IlvOrientationPropertyEditor." + orientationNames[i]);
			}
		}
		return tagLabels;
	}

	protected String[] createStringValues() {
		return orientationNames;
	}

	protected Object[] createValues() {
		if (tagValues == null) {
			tagValues = new Object[orientationNames.length];
			for (int i = 0; i < tagValues.length; i++) {
				// The value is the array index, so SOUTH maps to 2.
				tagValues[i] = new Integer(i);
			}
		}
		return tagValues;
	}

	public String getAsText() {
		try {
			return super.getAsText();
		} catch (RuntimeException e) {
			return "???";
		}
	}
	
	@SuppressWarnings("rawtypes")
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			// The lookup failure is rethrown as an error with the original exception kept as its
			// cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
