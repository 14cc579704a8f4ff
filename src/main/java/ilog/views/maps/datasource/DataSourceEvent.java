package ilog.views.maps.datasource;

import java.util.EventObject;

/**
 * The base class for an event that gets passed to <code>DataSourceListeners</code>
 */
public class DataSourceEvent 	extends EventObject
{

    /**
     * Creates a new Datasource Event.
     */
    public DataSourceEvent(IlvMapDataSource datasource)
    {
	// The datasource becomes the event source; EventObject rejects a null source.
	super(datasource);
    }

    /**
     * Returns the source datasource
     */
    public IlvMapDataSource getDataSource()
    {
	// The cast holds because the only constructor takes an IlvMapDataSource.
	return (IlvMapDataSource) getSource();
    }

}
