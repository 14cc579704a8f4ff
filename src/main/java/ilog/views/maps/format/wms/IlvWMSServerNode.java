/*
 * Tree node for one WMS server, holding its URL, a title, the URL used for map requests and the
 * map formats it lists, with a plain and a detailed text form.
 */
package ilog.views.maps.format.wms;

import java.net.URL;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

public class IlvWMSServerNode
    extends DefaultMutableTreeNode
{
    private URL url;
    /**
     * Formats are matched with exact, case-sensitive equals in supportsMapFormat; duplicates are
     * kept and returned in insertion order.
     */
    private ArrayList mapFormats = new ArrayList();
    private String mapURL;
    private String title;

    IlvWMSServerNode(URL url) {
    	this.url = url;
        setAllowsChildren(true);
    }

    /**
     * Returns the <code>String</code> representation of this node.
     */
    public String toString() {
	// Before setTitle is called the title prints as "null".
	return title + " " + url.toExternalForm();
    }

    public URL getURL() {
        return url;
    }

    public void addMapFormat(String mapFormat) {
        mapFormats.add(mapFormat);
    }

    public String[] getAvailableMapFormats() {
        return (String[])mapFormats.
            toArray(new String[mapFormats.size()]);
    }

    public boolean supportsMapFormat(String mapFormat) {
        return mapFormats.contains(mapFormat);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMapURL(String url) {
        this.mapURL = url;
    }

    public String getMapURL() {
        return mapURL;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Adds the map URL and one line per format, in insertion order, to the title-and-URL text.
     */
    String toDetailedString() {
        String s = toString();
        s += "\n mapURL : " + mapURL;
        for (int i= 0; i < mapFormats.size(); i++) {
            s += "\n format : " + mapFormats.get(i);
        }
        return s;

    }
}
