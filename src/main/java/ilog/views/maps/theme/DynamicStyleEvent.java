package ilog.views.maps.theme;

import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.style.IlvMapStyle;

/**
 * An object of this class describes a state change in the style of a layer.
 */
public class DynamicStyleEvent {
	/**
	 * The dynamic style is the theme chosen for the new scale; it is null when the layer fell back
	 * to the default style of its set.
	 */
	private IlvMapDynamicStyle dynamicStyle;
	private IlvMapLayer layer;
	private IlvMapStyle style;
	private IlvMapStyle oldStyle;

	/**
	 * Creates a new DynamicStyleEvent object.
	 * @param dynamicStyle  The associated map theme.
	 * @param layer         The layer that has changed.
	 * @param oldStyle      The old style of the layer.
	 * @param style         The new style of the layer.
	 */
	public DynamicStyleEvent(IlvMapDynamicStyle dynamicStyle, IlvMapLayer layer, IlvMapStyle oldStyle, IlvMapStyle style) {
		// Arguments are stored as given, with no copy and no null check.
		this.dynamicStyle = dynamicStyle;
		this.layer = layer;
		this.style = style;
		this.oldStyle = oldStyle;
	}

	/**
	 * @return the IlvMapDynamicStyle associated with this event.
	 */
	public IlvMapDynamicStyle getDynamicStyle() { return dynamicStyle; }

	/**
	 * @return the layer associated with this event.
	 */
	public IlvMapLayer getLayer() { return layer; }

	/**
	 * @return the new style of the layer.
	 */
	public IlvMapStyle getStyle() { return style; }

	/**
	 * @return the new style associated with this event (identical to getStyle()).
	 * @see #getStyle()
	 */
	public IlvMapStyle getNewValue() { return style; }

	/**
	 * @return the old style of the layer.
	 */
	public IlvMapStyle getOldValue() { return oldStyle; }
}
