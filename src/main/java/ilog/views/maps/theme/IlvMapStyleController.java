package ilog.views.maps.theme;

import ilog.views.IlvManagerView;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This class stores a collections of themes with an interval of scale applied on an IlvManagerView. The objective of such a class is to activate or inactivate different themes when the scale is changing.
 * Objects of this class can be added to an IlvManager using a NamedProperty
 */
public class IlvMapStyleController implements IlvPersistentObject, TransformerListener {
	private static final String LAYER_FIELD = "layer";
	private static final String THEME_SET_FIELD = "themeSet";
	private HashMap styleSets = new HashMap();

	/**
	 * Creates an empty controller
	 */
	public IlvMapStyleController(){}

	/**
	 * Reads layer and theme-set pairs until no further layer field is found; the loop only ends
	 * through that exception.
	 */
	public IlvMapStyleController(IlvInputStream in) throws IlvReadFileException{
		try{
			while (true){
				IlvMapLayer layer = (IlvMapLayer)in.readPersistentObject(LAYER_FIELD);
				IlvMapStyleSet set = (IlvMapStyleSet)in.readPersistentObject(THEME_SET_FIELD);
				styleSets.put(layer,set);
			}
		}catch(IlvFieldNotFoundException ignore){
		}
	}

	/**
	 * Pairs are written as layer then theme set, the order the reading constructor expects.
	 */
	public void write(IlvOutputStream out) throws IOException {
		Set keys = styleSets.keySet();
		for (Iterator iter=keys.iterator(); iter.hasNext();) {
			IlvMapLayer layer = (IlvMapLayer)iter.next();
			IlvMapStyleSet set = (IlvMapStyleSet)styleSets.get(layer);
			out.write(LAYER_FIELD,layer);
			out.write(THEME_SET_FIELD,set);
		}
	}

	/**
	 * Add a new theme associated to the set of themes of the layer.
	 * You should call updateCurrentTheme() to apply the scale changes.
	 * @param scale The scale of the theme.
	 * @param style The style of the theme.
	 * @param defaultStyle the default style of the theme.
	 * @param layer The layer on which the theme should be applied.
	 * @param name The name of the theme.
	 */
	void addDynamicTheme(double scale,IlvMapStyle style,IlvMapStyle defaultStyle,IlvMapLayer layer,String name){
		IlvMapStyleSet set = (IlvMapStyleSet)styleSets.get(layer);
		// The first theme for a layer creates its set, fixing the default style from a copy of the
		// layer's current style so that later theme changes do not alter it.
		if (set==null){
			if (defaultStyle==null){
				IlvMapStyle oldStyle = layer.getStyle();
				defaultStyle = oldStyle==null?null:oldStyle.copy();
			}
			set = new IlvMapStyleSet(defaultStyle);
			styleSets.put(layer,set);
		}
		set.addTheme(new IlvMapDynamicStyle(scale,style,name));
	}

	/**
	 * Add a new theme associated to the set of themes of the layer.
	 * You should call updateCurrentTheme() to apply the scale changes.
	 * @param layer The layer on which the theme should be applied.
	 * @param style the style of the theme to add
	 */
	public void addTheme(IlvMapLayer layer,IlvMapDynamicStyle style)
	{
		IlvMapStyleSet set = (IlvMapStyleSet)styleSets.get(layer);
		if (set==null){
			IlvMapStyle oldStyle = layer.getStyle();
			IlvMapStyle defaultStyle = oldStyle==null?null:oldStyle.copy();
			set = new IlvMapStyleSet(defaultStyle);
			styleSets.put(layer,set);
		}
		set.addTheme(style);
	}

	/**
	 * Set the themes of the controller for the layer.
	 * You should call updateCurrentTheme() to apply the scale changes.
	 * @param layer the layer the themes be applied to
	 * @param themes the themes to set
	 */
	public void setThemes(IlvMapLayer layer,IlvMapDynamicStyle[] themes)
	{
		// An existing set keeps its default style; only a layer with no set gets a new default
		// copied from its current style.
		IlvMapStyleSet set = (IlvMapStyleSet)styleSets.get(layer);
		if (set!=null){
			set.clearThemes();
		}
		for (int i = 0; i < themes.length; i++) {
			addTheme(layer,themes[i]);
		}
	}

