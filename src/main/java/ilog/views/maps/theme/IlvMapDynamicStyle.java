package ilog.views.maps.theme;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.io.IOException;

/**
 * This class represents a style that should be enabled or disabled when the datamodel is seen with a given scale.
 * Objects of this class are managed by IlvMapStyleController.
 * @see IlvMapStyleController
 */
public class IlvMapDynamicStyle implements IlvPersistentObject, Comparable
{
	private static final String SCALE_FIELD = "scale";
	private static final String STYLE_FIELD = "style";
	private static final String NAME_FIELD = "name";

	/**
	 * Reads a theme from the given stream. The scale and the name are optional.
	 * @param in the input stream.
	 * @throws IlvReadFileException if the style cannot be read.
	 */
	public IlvMapDynamicStyle(IlvInputStream in) throws IlvReadFileException {
		try {
			// A missing scale field leaves the scale at 0, which matches what write() omits.
			this.scale = in.readDouble(SCALE_FIELD);
		} catch (IlvFieldNotFoundException e) {
		}
		// The style field is required; unlike scale and name, a missing style is not caught here.
		style = (IlvMapStyle)in.readPersistentObject(STYLE_FIELD);
		try {
			this.name = in.readString(NAME_FIELD);
		} catch (IlvFieldNotFoundException e) {
		}
	}

	/*
	 * (non-Javadoc)
	 * @see ilog.views.io.IlvPersistentObject#write(ilog.views.io.IlvOutputStream)
	 */
	@Override
	public void write(IlvOutputStream out) throws IOException {
		// A scale of 0 is not written, so reading it back gives 0 again through the missing-field
		// path.
		if (scale!=0)
			out.write(SCALE_FIELD,scale);
		out.write(STYLE_FIELD,style);
		if (name!=null)
			out.write(NAME_FIELD,name);
	}

	private double scale;
	private IlvMapStyle style;
	private String name;

	/**
	 * Creates a new theme for the given style and the scale.
	 * @param scale the scale.
	 * @param style the style.
	 * @param name the name of the theme.
	 */
	public IlvMapDynamicStyle(double scale, IlvMapStyle style,String name){
		this.scale = scale;
		this.style = style;
		this.name = name;
	}

	/**
	 * Sets the style of this dynamic theme.
	 */
	public void setStyle(IlvMapStyle newStyle){
		this.style = newStyle;
	}

	/**
	 * @return the style of the theme.
	 */
	public IlvMapStyle getStyle(){
		return style;
	}

	/**
	 * @return the name of the theme.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the theme.
	 * @param name the name of the theme.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public double getScale() {
		return scale;
	}
	public void setScale(double scale) {
		this.scale = scale;
	}
	/**
	 * Themes are ordered by scale only, so two themes with equal scale compare as 0 and a TreeSet
	 * keeps just the first one added.
	 */
	public int compareTo(Object o) {
		// Throws ClassCastException if the argument is not an IlvMapDynamicStyle.
		IlvMapDynamicStyle other = (IlvMapDynamicStyle)o;
		if (this.scale < other.scale)
			return -1;
		else if (this.scale == other.scale)
			return 0;
		else
			return 1;
	}
}
