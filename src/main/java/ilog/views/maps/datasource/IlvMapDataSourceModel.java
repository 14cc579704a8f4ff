package ilog.views.maps.datasource;

import ilog.views.IlvManager;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvExceptionMessage;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * The tree model of the data sources of a manager. Each data source is held
 * by an {@link IlvMapDataSourceNode} under the root of the model.
 * <p>
 * The model of a manager is obtained with
 * {@link IlvMapDataSourceProperty#GetMapDataSourceModel(IlvManager)}, which
 * saves it with the manager. The data sources are written with the model and
 * read back in the same order.
 */
public class IlvMapDataSourceModel
    extends DefaultTreeModel
    implements IlvPersistentObject
{
    private static final String DATA_SOURCES_KEY = "dataSources";

    private IlvManager manager;

    /**
     * Creates a model.
     * @param root The root node, or <code>null</code> for a new empty
     * {@link IlvMapDataSourceNode}.
     */
    public IlvMapDataSourceModel(TreeNode root) {
        // A null root is replaced with an empty node, so getRoot() is never null and
        // getEnumeration can always skip it.
        super(root != null ? root : new IlvMapDataSourceNode(null));
    }

    /**
     * Reads a model from a stream. The data sources are inserted in the order
     * they were written; the manager is the one being read, if any.
     * @param is The input stream.
     * @exception IlvReadFileException If the model cannot be read.
     */
    public IlvMapDataSourceModel(IlvInputStream is) throws IlvReadFileException {
        // The empty root is built first. The manager is set before the inserts so that read data
        // sources without a manager get the one being read.
        this((TreeNode) null);
        if (is.getGraphicBag() instanceof IlvManager) {
            setManager((IlvManager) is.getGraphicBag());
        }
        IlvPersistentObject[] sources = null;
        // A stream without the dataSources field gives an empty model rather than an error.
        try {
            sources = is.readPersistentObjects(DATA_SOURCES_KEY);
        } catch (IlvFieldNotFoundException e) {
        }
        if (sources != null) {
            for (int i = 0; i < sources.length; i++) {
                // Objects of any other type in the field are skipped.
                if (sources[i] instanceof IlvMapDataSource) {
                    insert((IlvMapDataSource) sources[i]);
                }
            }
        }
    }

    /**
     * Writes the data sources of this model.
     * @param os The output stream.
     * @exception IOException If an error occurs while writing.
     */
    public void write(IlvOutputStream os) throws IOException {
        // The sources are written in the order of getEnumeration. The stream constructor inserts
        // each one as a child of the root, so nested nodes are read back one level deep.
        os.write(DATA_SOURCES_KEY, getDataSources());
    }

    /**
     * Returns the data sources of this model, in tree order.
     */
    private IlvMapDataSource[] getDataSources() {
        Vector list = new Vector();
        for (Enumeration e = getEnumeration(); e.hasMoreElements();) {
            // Nodes whose user object is not a data source are left out of the array.
            Object o = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
            if (o instanceof IlvMapDataSource) {
                list.add(o);
            }
        }
        return (IlvMapDataSource[]) list.toArray(new IlvMapDataSource[list.size()]);
    }

    /**
     * Sets the manager of the data sources of this model. Data sources that
     * are inserted without a manager get this one.
     * @param manager The manager.
     */
    public void setManager(IlvManager manager) {
        this.manager = manager;
    }

    /**
     * Returns the manager of the data sources of this model.
     * @return The manager, or <code>null</code>.
     */
    public IlvManager getManager() {
        return manager;
    }

    /**
     * Adds a data source as the last child of the root. A data source that
     * has no manager gets the manager of this model.
     * @param dataSource The data source to add.
     */
    public void insert(IlvMapDataSource dataSource) {
        IlvMapDataSourceNode node = new IlvMapDataSourceNode(dataSource);
        // The node is set on the data source before insertNodeInto fires its event, so listeners
        // already find it.
        dataSource.setNode(node);
        // A manager already set on the data source is kept.
        if (dataSource.getManager() == null && manager != null) {
            dataSource.setManager(manager);
        }
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
        // insertNodeInto, unlike adding to the root directly, notifies the model listeners, so
        // views of the tree update.
        insertNodeInto(node, root, root.getChildCount());
    }

    /**
     * Returns the nodes of the data sources, in tree order (depth first,
     * parents before their children). The root is not included.
     * @return An enumeration of {@link IlvMapDataSourceNode} objects.
     */
    public Enumeration getEnumeration() {
        // A preorder enumeration yields the root first. The root always exists, so this first
        // nextElement call never fails.
        Enumeration e = ((DefaultMutableTreeNode) getRoot()).preorderEnumeration();
        // skip the root
        e.nextElement();
        return e;
    }

    /**
     * Returns the first data source with the given name.
     * @param name The name of the data source.
     * @return The data source, or <code>null</code> if there is none.
     */
    public IlvMapDataSource getDataSource(String name) {
        for (Enumeration e = getEnumeration(); e.hasMoreElements();) {
            Object o = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
            // When names repeat, the first source in tree order is returned.
            if (o instanceof IlvMapDataSource
                && ((IlvMapDataSource) o).getName().equals(name)) {
                return (IlvMapDataSource) o;
            }
        }
        return null;
    }

    /**
     * Starts all the data sources of this model, in tree order. A data source
     * that fails to start is reported, and the next ones are still started.
     */
    public void start() {
        // The loop runs over an array taken before any source starts, so a source that changes the
        // tree while starting does not disturb it.
        IlvMapDataSource[] sources = getDataSources();
        for (int i = 0; i < sources.length; i++) {
            try {
                sources[i].start();
            } catch (Exception e) {
                String message = MessageFormat.format(
                    IlvMapUtil.getString(IlvMapDataSourceModel.class,
                                         "IlvMapDataSourceModel.StartError"),
                    new Object[] {sources[i].getName()});
                new IlvExceptionMessage(e, message);
            }
        }
    }
}
