package ilog.views.maps.datasource;

/**
 * Callback for objects that need to know when a datasource has finished loading.
 */
public  interface DataSourceListener
{

    /**
     * Invoked when a datasource has been loaded
     */
    public void dataSourceLoaded(DataSourceEvent e);
}
