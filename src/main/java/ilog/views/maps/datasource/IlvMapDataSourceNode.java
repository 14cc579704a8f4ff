package ilog.views.maps.datasource;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of an {@link IlvMapDataSourceModel}. The user object of a node is
 * its data source; the root of the model holds no data source.
 */
public class IlvMapDataSourceNode extends DefaultMutableTreeNode
{
    /**
     * Creates a node for a data source.
     * @param dataSource The data source, or <code>null</code> for the root.
     */
    public IlvMapDataSourceNode(IlvMapDataSource dataSource) {
        // The data source becomes the user object, which the model reads back with
        // getUserObject().
        super(dataSource);
    }
}
