package ilog.views.maps.srs.wkt;

import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A dictionary to manage Coordinate Systems represented
 * by WKT strings.
 */
public class IlvWKTCoordinateSystemDictionary {
    /**
     * This factory is shared by all dictionaries for reading and writing WKT.
     */
    static final IlvWKTCoordinateSystemFactory factory = new IlvWKTCoordinateSystemFactory();
    //EPSG=4326
    static final String EPSG_PREFIX = "EPSG=";

    /**
     * Prefix for categories.
     */
    public static final String CATID = "--- ";

    /**
     * Separator between an EPSG value and a name.
     */
    public static final String EPSGTAG = "|";

    /**
     * Convention used to represent a coordinate system 
     * without an EPSG reference in this dictionary.
     */
    public static final int NOEPSG = 32768; //0x8000;
    
    /**
     * Root node of the tree managed by this dictionary.
     */
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("");

    private Comparator nameComparator = new Comparator() {
            public int compare(Object o1,Object o2) {
                CoordinateSystemNode node1 = (CoordinateSystemNode) o1;
                CoordinateSystemNode node2 = (CoordinateSystemNode) o2;
                // String.compareTo is case-sensitive, so uppercase letters sort before lowercase.
                return node1.getName().compareTo(node2.getName());
            }
        };

    private Comparator epsgComparator = new Comparator() {
            public int compare(Object o1,Object o2) {
                CoordinateSystemNode node1 = (CoordinateSystemNode) o1;
                CoordinateSystemNode node2 = (CoordinateSystemNode) o2;
                // Codes are compared, not subtracted, so there is no overflow. Nodes without a
                // code (NOEPSG = 32768) sort after all smaller codes, and equal codes fall back to
                // name order.
                if(node1.getEpsg() != node2.getEpsg()) {
                    return (node1.getEpsg() < node2.getEpsg())? -1 : 1;
                } else {
                    return node1.getName().compareTo(node2.getName());
                }
            }
        };

    /**
     * Value used in {@link #makeTreeModel(int) this construction}
     * @see #makeTreeModel(int)
     */
    public static final int CATEGORY = 100;

    /**
     * Value used in {@link #makeTreeModel(int) this construction}
     * @see #makeTreeModel(int)
     */
    public static final int EPSG = 101;

    /**
     * Value used in {@link #makeTreeModel(int) this construction}
     * @see #makeTreeModel(int)
     */
    public static final int NAME = 102;

    /**
     * Creates a dictionary from the dictionary resource stored next to this class.
     */
    public IlvWKTCoordinateSystemDictionary() {
        this(IlvWKTCoordinateSystemDictionary.class.getResourceAsStream("wktdictionary.txt"));
    }

