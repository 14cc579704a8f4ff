package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import ilog.views.maps.IlvDisplayPreferences;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvLinearUnit;

/**
 * An automatic scale bar for the JViews Maps applications.
 * It uses the distance unit of the display preferences of the
 * manager to set the units to display, and follows changes of these
 * preferences until a unit is set explicitly.
 *
 * @see ilog.views.maps.IlvDisplayPreferencesProperty
 * @see ilog.views.maps.IlvDisplayPreferencesProperty#GetDisplayPreferences(IlvManager)
 */
public class IlvJAutomaticScaleBar
    extends IlvJScaleBar
{

    /**
     * One listener instance is shared so that it can be removed from the manager of the previous
     * view.
     */
    private MyNamedPropertyChangeListener propertyListener =
    new MyNamedPropertyChangeListener();

    @Override
    public void setNearUnit(IlvLinearUnit nearUnit)
    {
        // An explicit unit stops following the display preferences. The listener is removed and is
        // not added again until setView is called.
        detachListener();
        super.setNearUnit(nearUnit);
    }

    @Override
    public void setFarUnit(IlvLinearUnit farUnit)
    {
        detachListener();
        super.setFarUnit(farUnit);
    }

    @Override
    public void setView(IlvManagerView view)
    {
        // Remove listener on previous view.
        if (getView() != null) {
            getView().getManager().removeNamedPropertyListener(propertyListener);
        }
        super.setView(view);
        // The units are applied immediately from the new view's preferences. With a null view, the
        // current units are kept.
        applyDisplayPreferences();
        // Add listener on new view.
        if (view != null) {
            view.getManager().addNamedPropertyListener(propertyListener);
        }
    }

    void applyDisplayPreferences()
    {
        if (getView() == null) {
            return;
        }
        IlvDisplayPreferences displayPreferences =
        IlvDisplayPreferencesProperty.GetDisplayPreferences(getView().getManager());
        if (displayPreferences != null) {
            // The superclass setters are called directly so that applying preferences does not
            // detach the listener.
            super.setNearUnit(displayPreferences.getDistanceUnit());
            super.setFarUnit(displayPreferences.getDistanceUnit());
        }
    }

    private void detachListener()
    {
        if (getView() != null) {
            getView().getManager().removeNamedPropertyListener(propertyListener);
        }
    }

    final class MyNamedPropertyChangeListener
        implements NamedPropertyListener
    {

        public void propertyChanged(NamedPropertyEvent event)
        {
            // Only a change whose new value is the display preferences property triggers an
            // update; removing the property keeps the current units.
            if ((event.getNewValue()instanceof IlvDisplayPreferencesProperty)) {
                // Display preferences changed: update the units.
                applyDisplayPreferences();
            }
        }
    }
}
