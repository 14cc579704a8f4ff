package ilog.views.maps.theme;

/**
 * Listener notified when the style of a layer is changed by a theme.
 */
public interface DynamicStyleListener{
	/**
	 * This method is called when the style of a layer has changed
	 * @param evt the DynamicStyleEvent.
	 */
	void dynamicStyleChanged(DynamicStyleEvent evt);
}
