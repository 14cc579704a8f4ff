/*
 * Wraps a distance value together with the manager it belongs to, so that toString can format the
 * value through that manager's display preferences. Each constructor sets the manager: from the
 * argument, from the graphic bag of the input stream, or from the copied attribute. write only
 * delegates to the superclass, so the manager is not written and is recovered from the stream when
 * read back.
 */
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
 * A distance attribute used by the <code>IlvMapOrthodromyPath</code> class.
 *
 */
public class IlvDistanceAttribute
    extends IlvDoubleAttribute
{
    public IlvDistanceAttribute(IlvManager manager,
                                double     value)
    {
        super(value);
        this.manager = manager;
    }

    public IlvDistanceAttribute(IlvInputStream input)
        throws IlvReadFileException
    {
        super(input);
        manager = (IlvManager)input.getGraphicBag();
    }

    public IlvDistanceAttribute(IlvDistanceAttribute distance)
    {
        super(distance);
        // The copy shares the same manager reference as the source attribute.
        manager = distance.manager;
    }

    public IlvFeatureAttribute copy()
    {
        return new IlvDistanceAttribute(this);
    }

    public String toString()
    {
        return IlvDisplayPreferencesProperty.GetDisplayPreferences(manager)
            .formatDistance(getValue());
    }

    public void write(IlvOutputStream output)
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
