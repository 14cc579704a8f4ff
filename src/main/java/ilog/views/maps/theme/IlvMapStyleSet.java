package ilog.views.maps.theme;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * This class stores the themes of a layer, sorted by scale, together with
 * the default style of the layer. Objects of this class are managed by
 * IlvMapStyleController.
 * @see IlvMapStyleController
 */
public class IlvMapStyleSet implements IlvPersistentObject{
	private static final String THEME_FIELD = "theme";
	private static final String DEFAULT_STYLE_FIELD = "defaultStyle";

	/**
	 * Themes are kept sorted by ascending scale through IlvMapDynamicStyle.compareTo; themes with
	 * the same scale cannot coexist.
	 */
	private TreeSet themes = new TreeSet();
	private IlvMapStyle defaultStyle;

	/**
	 * Creates an empty set of themes. Themes can be added with
	 * addTheme().
	 * @param defaultStyle the default style
	 */
	IlvMapStyleSet(IlvMapStyle defaultStyle){
		this.defaultStyle = defaultStyle;
	}

	/**
	 * @return the default style. The default style is used when there is
	 * no theme for the current scale.
	 */
	IlvMapStyle getDefaultStyle(){
		return defaultStyle;
	}

	public IlvMapStyleSet(IlvInputStream in) throws IlvReadFileException{
		// The default style is read first and is required, matching the order used by write().
		defaultStyle = (IlvMapStyle)in.readPersistentObject(DEFAULT_STYLE_FIELD);
		try{
			// Themes are read until the theme field is no longer found; the loop only ends through
			// that exception.
			while(true){
				IlvMapDynamicStyle style = (IlvMapDynamicStyle)in.readPersistentObject(THEME_FIELD);
				themes.add(style);
			}
		}catch (IlvFieldNotFoundException ignore){
		}
	}

	/* (non-Javadoc)
	 * @see ilog.views.io.IlvPersistentObject#write(ilog.views.io.IlvOutputStream)
	 */
	public void write(IlvOutputStream out) throws IOException {
		out.write(DEFAULT_STYLE_FIELD,defaultStyle);
		for (Iterator iter = themes.iterator();iter.hasNext();){
			IlvMapDynamicStyle style = (IlvMapDynamicStyle)iter.next();
			out.write(THEME_FIELD,style);
		}
	}

	/**
	 * Adds a theme to the set
	 * @param theme the theme to add
	 */
	void addTheme(IlvMapDynamicStyle theme){
		themes.add(theme);
	}
	/**
	 * @return the Set of all themes in this set.
	 */
	TreeSet getThemes() {
		// The live set is returned, so callers that remove from it change this set directly.
		return themes;
	}

	/**
	 * Removes all themes from this set.
	 */
	void clearThemes(){
		themes.clear();
	}

	/**
	 * @param scale the scale at which the theme should be applied
	 * @return the theme that should be applied for the given scale.
	 */
	IlvMapDynamicStyle getThemeForScale(double scale){
		// Returns the first theme in ascending order whose scale is at least the given scale; for
		// themes at 1000 and 5000, a scale of 2000 selects 5000, and a scale above 5000 gives null
		// so the default style is used.
		IlvMapDynamicStyle result = null;
		for (Iterator iter = themes.iterator();iter.hasNext();){
			IlvMapDynamicStyle style = (IlvMapDynamicStyle)iter.next();
			if (style.getScale() >= scale){
				result = style;
				break;
			}
		}
		return result;
	}

}