	/**
	 * Add a new theme for the given layer at the given scale.
	 * The used style is a copy of the current style of the layer.
	 * You should call updateCurrentTheme() to apply the scale changes.
	 * @param scale the scale at which the theme should be applied.
	 * @param layer the layer on which the theme should be applied.
	 * @param name the name of the theme.
	 */
	public void addTheme(double scale,IlvMapLayer layer,String name)
	{
		IlvMapStyle newStyle = layer.getStyle();
		addDynamicTheme(scale,newStyle==null?null:newStyle.copy(),null,layer,name);
	}

	/**
	 * Removes a theme from a layer and updates the current theme.
	 * @param layer the layer on which the theme is applied.
	 * @param style the style associated to the theme.
	 */
	public void removeTheme(IlvMapLayer layer,IlvMapDynamicStyle style){
		IlvMapStyleSet set = (IlvMapStyleSet)styleSets.get(layer);
		if (set==null)
			return;
		// Removing from the sorted set uses compareTo, so any theme with the same scale is
		// removed, not only this instance.
		set.getThemes().remove(style);
		updateCurrentTheme();
	}

	private ArrayList dynamicStyleListeners;

	/**
	 * Add a DynamicStyleListener to this controller
	 * @param listener the listener to add
	 */
	public void addDynamicStyleListener(DynamicStyleListener listener)
	{
		if (dynamicStyleListeners==null)
			dynamicStyleListeners = new ArrayList();
		dynamicStyleListeners.add(listener);
	}

	/**
	 * Removes a DynamicStyleListener from this controller
	 * @param listener the listener to remove
	 */
	public void removeDynamicStyleListener(DynamicStyleListener listener){
		if (dynamicStyleListeners==null)
			return;
		dynamicStyleListeners.remove(listener);
	}


	private IlvManagerView view;
	/**
	 * @return the IlvManagerView on which the styles are applied
	 */
	public IlvManagerView getView() {
		return view;
	}

	/**
	 * Sets the IlvManagerView on which the modification should be applied
	 * @param view the view.
	 */
	public void setView(IlvManagerView view) {
		// Listeners are moved from the old view to the new one so that scale changes are heard
		// from only one view.
		if (this.view!=null){
			this.view.removeTransformerListener(this);
			this.view.getManager().removeNamedPropertyListener(propertyListener);
		}
		this.view = view;
		if (this.view!=null){
			this.view.addTransformerListener(this);
			this.view.getManager().addNamedPropertyListener(propertyListener);
		}
	}

	/**
	 * @param layer The layer we want the theme
	 * @return all the themes applied on the given layer.
	 */
	public IlvMapDynamicStyle[] getThemes(IlvMapLayer layer)
	{
		IlvMapStyleSet set = (IlvMapStyleSet)styleSets.get(layer);
		if (set==null)
			return new IlvMapDynamicStyle[0];
		else
			return (IlvMapDynamicStyle[])set.getThemes().toArray(new IlvMapDynamicStyle[0]);
	}

	/**
	 * @param layer The layer we should apply to the theme
	 * @param scale The scale at the theme should be perfectly applied
	 * @return The theme applied on the given layer for the given scale.
	 */
	public IlvMapDynamicStyle getTheme(IlvMapLayer layer,double scale){
		IlvMapStyleSet set = (IlvMapStyleSet)styleSets.get(layer);
		if (set==null)
			return null;
		return set.getThemeForScale(scale);
	}

	/**
	 * Gets the style applied on the given layer at the scale.
	 * @param layer The layer
	 * @param scale The scale at which the style should be returned
	 * @return the IlvMapStyle.
	 */
	public IlvMapStyle getStyle(IlvMapLayer layer,double scale){
		IlvMapDynamicStyle style = getTheme(layer,scale);
		IlvMapStyle result = null;
		if (style!=null)
			result = style.getStyle();
		else{
			IlvMapStyleSet set = (IlvMapStyleSet)styleSets.get(layer);
			if (set!=null)
				result = set.getDefaultStyle();
		}
		return result;
	}

