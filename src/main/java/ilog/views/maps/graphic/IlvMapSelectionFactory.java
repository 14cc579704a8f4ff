package ilog.views.maps.graphic;

import ilog.views.IlvDrawSelection;
import ilog.views.IlvGraphic;
import ilog.views.IlvNamedProperty;
import ilog.views.IlvPolyPointsInterface;
import ilog.views.IlvPolyPointsSelection;
import ilog.views.IlvSelection;
import ilog.views.IlvSelectionFactory;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;

/**
 * A factory allowing to generate IlvSelection adapters for map objects.
 *
 * <p>By default, map features are non-editable, meaning that they
 * have a basic selection adapter allowing the user
 * to see their vertices.
 * Selection adapters for non-editable features are instances of
 * <code>class:IlvMapSelection</code>.
 *
 * <p>Editable features that implement <code>IlvPolyPointsInterface</code>
 * get an <code>IlvPolyPointsSelection</code>; other editable features
 * get an <code>IlvDrawSelection</code>.
 *
 * <p>Use {@link #setEditable setEditable(IlvGraphic, boolean)} to make
 * an object editable.
 * @see ilog.views.IlvSelection
 */
public class IlvMapSelectionFactory
    implements IlvSelectionFactory
{
    private String defaultInteractor =
	"ilog.views.maps.graphic.IlvMapPolyPointEdition";

    public IlvMapSelectionFactory()
    {
    }

    public static class IlvMapEditable extends IlvNamedProperty
    {
	/**
	 * The presence of this property is the editable flag, and its value is never read.
	 */
	static final String propertyName = "__IlvMapEditable__";

	/**
	 * A single shared instance is enough because the property holds no state. copy returns it, so
	 * copied objects stay editable.
	 */
	static final IlvMapEditable instance = new IlvMapEditable();

	/**
	 * Used when reading a saved file. isPersistent returning true means the flag is written out
	 * with the object.
	 */
	public IlvMapEditable(IlvInputStream stream)
	    throws IlvReadFileException
	{
	    super(stream);
	}

	private IlvMapEditable()
	{
	    super(propertyName);
	}

	public boolean isPersistent()
	{
	    return true;
	}

	public IlvNamedProperty copy()
	{
	    return instance;
	}
    }

    /**
     * Returns the editable state of <code>obj</code>.
     * @param obj The map feature to test.
     * @see #setEditable(ilog.views.IlvGraphic, boolean)
     */
    public static boolean isEditable(IlvGraphic obj)
    {
	return obj.getNamedProperty(IlvMapEditable.propertyName) != null;
    }

    /**
     * Sets the editable state of <code>obj</code>.
     * A feature can be either editable
     * or non-editable (using the <code>class:IlvMapSelection</code> adapter).
     * @param obj The map feature to set.
     * @param onOff If this value is true, <code>obj</code> is editable.
     */
    public static void setEditable(IlvGraphic obj, boolean onOff)
    {
	if (onOff) {
	    obj.setNamedProperty(IlvMapEditable.instance);
	} else {
	    // Removing a property the object does not have is the normal way to mark it non-editable.
	    obj.removeNamedProperty(IlvMapEditable.propertyName);
	}
    }

    /**
     * Non-editable objects and editable ones get different adapters. The choice is made when the
     * selection is created, so changing the flag later does not affect a selection that already
     * exists.
     */
    public IlvSelection makeSelection(final IlvGraphic obj) {
	if (isEditable(obj)) {
	    if (obj instanceof IlvPolyPointsInterface) {
		return new IlvPolyPointsSelection((IlvPolyPointsInterface)obj) {
			public String getDefaultInteractor() {
			    // Read on each call, so a later setDefaultInteractorString also affects poly
			    // selections that already exist.
			    return getDefaultInteractorString();
			}
		    };
	    } else {
		return new IlvDrawSelection(obj);
	    }
	}
	return new IlvMapSelection(obj);
    }


    /**
     * Returns the name of the interactor used for editable IlvPoly features.
     * @see #setDefaultInteractorString(java.lang.String)
     */
    public String getDefaultInteractorString()
    {
	return defaultInteractor;
    }

    /**
     * Sets the name of the interactor used for IlvPoly features.
     * The default name is
     * <code>ilog.views.maps.graphic.IlvMapPolyPointEdition</code>.
     * @param defaultInteractor The name of the interactor used for polygons.
     * @see #getDefaultInteractorString()
     */
    public void setDefaultInteractorString(String defaultInteractor)
    {
	this.defaultInteractor = defaultInteractor;
    }
}