    /**
     * Creates a dictionary from the content of an input stream.
     * @param inputStream an input stream pointing to a dictionary.
     * @see #write(java.io.PrintWriter) to know the format for the dictionary
     */
    public IlvWKTCoordinateSystemDictionary (InputStream inputStream) {
        // A null stream, such as a missing resource, gives an empty dictionary.
        if (inputStream != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            // Coordinate system lines that come before any category header go to the EPSG
            // category.
            String categoryName = "EPSG";
            int epsg = -1;
            try {
                // A line starting with CATID starts a category, a line starting with EPSG_PREFIX
                // sets a code, and any other line is a WKT coordinate system.
                while((line = br.readLine()) != null) {
                    if(line.startsWith(CATID))
                        categoryName = line.substring(CATID.length());
                    else if(line.startsWith(EPSG_PREFIX)) {
                        try {
                            // The code stays in force for every following coordinate system line,
                            // across categories, until the next EPSG= line. A value that is not a
                            // number resets it to -1, so later nodes keep the code taken from
                            // their name, or NOEPSG.
                            epsg = Integer.parseInt(line.substring(EPSG_PREFIX.length()));
                        } catch (NumberFormatException nfe) {
                            epsg = -1;
                        }
                    } else  {
                        CoordinateSystemNode csn = registerCoordinateSystem(categoryName,factory.fromWKT(line));
                        // setEpsg overrides any code parsed from the name after EPSGTAG.
                        if(epsg != -1)
                            csn.setEpsg(epsg);
                    }
                }
            } catch (IlvProjectionException e) {
                // A WKT line that fails to parse ends the reading; nodes registered before it
                // stay.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes this dictionary to a writer.
     * @param out writer to write this dictionary
     */
    public void write(PrintWriter out) {
        // Category headers, and an EPSG= line before each WKT line, are written in tree order.
        for(int i = 0, max = root.getChildCount(); i < max; i++) {
            DefaultMutableTreeNode category = (DefaultMutableTreeNode) root.getChildAt(i);
            out.println(CATID + category.getUserObject());
            for(int j = 0, max2 = category.getChildCount(); j < max2; j++) {
                CoordinateSystemNode node = (CoordinateSystemNode) category.getChildAt(j);
                out.println(EPSG_PREFIX + node.getEpsg());
                out.println(factory.toWKT(node.getCoordinateSystem()));
            }
        }
        out.flush();
    }


    /**
     * Creates a tree model for this dictionary.
     * @param strategy the sorting strategy, one of CATEGORY, EPSG or NAME
     * @return a tree model using the specified comparator
     */
    public DefaultTreeModel makeTreeModel(int strategy) {
        switch(strategy) {
            // CATEGORY returns a model on the live root, so later registrations appear in it.
            case CATEGORY: return new DefaultTreeModel(root,false /*asksAllowsChildren*/);
            // EPSG and NAME give a flat tree of coordinate system nodes under a new root, without
            // categories.
            case EPSG: return new DefaultTreeModel(buildSortedTree(epsgComparator),
                                                   false /*asksAllowsChildren*/);
            case NAME: return new DefaultTreeModel(buildSortedTree(nameComparator),
                                                   false /*asksAllowsChildren*/);
            default: {
                throw new IllegalArgumentException("policy must be one of: CATEGORY, EPSG, NAME");}
        }
    }

    private DefaultMutableTreeNode buildSortedTree(Comparator comparator) {
        ArrayList nodes = new ArrayList();
        // All coordinate system nodes are collected before any is added to sroot. Copies are
        // added, so each node stays in its category.
        Enumeration enu = root.depthFirstEnumeration();
        while(enu.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enu.nextElement();
            if(node instanceof CoordinateSystemNode) {
                nodes.add(node);
            }
        }
        Collections.sort(nodes,comparator);
        DefaultMutableTreeNode sroot = new DefaultMutableTreeNode("");

        for(int i = 0; i < nodes.size(); i++) {
            sroot.add((CoordinateSystemNode) ((CoordinateSystemNode) nodes.get(i)).clone());
        }

        return sroot;
    }

    /**
     * Finds and returns a node identified by the name passed in parameter.
     */
    private CoordinateSystemNode findByName(String name) {
        Enumeration e = root.depthFirstEnumeration();

        while(e.hasMoreElements()) {
            Object i = e.nextElement();
            if(i instanceof CoordinateSystemNode) {
                CoordinateSystemNode node = (CoordinateSystemNode) i;
                // A node matches on its full name, which may still carry EPSGTAG and the code, or
                // on the part before EPSGTAG. For Name|4326, both Name|4326 and Name match, and
                // the first match in depth-first order wins.
                if(node.getCoordinateSystem().getName().equals(name)) {
                    return node;
                } else if(node.getName().equals(name)) {
                    return node;
                }
           }
        }
        return null;
    }

    /**
     * Finds and returns a node identified by the value of an epsg code.
     */
    private CoordinateSystemNode findByEpsg(int epsg) {
        Enumeration e = root.depthFirstEnumeration();

        while(e.hasMoreElements()) {
            Object i = e.nextElement();
            if(i instanceof CoordinateSystemNode) {
                CoordinateSystemNode node = (CoordinateSystemNode) i;
                // The first node with that code wins; NOEPSG matches the first node that has no
                // code.
                if(node.getEpsg() == epsg) {
                    return node;
                }
           }
        }
        return null;
    }

    /**
     * Finds and returns a category node identified by the name passed in parameter.
     */
    private DefaultMutableTreeNode findCategory(String name) {
        for(int i = 0,max = root.getChildCount(); i < max; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
            // Only direct children of root are categories, and names must match exactly.
            if(node.getUserObject().equals(name)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Adds a new category to this dictionary.
     * @param name category name
     * @return a tree node representing this category
     */
    private DefaultMutableTreeNode addCategory(String name) {
        DefaultMutableTreeNode category = new DefaultMutableTreeNode(name);
        root.add(category);
        return category;
    }

    /**
     * Registers a coordinate system for this dictionary.
     * @param categoryName the name of the category, a new one will be added if it does not exist
     * @param system coordinate system to add
     * @return the tree node representing this coordinate system
     */
    public CoordinateSystemNode registerCoordinateSystem(String categoryName, IlvCoordinateSystem system) {
        DefaultMutableTreeNode category = findCategory(categoryName);

        if(category == null) {
            category = addCategory(categoryName);
        }

        // There is no check for duplicates: registering the same system twice adds two nodes, and
        // lookups return the first one found.
        CoordinateSystemNode csn = new CoordinateSystemNode(system);
        category.add(csn);
        return csn;
    }

    /**
     * Unregisters a coordinate system from this dictionary.
     * @param name name of the coordinate system to unregister
     * @return true if it succeeded
     */
    public boolean unregisterCoordinateSystem(String name) {
        DefaultMutableTreeNode node = findByName(name);
        if(node != null) {
            // Only the first match is removed, and its category stays even when left empty.
            node.removeFromParent();
            return true;
        }
        return false;
    }

    /**
     * Returns a coordinate system from this dictionary.
     * @param name name of the coordinate system to retrieve
     * @return the corresponding coordinate system
     */
    public IlvCoordinateSystem getCoordinateSystem(String name) {
        CoordinateSystemNode node = findByName(name);
        if(node != null) {
            return node.getCoordinateSystem();
        }
        return null;
    }

    /**
     * Returns a coordinate system from this dictionary.
     * @param epsg code of the coordinate system to retrieve
     * @return the corresponding coordinate system
     */
    public IlvCoordinateSystem getCoordinateSystem(int epsg) {
        CoordinateSystemNode node = findByEpsg(epsg);
        if(node != null) {
            return node.getCoordinateSystem();
        }
        return null;
    }

    /**
     * Unregisters a category with all of its coordinate systems
     * @param name name of the category to unregister
     * @return true if it succeeded
     */
    public boolean unregisterCategory(String name) {
        DefaultMutableTreeNode node = findCategory(name);
        if(node != null) {
            node.removeFromParent();
            return true;
        }
        return false;
    }

    /**
     * Unregisters the categories selected by the pattern passed in parameter.
     * This method could be used to unregister or retain a set of categories matching
     * a pattern.
     * @param pattern pattern that matches category names
     * @param retain if true, unregisters the matching categories; if false,
     * unregisters all the categories that do not match
     * @return the number of categories affected
     */
    public int unregisterCategories(String pattern,boolean retain) {
        ArrayList categories = new ArrayList();

        for(int i = 0, max = root.getChildCount(); i < max; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
            // String.matches needs the whole name to match the regular expression, and an invalid
            // pattern throws PatternSyntaxException. With retain true the matching categories are
            // removed; with false, all the others are.
            if(node.getUserObject().toString().matches(pattern)) {
                if(retain) {
                    categories.add(node);
                }
            } else if(!retain) {
                categories.add(node);
            }
        }

        // Removal waits until after the loop, because removing a child during the index loop would
        // shift the later children.
        if(categories.size() != 0) {
            for(int i = 0; i < categories.size(); i++) {
                ((DefaultMutableTreeNode) (categories.get(i))).removeFromParent();
            }
            return categories.size();
        }
        return 0;
    }

    /**
     * A tree node to represent a coordinate system in this dictionary.
     */
    public static class CoordinateSystemNode extends DefaultMutableTreeNode {
        private IlvCoordinateSystem coordinateSystem;
        private final String name;
        private int epsg;
        private CoordinateSystemNode(IlvCoordinateSystem coordinateSystem) {
            this.coordinateSystem = coordinateSystem;

            // try to extract the EPSG number if encoded in the name
            String name = coordinateSystem.getName();
            // The first EPSGTAG splits the name: Name|4326 gives the name Name and the code 4326,
            // while Name|x gives Name and NOEPSG.
            int sep = name.indexOf(EPSGTAG);
            int epsg =  NOEPSG;

            if(sep != -1) {
                this.name = name.substring(0,sep);
                String num = name.substring(sep + EPSGTAG.length());
                try {
                    epsg = Integer.parseInt(num);
                } catch (NumberFormatException e) {
                    // leave unassigned
                }
            } else {
                this.name = name;
            }
            this.epsg = epsg;
        }

        /**
         * Returns the coordinate system represented by this node.
         */
        public IlvCoordinateSystem getCoordinateSystem() {
            return coordinateSystem;
        }

        void setCoordinateSystem(IlvCoordinateSystem cs) {
            this.coordinateSystem = cs;
        }

        /**
         * Returns the EPSG code of this coordinate system, 
         * or {@link IlvWKTCoordinateSystemDictionary#NOEPSG}
         * if none is known.
         */
        public int getEpsg() {
            return epsg;
        }

        void setEpsg(int n) {
            this.epsg = n;
        }

        /**
         * Returns the name of this coordinate system.
         */
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            // A node with a code is shown as, for example, Name (EPSG:4326).
            if(epsg != NOEPSG) {
                return name + " (EPSG:" + epsg + ")";
            } else {
                return name;
            }
        }
    }
}