	HashMap getStyleSets() {
		return styleSets;
	}



	public void transformerChanged(TransformerChangedEvent evt) {
			this.updateCurrentTheme();
	}

	/**
	 * Apply the good style for the given scale.
	 */
	public void updateCurrentTheme(){
		IlvManagerView view = getView();
		for (Iterator iter = getStyleSets().keySet().iterator(); iter.hasNext();) {
			IlvMapLayer layer = (IlvMapLayer)iter.next();
			updateTheme(view,layer);
		}
	}

	/**
	 * Apply the good style on the given layer for the given view.
	 * @param view the view giving the current scale
	 * @param layer the layer to update
	 */
	public void updateTheme(IlvManagerView view,IlvMapLayer layer){
		if (view==null)
			return;
		// The view scale is inverted before lookup, so theme scales are compared against 1 divided
		// by the computed view scale.
		double scale = 1/IlvMapUtil.computeViewScale(view);
		IlvMapStyleSet set = (IlvMapStyleSet)styleSets.get(layer);
		if (set==null)
			return;
		IlvMapDynamicStyle st = set.getThemeForScale(scale);
		IlvMapStyle newStyle;
		if (st!=null){
			newStyle = st.getStyle();
		}else
			newStyle = set.getDefaultStyle();

		// Styles are compared by reference; the layer is set and listeners are told only when a
		// different style object is chosen.
		if (newStyle!=layer.getStyle()){
			IlvMapStyle oldStyle = layer.getStyle();
			layer.setStyle(newStyle);
			// The theme passed is null when the default style was applied.
			fireDynamicStyleChanged(st,layer,oldStyle,newStyle);
		}
	}

	void fireDynamicStyleChanged(IlvMapDynamicStyle theme,IlvMapLayer layer,IlvMapStyle oldStyle,IlvMapStyle newStyle){
		if (dynamicStyleListeners==null)
			return;
		Iterator iter = dynamicStyleListeners.iterator();
		DynamicStyleListener listener;
		DynamicStyleEvent evt = new DynamicStyleEvent(theme,layer,oldStyle,newStyle);
		while (iter.hasNext()){
			listener = (DynamicStyleListener)iter.next();
			listener.dynamicStyleChanged(evt);
		}
	}

	/**
	 * Detaches the controller from its view when the controller property
	 * is removed from the manager.
	 */
	private final class TransformerRemovePropertyListener implements
			NamedPropertyListener {

		/**
		 * Only removal of this controller's property detaches it; other property events are
		 * ignored.
		 */
		public void propertyChanged(NamedPropertyEvent evt) {
			// type 2: the property has been removed
			if (evt.getType()!=NamedPropertyEvent.PROPERTY_REMOVED)
				return;
			String pname = evt.getPropertyName();
			if (IlvMapStyleControllerProperty.NAME.equals(pname)){
				// The view is read at event time, so this assumes setView gave a non-null view.
				getViewOf(IlvMapStyleController.this).removeTransformerListener(IlvMapStyleController.this);
				getViewOf(IlvMapStyleController.this).getManager().removeNamedPropertyListener(this);
			}
		}
	}

	static IlvManagerView getViewOf(IlvMapStyleController c){
		return c.view;
	}
	public String toString(){
		return "IlvMapThemeController "+hashCode();
	}
	static DecimalFormat formatter = new DecimalFormat("#,###,###,###");

	/**
	 * Scales above 100 are truncated to an integer before formatting, so 1234.7 gives "1,234";
	 * smaller scales are formatted from the double with the same pattern.
	 */
	public static String formatScale(String prefix, double scale) {
		String result;
		if (scale >100){
			result = prefix+formatter.format((int)scale);
		}else{
			result = prefix+formatter.format(scale);
		}
		return result;
	}

	/**
	 * A single listener instance is kept so setView can remove exactly the one it added.
	 */
	TransformerRemovePropertyListener propertyListener = new TransformerRemovePropertyListener();

}
