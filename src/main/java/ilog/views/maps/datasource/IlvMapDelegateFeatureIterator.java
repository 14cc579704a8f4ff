package ilog.views.maps.datasource;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.io.IOException;

/**
 * A reusable feature iterator that reads its features through another
 * feature iterator, its delegate.
 * <p>
 * Subclasses implement {@link #restart()}, which makes a new delegate that
 * reads the source from its beginning and sets it with
 * {@link #setDelegate}. Nothing reads the source before it is needed: the
 * first call that needs a delegate, usually the first
 * {@link #getNextFeature()}, calls {@link #restart()} when no delegate is
 * set yet. When there is still no delegate after that, for example because
 * the source could not be opened, the iterator is empty.
 */
public abstract class IlvMapDelegateFeatureIterator
    implements IlvMapReusableFeatureIterator
{
    private IlvMapFeatureIterator delegate;

    /**
     * Creates an iterator without a delegate.
     */
    public IlvMapDelegateFeatureIterator() {
    }

    /**
     * Sets the iterator that features are read through. The previous
     * delegate is not disposed.
     * @param delegate The new delegate, or <code>null</code>.
     */
    public void setDelegate(IlvMapFeatureIterator delegate) {
        // To release the old delegate, call dispose() before setting a new one.
        this.delegate = delegate;
    }

    /**
     * Returns the iterator that features are read through.
     * @return The delegate, or <code>null</code> if none is set.
     */
    public IlvMapFeatureIterator getDelegate() {
        return delegate;
    }

    /**
     * Makes the iterator read the source again from its beginning, normally
     * by setting a new delegate.
     */
    public abstract void restart();

    /**
     * Returns the delegate, calling {@link #restart()} first when none is
     * set yet.
     */
    private IlvMapFeatureIterator startedDelegate() {
        // The source is opened lazily, by the first call that needs it. restart() may still leave
        // the delegate null.
        if (delegate == null) {
            // While the delegate stays null, every later call runs restart() again.
            restart();
        }
        return delegate;
    }

    /**
     * Returns the next feature of the delegate.
     * @return The next feature, or <code>null</code> when there are no more
     * features or no delegate.
     */
    public IlvMapFeature getNextFeature() throws IOException {
        IlvMapFeatureIterator it = startedDelegate();
        // With no delegate, the iterator gives no features instead of an error.
        return (it == null) ? null : it.getNextFeature();
    }

    public boolean isGeoreferenced() {
        IlvMapFeatureIterator it = startedDelegate();
        // With no delegate, the iterator reports that it is not georeferenced, and its other
        // properties are null.
        return (it == null) ? false : it.isGeoreferenced();
    }

    public IlvCoordinateSystem getCoordinateSystem() {
        IlvMapFeatureIterator it = startedDelegate();
        return (it == null) ? null : it.getCoordinateSystem();
    }

    public IlvCoordinate getUpperLeftCorner() {
        IlvMapFeatureIterator it = startedDelegate();
        return (it == null) ? null : it.getUpperLeftCorner();
    }

    public IlvCoordinate getLowerRightCorner() {
        IlvMapFeatureIterator it = startedDelegate();
        return (it == null) ? null : it.getLowerRightCorner();
    }

    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        IlvMapFeatureIterator it = startedDelegate();
        return (it == null) ? null : it.getDefaultFeatureRenderer();
    }

    /**
     * Disposes the delegate, if there is one. The next call that needs a
     * delegate restarts the iterator.
     */
    public void dispose() {
        if (delegate != null) {
            // The delegate is disposed before it is cleared, so the next call gets a new one
            // through restart().
            delegate.dispose();
            delegate = null;
        }
    }
}
