package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.io.IOException;

/**
 * This class represents the coordinate system property of an {@link ilog.views.IlvManager}.
 */
public class IlvCoordinateSystemProperty
     extends IlvNamedProperty
{
    /**
     * Name for the property
     */
    public static final String NAME = "__IlvCoordinateSystemProperty";

    /**
     * Constructor.
     */
    public IlvCoordinateSystemProperty(IlvCoordinateSystem coordsys)
    {
        super(NAME);
        // Stores a copy, so later changes to the caller's coordinate system do not reach the
        // property. A null argument throws NullPointerException.
        this.coordinateSystem = coordsys.copy();
    }

    /**
     * Copy constructor.
     */
    public IlvCoordinateSystemProperty(IlvCoordinateSystemProperty source)
    {
        super(source);
        // The copy gets its own coordinate system rather than sharing the source's.
        this.coordinateSystem = source.getCoordinateSystem().copy();
    }


    /**
     * Constructor that is called when the object is read from an {@link ilog.views.io.IlvInputStream}.
     * @see ilog.views.io.IlvInputStream#readPersistentObject
     */
    public IlvCoordinateSystemProperty(IlvInputStream input)
        throws IlvReadFileException
    {
        super(input);
        // The "coordsys" key must match the one used in write().
        this.coordinateSystem = (IlvCoordinateSystem)
            input.readPersistentObject("coordsys");
    }


    /**
     * The write method is called when an instance of the {@link ilog.views.io.IlvOutputStream}
     * class is asked to save an object. In your subclass, you can call the
     * appropriate methods to write your data.
     * @see ilog.views.io.IlvOutputStream#write
     */
    @Override
    public void write(IlvOutputStream output)
        throws IOException
    {
        super.write(output);
        output.write("coordsys", this.coordinateSystem);
    }

    @Override
    public IlvNamedProperty copy()
    {
        return new IlvCoordinateSystemProperty(this);
    }


    @Override
    public boolean isPersistent()
    {
        // Always persistent; there is no setter.
        return true;
    }

    /**
     * Returns the value of the property.
     */
    public IlvCoordinateSystem getCoordinateSystem()
    {
        // Returns the stored instance, not a copy, so changes made through it affect the property.
        return coordinateSystem;
    }


    /**
     * Gets the coordinate system of a manager.
     * @param manager The manager to read the coordinate system from.
     * @return The coordinate system.
     */
    public static IlvCoordinateSystem GetCoordinateSystem(IlvManager manager)
    {
        // Get the coordinate system
        IlvCoordinateSystemProperty prop =
            (IlvCoordinateSystemProperty)manager.getNamedProperty(NAME);
        // Without a coordinate system property, a manager that carries only a projection property
        // still gets a coordinate system. A new one is built from its projection on every call.
        if (prop == null)
        {
            // Fall back on the projection property
            IlvProjectionProperty proj =
                (IlvProjectionProperty)manager.getNamedProperty("__IlvProjectionProperty");
            if (proj == null)
            {
                // Returns null when the manager has neither property.
                return null;
            }
            else
            {
                return new IlvProjectedCoordinateSystem(null,
                                                         proj.getProjection());
            }
        }
        else
        {
            return prop.getCoordinateSystem();
        }
    }


    private IlvCoordinateSystem coordinateSystem;
}
