package ilog.views.maps.theme;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * This IlvNamedProperty stores the Controller.
 * Use IlvMapStyleControllerProperty.GetMapStyleController(manager)
 * to access the controller.
 */
public class IlvMapStyleControllerProperty extends IlvNamedProperty{
	private static final String CONTROLLER_FIELD = "controller";
	/**
	 * Managers look up the controller by this name, and the controller detaches from its view when
	 * a property of this name is removed.
	 */
	public static final String NAME = "__IlvMapStyleControllerProperty";
	private IlvMapStyleController controller;

	public IlvMapStyleControllerProperty(IlvMapStyleController controller) {
		super(NAME);
		this.controller = controller;
	}

	/**
	 * Copy constructor; the controller is shared.
	 * @param property the property to copy
	 */
	public IlvMapStyleControllerProperty(IlvMapStyleControllerProperty property) {
		// The copy shares the same controller instance, so changes through either property affect
		// both.
		super(property);
		controller = property.controller;
	}

	public IlvMapStyleControllerProperty(IlvInputStream in) throws IlvReadFileException{
		super(in);
		// The controller is read after the base property fields, matching the order of write().
		controller = (IlvMapStyleController)in.readPersistentObject(CONTROLLER_FIELD);
	}

	/*
	 * (non-Javadoc)
	 * @see ilog.views.IlvNamedProperty#copy()
	 */
	@Override
	public IlvNamedProperty copy() {
		return new IlvMapStyleControllerProperty(this);
	}

	/*
	 * (non-Javadoc)
	 * @see ilog.views.IlvNamedProperty#isPersistent()
	 */
	@Override
	public boolean isPersistent() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see ilog.views.IlvNamedProperty#write(ilog.views.io.IlvOutputStream)
	 */
	@Override
	public void write(IlvOutputStream out) throws IOException {
		super.write(out);
		out.write(CONTROLLER_FIELD,controller);
	}

	/**
	 * @return the controller stored in this property
	 */
	public IlvMapStyleController getMapStyleController() {
		return controller;
	}
	/**
	 * Returns the IlvMapStyleController of the given manager. If it does
	 * not exist, creates one and add it to the manager.
	 * @param manager the manager from which we want the controller
	 * @return the given controller.
	 */
	public static IlvMapStyleController GetMapStyleController(IlvManager manager)
	{
		// A null manager yields null instead of a new controller.
		if (manager==null)
			return null;
		IlvMapStyleControllerProperty property = (IlvMapStyleControllerProperty)manager.getNamedProperty(IlvMapStyleControllerProperty.NAME);
		// At most one controller per manager: a new one is created and stored only when the
		// manager has no property of this name yet.
		if (property==null){
			IlvMapStyleController controller = new IlvMapStyleController();
			property = new IlvMapStyleControllerProperty(controller);
			manager.setNamedProperty(property);
		}
		return property.getMapStyleController();
	}

}
