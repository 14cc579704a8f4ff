package ilog.views.maps.measures;

import ilog.views.IlvManager;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;

import java.io.IOException;

/**
 * An angle attribute used by the <code>IlvMapOrthodromyPath</code> class to represent a bearing.
 *
 */
public class IlvAngleAttribute
    extends IlvDoubleAttribute
{
    /**
     * Creates a new angle attribute for the <code>manager</code>.
     * @param manager The manager
     * @param value The value of the attribute
     */
    public IlvAngleAttribute(IlvManager manager,
                             double     value)
    {
        super(value);
        this.manager = manager;
    }

    /**
     * Copy constructor; the copy shares the same manager reference as the source, so both format
     * through the same display preferences.
     */
    public IlvAngleAttribute(IlvAngleAttribute angle)
    {
        super(angle);
        manager = angle.manager;
    }

    public IlvAngleAttribute(IlvInputStream input)
        throws IlvReadFileException
    {
        super(input);
        // The manager is not stored in the stream; it is taken from the graphic bag the stream is
        // reading into, so the attribute follows whatever manager loads it.
        manager = (IlvManager)input.getGraphicBag();
    }

    public IlvFeatureAttribute copy()
    {
        return new IlvAngleAttribute(this);
    }

    /**
     * Formatting depends on the manager's display preferences, so the same value can print
     * differently in two managers.
     */
    public String toString()
    {
        return IlvDisplayPreferencesProperty.GetDisplayPreferences(manager)
            .formatAngle(getValue());
    }

    /**
     * Only the double value is written; the manager is restored from the input stream's graphic
     * bag on read.
     */
    public void write(IlvOutputStream   output)
        throws IOException
    {
        super.write(output);
    }

    public IlvManager getManager()
    {
        return manager;
    }

    private IlvManager manager;
}
