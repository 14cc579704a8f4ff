package ilog.views.maps.format.wms;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Wraps a URL and keeps its query as a mutable key-to-value map, so parameters can be changed and
 * the URL rebuilt.
 */
class WMSURL
{
    private static final String PREFIX_AUTHORITY = "//";
    private static final String KEY_VALUE_SEPARATOR = "=";
    private static final String PARAMETER_SEPARATOR = "&";
    private static final String EMPTY = "";
    private URL url;
    private HashMap parameters = new HashMap();

    public WMSURL(String s) throws MalformedURLException {
    	this.url = new URL(s);
	parseQuery(url);
    }

    public WMSURL(URL url) {
    	this.url = url;
        parseQuery(url);
    }

    /**
     * Returns the URL.
     */
    public URL getURL() {
        return url;
    }

    /**
     * The rebuilt URL may order parameters differently from the original, because they come from a
     * HashMap.
     */
    public URL newURL() throws MalformedURLException {
        return new URL(toExternalForm());
    }

    /**
     * Returns the value of the given query parameter, ignoring case.
     */
    public String getParameter(String key) {
        Set keys = getParameters().keySet();
	for(Iterator i = keys.iterator(); i.hasNext(); ) {
            String k = (String)i.next();
            if (key.equalsIgnoreCase(k)) {
                return (String)parameters.get(k);
            }
        }
        return null;
    }

    /**
     * Sets a query parameter, replacing any existing one with the same key.
     */
    public void addParameter(String key, String value) {
        // The old key is removed first, so a different-case spelling of the key does not stay
        // behind as a second entry.
        if (getParameter(key) != null) {
            removeParameter(key);
        }
        getParameters().put(key, value);
    }

    /**
     * Adds the parameter when it is absent and returns true. When it is present, it is rewritten
     * only if forceOverwriting is set and the value already matches ignoring case, which just
     * normalises the key's spelling.
     */
    public boolean addParameterIfNecessary(String key,
                                           String value,
                                           boolean forceOverwriting) {
        String p = getParameter(key);
        if (p != null) {
            if (forceOverwriting) {
                if (p.equalsIgnoreCase(value)) {
                    addParameter(key, value);
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        else {
            addParameter(key, value);
            return true;
        }
    }

    public void removeParameter(String key) {
        Set keys = getParameters().keySet();
	for(Iterator i = keys.iterator(); i.hasNext(); ) {
            String k = (String)i.next();
            if (key.equalsIgnoreCase(k)) {
                // Returning right after remove avoids a ConcurrentModificationException from the
                // iterator.
                getParameters().remove(k);
                return;
            }
        }
    }

    /**
     * Returns the external form of this URL.
     */
    public String toExternalForm() {
	// Rebuilds the URL as protocol:[//authority][path][?query][#ref]. The query comes from the
	// parameter map, not from the original URL text.
	String s = new StringBuffer().
            append(url.getProtocol()).
            append(':').toString();

	String a = this.getAuthority();
	if (a != null && a.length() > 0) {
	    s = new StringBuffer().append(s).
                append(PREFIX_AUTHORITY).toString();
	    s = new StringBuffer().append(s).append(a).toString();
	}

	String p = this.getPath();
	if (p != null && p.length() > 0) {
	    s = new StringBuffer().append(s).append(p).toString();
	}

	String q = buildQueryString();
	if (q != null && q.length() > 0) {
	    s = new StringBuffer().append(s).append('?').toString();
	    s = new StringBuffer().append(s).append(q).toString();
	}

	String r = this.getRef();
	if (r != null && r.length() > 0) {
	    s = new StringBuffer().append(s).append('#').toString();
	    s = new StringBuffer().append(s).append(r).toString();
	}

        return s;
    }


    void parseQuery(URL url) {
        String query = url.getQuery();
        if (query == null) {
            return;
        }
        // Empty tokens from "&&" are skipped by StringTokenizer. A token splits at its first "=",
        // so "STYLES=" keeps an empty value and "a=b=c" stores a with "b=c"; a bare key stores null.
        StringTokenizer st = new StringTokenizer(query, PARAMETER_SEPARATOR);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            String[] kv = token.split(KEY_VALUE_SEPARATOR, 2);
            String v = kv.length == 2 ? kv[1] : null;
            parameters.put(kv[0], v);
        }
    }

    HashMap getParameters() {
        return parameters;
    }

    String getAuthority() {
        return url.getAuthority();
    }

    /** Returns the file name part of this URL. */
    String getFile() {
        return url.getFile();
    }

    /** Returns the host name part of this URL. */
    String getHost() {
        return url.getHost();
    }

    /** Returns the path part of this URL. */
    String getPath() {
        return url.getPath();
    }

    /** Returns the port number part of this URL. */
    int getPort() {
        return url.getPort();
    }

    /** Returns the protocol part of this URL. */
    String getProtocol() {
        return url.getProtocol();
    }

    String buildQueryString() {
        String s = EMPTY;
        for (Iterator it=getParameters().keySet().iterator(); it.hasNext();) {
            String key = (String)it.next();
            String value = (String)getParameters().get(key);
            // Parameters with a null value are written as "key=null".
            s = new StringBuffer().append(s).append(key).
                append('=').append(value).
                append(it.hasNext() ? PARAMETER_SEPARATOR : EMPTY).toString();
        }
        return s;
    }

    /** Returns the reference part of this URL. */
    String getRef() {
        return url.getRef();
    }


    String getUserInfo() {
        return url.getUserInfo();
    }

    public String toString() {
	return toExternalForm();
    }
}
