package ilog.views.maps.graphic.style;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.graphic.IlvInheritable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * The class defining the styling properties that can be set to 
 * the different shapes available in a map. The style allows to store
 * the symbology of the shapes, how to display the labels, etc....
 */
public class IlvMapStyle 
    implements IlvPersistentObject, IlvInheritable {
    
    public static final String LEGEND_GROUP = "legendGroup";
    
    public static final String CATEGORY     = "category";

    public static final String PARENT              = "parent";    
    public static final String ALWAYS_ON_TOP            = "alwaysOnTop";    
    public static final String LABEL_ATTRIBUTE            = "labelAttribute";
    public static final String ATTRIBUTE_INFO            = "attributeInfo";
    public static final String ALPHA               = "alpha";
    public static final String VISIBLE_IN_OVERVIEW = "visibleInOverview";
    public static final String VISIBLE_IN_VIEW     = "visibleInView";
    public static final String VISIBLE_IN_3DVIEW   = "visibleIn3DView";
    public static final String VISIBLE_IN_TREE     = "visibleInTree";
    public static final String THIN_CLIENT_BACKGROUND     = "thinClienBackground";
    private WeakHashMap styleListeners;
    private HashMap attributeListeners;
    private HashMap attributes = new HashMap();
    private HashMap defaults = new HashMap();
    private IlvMapStyle parent;
    private ArrayList children;
    private static final Object listenerMarker = new Object();
    
    /**
     * Default construction of a style. 
     */
    public IlvMapStyle() {
        super();
        // The defaults must exist before the setters run, so that inherited lookups can fall back
        // to them. The two setters store visibility locally, so a new style does not inherit these
        // values from a later parent.
        initDefaults();
        setVisibleInView(true);
        setVisibleInTree(true);
    }

    /**
     * Constructor from persistence stream
     * @param is the input stream
     * @throws IlvReadFileException 
     */
    public IlvMapStyle(IlvInputStream is) throws IlvReadFileException {
        // Every field is optional. A missing field leaves the value set by the default
        // constructor. The parent is read after the local fields and linked through setParent,
        // which also registers this style as its child.
        this(); 
        try {
            setLabelAttribute(is.readString(LABEL_ATTRIBUTE));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setAttributeInfo((IlvAttributeInfoProperty) 
                             is.readPersistentObject(ATTRIBUTE_INFO));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setAlpha(is.readFloat(ALPHA));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setVisibleInView(is.readBoolean(VISIBLE_IN_VIEW));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setVisibleInOverview(is.readBoolean(VISIBLE_IN_OVERVIEW));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setAlwaysOnTop(is.readBoolean(ALWAYS_ON_TOP));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setLegendGroup(is.readString(LEGEND_GROUP));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setCategory(is.readString(CATEGORY));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setParent((IlvMapStyle)is.readPersistentObject(PARENT));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setVisibleInTree(is.readBoolean(VISIBLE_IN_TREE));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setVisibleIn3DView(is.readBoolean(VISIBLE_IN_3DVIEW));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setThinClientBackground(is.readBoolean(THIN_CLIENT_BACKGROUND));
        } catch (IlvFieldNotFoundException e) {}
    }

    /*
     * (non-Javadoc)
     * @ilog.internal
     * @see ilog.views.io.IlvPersistentObject#write(ilog.views.io.IlvOutputStream)
     */
    public void write(IlvOutputStream os) throws IOException {
        // The values are read without defaults, so pure defaults are not written. A non-local
        // attribute resolves through the parent, though, so inherited values are written as if
        // they were local.
        Object value = getAttribute(LABEL_ATTRIBUTE, false);
        if (value != null)
            os.write(LABEL_ATTRIBUTE, (String) value);
        value = getAttribute(ATTRIBUTE_INFO, false);
        if (value != null)
            os.write(ATTRIBUTE_INFO, (IlvAttributeInfoProperty) value);
        value = getAttribute(ALPHA, false);
        if (value != null)
            os.write(ALPHA, ((Float)value).floatValue());
        value = getAttribute(VISIBLE_IN_VIEW, false);
        if (value != null)
            os.write(VISIBLE_IN_VIEW, ((Boolean)value).booleanValue());
        value = getAttribute(VISIBLE_IN_OVERVIEW, false);
        if (value != null)
            os.write(VISIBLE_IN_OVERVIEW, ((Boolean)value).booleanValue());
        value = getAttribute(ALWAYS_ON_TOP, false);
        if (value != null)
            os.write(ALWAYS_ON_TOP, ((Boolean)value).booleanValue());
        value = getAttribute(LEGEND_GROUP, false);
        if (value != null)
            os.write(LEGEND_GROUP, (String)value);
        value = getAttribute(CATEGORY, false);
        if (value != null)
            os.write(CATEGORY, (String)value);
        // The parent is written as a persistent object, so reading it back restores the hierarchy.
        if (getParent() != null)
            os.write(PARENT, getParent());
        value = getAttribute(VISIBLE_IN_TREE, false);
        if (value != null)
            os.write(VISIBLE_IN_TREE, ((Boolean)value).booleanValue());
        value = getAttribute(VISIBLE_IN_3DVIEW, false);
        if (value != null)
            os.write(VISIBLE_IN_3DVIEW, ((Boolean)value).booleanValue());
        value = getAttribute(THIN_CLIENT_BACKGROUND, false);
        if (value != null)
            os.write(THIN_CLIENT_BACKGROUND, ((Boolean)value).booleanValue());
    }
    
    public IlvMapStyle(IlvMapStyle s) {
        this();
        // Each value is resolved through the source's parent but the parent itself is not copied.
        // The copy stands alone, with the inherited values made local. Null values leave the
        // default-constructor state unchanged.
        setAttribute(LABEL_ATTRIBUTE, s.getAttribute(LABEL_ATTRIBUTE, false));
        IlvAttributeInfoProperty aip = 
            (IlvAttributeInfoProperty) s.getAttribute(ATTRIBUTE_INFO, false);
        if (aip != null)
            setAttribute(ATTRIBUTE_INFO, aip.copy());
        setAttribute(ALPHA, s.getAttribute(ALPHA, false));
        setAttribute(VISIBLE_IN_VIEW, s.getAttribute(VISIBLE_IN_VIEW, false));
        setAttribute(VISIBLE_IN_OVERVIEW, s.getAttribute(VISIBLE_IN_OVERVIEW, false));
        setAttribute(ALWAYS_ON_TOP, s.getAttribute(ALWAYS_ON_TOP, false));
        setAttribute(LEGEND_GROUP, s.getAttribute(LEGEND_GROUP, false));
        setAttribute(CATEGORY, s.getAttribute(CATEGORY, false));
        setAttribute(VISIBLE_IN_TREE, s.getAttribute(VISIBLE_IN_TREE, false));
        setAttribute(VISIBLE_IN_3DVIEW, s.getAttribute(VISIBLE_IN_3DVIEW, false));
        setAttribute(THIN_CLIENT_BACKGROUND, s.getAttribute(THIN_CLIENT_BACKGROUND, false));
    }

    private void initDefaults() {
        // defaults for the 2D view
        defaults.put(ALPHA,new Float(1.0f));
        defaults.put(VISIBLE_IN_OVERVIEW, Boolean.FALSE);
        defaults.put(VISIBLE_IN_VIEW, Boolean.TRUE);
        defaults.put(ALWAYS_ON_TOP, Boolean.FALSE);
        defaults.put(VISIBLE_IN_TREE, Boolean.TRUE);
        defaults.put(THIN_CLIENT_BACKGROUND, Boolean.TRUE);
        // Defaults for the 3D view

        defaults.put(VISIBLE_IN_3DVIEW, Boolean.FALSE);
        defaults.put(THIN_CLIENT_BACKGROUND, Boolean.TRUE);
        
        // A null default still makes hasAttribute report these keys, even though lookups yield
        // null.
        defaults.put(CATEGORY, null);
        defaults.put(LEGEND_GROUP, null);
    }
    
    /**
     * Returns a copy of this style.
     * @return clone 
     */
    public IlvMapStyle copy() { 
        return new IlvMapStyle(this);
    }

    /**
     * Returns the default attribute values.
     * @return defaults
     */
    protected HashMap getDefaultValues() {
        return defaults;
    }

    /**
     * Returns the style listeners.
     * @return map listeners
     */
    protected WeakHashMap getListeners() {
        return styleListeners;
    }
    
    /**
     * (non-Javadoc)
     * @ilog.internal
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Hash built from attributes that equals compares, so equal styles share a hash code.
        final Object label = getAttribute(LABEL_ATTRIBUTE, false);
        final Object category = getAttribute(CATEGORY, true);
        return 31 * (label == null ? 0 : label.hashCode())
            + (category == null ? 0 : category.hashCode());
    }

    boolean sameAttribute(String attr, IlvMapStyle other) {
        final Object o1 = getAttribute(attr, false);
        final Object o2 = other.getAttribute(attr, false);
        return objectEquals(o1, o2);
    }

    /**
     * Null-safe equality: two nulls are equal, and a single null is never equal to a value.
     */
    protected final boolean objectEquals(Object obj1, Object obj2) {
        if (obj1 == null && obj2 == null) {
            return true;
        } else if (obj1 == null) {
            return false;
        } else if (obj2 == null) {
            return false;
        }
        return obj1.equals(obj2);
    }

    /**
     * Compares this style with a given one using effective attribute values,
     * with defaults applied to attributes that have no value.
     * @param attr attribute
     * @param other the other style
     * @return <code>true</code> if the effective values are equal
     */
    boolean sameEffectiveAttribute(String attr, 
                                           IlvMapStyle other) {
        // With defaults applied, an unset value and an explicit default value compare equal. For
        // example, an unset alpha and alpha 1.0f both resolve to 1.0f.
        final Object o1 = getAttribute(attr, true);
        final Object o2 = other.getAttribute(attr, true);        
        return objectEquals(o1, o2);
    }

    /**
     * @param o o
     * @return equal or not
     */
    public boolean equals(Object o) {
        if (!(o instanceof IlvMapStyle)) {
            return false;
        }
        // DO NOT compare the parent, the children
        // If we did not ignore this children, when a style is not a the top
        // of a hiearachy, it is not equal to the copy of another style
        // (because we might have a parent in one case)
        IlvMapStyle other = (IlvMapStyle)o;
        // Label and attribute info are compared raw, so an unset value differs from any set value.
        // Alpha and the thin-client background take no part in equality.
        if (!sameAttribute(LABEL_ATTRIBUTE, other)) {
            return false;
        }
        if (!sameAttribute(ATTRIBUTE_INFO, other)) {
            return false;
        }
        if (!sameEffectiveAttribute(VISIBLE_IN_OVERVIEW, other)) {
            return false;
        }
        if (!sameEffectiveAttribute(VISIBLE_IN_VIEW, other)) {
            return false;
        }
        if (!sameEffectiveAttribute(LEGEND_GROUP, other)) {
            return false;
        }
        if (!sameEffectiveAttribute(CATEGORY, other)) {
            return false;
        }
        if (!sameEffectiveAttribute(ALWAYS_ON_TOP, other)) {
            return false;
        }
        if (!sameEffectiveAttribute(VISIBLE_IN_TREE, other)) {
            return false;
        }
        if (!sameAttribute(VISIBLE_IN_3DVIEW, other)) {
            return false;
        }
        return true;
    }

    /**
     * Registers a listener for a specific attribute of the IlvMapStyle.
     * @param attr attribute
     * @param l l
     */
    public void addAttributeListener(String attr, StyleListener l) {
        // Unlike style listeners, attribute listeners are held strongly in lists. The same
        // listener is not added twice for one attribute.
        if (attributeListeners == null) {
            attributeListeners = new HashMap();
        }
        ArrayList listeners = (ArrayList) attributeListeners.get(attr);
        if (listeners == null) {
            listeners = new ArrayList();
            attributeListeners.put(attr, listeners);
        }
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }
    
    /**
     * Removes an {@link StyleListener} from an attribute.
     * @param attr attribute
     * @param l l
     */
    public void removeAttributeListener(String attr, StyleListener l) {
        if (attributeListeners == null) {
            return;
        }
        ArrayList listeners = (ArrayList) attributeListeners.get(attr);
        if (listeners == null) {
            return;
        }
        listeners.remove(l);
        // An attribute with no listeners left is dropped, so the map holds only non-empty lists.
        if (listeners.size() == 0) {
            attributeListeners.remove(attr);
        }
    }
    
    /**
     * Retrieves the listeners attached to an attribute.
     * @param attr attribute
     * @return set of listeners
     */
    public StyleListener[] getAttributeListeners(String attr) {
        if (attributeListeners == null) {
            return new StyleListener[0];
        }
        ArrayList listeners = (ArrayList) attributeListeners.get(attr);
        if (listeners == null) {
            return new StyleListener[0];
        }
        return (StyleListener[]) listeners.toArray(new StyleListener[listeners.size()]);
    }
    
    /**
     * Adds listener for style change event.
     * @param l the style listener
     */
    public void addStyleListener(StyleListener l) {
        if (styleListeners == null) {
            styleListeners = new WeakHashMap();
        }
        // the listener marker is not important. We are using the key.
        if (l != null)
            styleListeners.put(l, listenerMarker);
    }

    /**
     * Removes listener for style change event.
     * @param l the style listener
     */
    public void removeStyleListener(StyleListener l) {
        if (styleListeners != null) {
            styleListeners.remove(l);
        }
    }
    
    /**
     * Returns the listeners
     * @return the listener iterator
     */
    public Iterator getStyleListeners() {
        if (styleListeners == null) {
            // With no listener map, an empty iterator is returned instead of null.
            return new Iterator() {
                public boolean hasNext() {
                    return false;
                }
                public Object next() {
                    return null;
                }
                public void remove() {
                    throw new UnsupportedOperationException("Remove operation not supported");
                }
            };
        }
        return styleListeners.keySet().iterator();
    }

    /**
     * Triggers an event notification.
     * @param e the event
     */
    synchronized void fireStyleChanged(StyleEvent e) {
        // Listeners are snapshotted into a strong map. This allows a listener to add or remove
        // listeners during the callback, and keeps weakly held keys from vanishing mid-iteration.
        HashMap copy = new HashMap();
        // iterate over a copy of the weak listener map
        if (styleListeners != null)
            copy.putAll(styleListeners);
        for (Iterator iter = copy.keySet().iterator(); iter.hasNext();) {
            StyleListener l = (StyleListener) iter.next();
            l.styleChanged(e);
        }
        // then the listeners of the changed attribute
        StyleListener[] forAttribute = getAttributeListeners(e.attributeName);
        for (int i = 0; i < forAttribute.length; i++)
            forAttribute[i].styleChanged(e);
        final String attributeName = e.attributeName;
        // Events with no attribute name are not forwarded to children. Children that store the
        // attribute locally are skipped, because their effective value did not change.
        if (attributeName != null && children != null) {
            // propagate to the children that inherit this attribute
            for (int i = 0; i < children.size(); i++) {
                IlvMapStyle child = (IlvMapStyle) children.get(i);
                if (child.isInherited(attributeName))
                    child.fireStyleChanged(e);
            }
        }
    }

    /**
     * Determines whether the attribute is known in the style.
     * @param name Attribute key
     * @return  <code>True</code> if the style stores the attribute locally or has a default for it.
     */
    boolean hasAttribute(String name) { 
        return attributes.containsKey(name) || defaults.containsKey(name); 
    }
    
    /**
     * Retrieves the value of an attribute.
     * @param name Attribute key
     * @param lookupDefault If <code>true</code>, established default attributes.
     * @return  The value of the attribute
     */
    protected Object getAttribute(String name, boolean lookupDefault) {

        // Lookup order: if there is a parent and the key is not stored locally, the parent
        // decides. Otherwise the local value is used, and then, if asked, this style's default. An
        // inherited null is replaced by this style's own default only when lookupDefault is true.
        Object v = null;

        // is that thing overridden ?
        if (parent != null && isInherited(name)) {
            // The parent applies its own defaults first when lookupDefault is true. So a parent
            // whose default differs from the child's wins over the child's default.
            Object o = parent.getAttribute(name, lookupDefault);
            if (o == null && lookupDefault) {
                o = defaults.get(name);
            }
            return o;
        }
        v = attributes.get(name);
        if (v != null)
            return v;
        if (lookupDefault)
            return defaults.get(name);
        return v;
    }
    
    /**
     * Retrieves the value of an attribute (local or inherited).
     * @ilog.internal
     * @param name Attribute key
     * @return  The value of the attribute
     */
    public Object getAttribute(String name) {
        return getAttribute(name, false);
    }
    
    /**
     * Sets the value of an attribute and notifies the listeners.
     * @param name The name of the attribute
     * @param o The value of the attribute. Can be <code>null</code>.
     */
    public void setAttribute(String name, Object o) {
        Object oldValue = null;
        // The old value is computed only when someone could receive the event, meaning style
        // listeners, attribute listeners or children. Without them the event has no recipient.
        if (styleListeners != null || children != null || attributeListeners != null) 
            oldValue = getAttribute(name, false);
        // A null value removes the local entry rather than storing null. The attribute therefore
        // becomes inherited again when a parent exists.
        if (o == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, o);
        }
        if (styleListeners != null || children != null || attributeListeners != null) 
            fireStyleChanged(new StyleEvent(this, name, oldValue, o));
    }

	/**
	 * Sets {@link IlvAttributeInfoProperty}. It allows to define display name,
	 * description, nature to some specific attributes.
	 * @param info {@link IlvAttributeInfoProperty}
	 */
	public void setAttributeInfo(IlvAttributeInfoProperty info) {
	    setAttribute(ATTRIBUTE_INFO, info);
	}
	
	/**
	 * @return info {@link IlvAttributeInfoProperty}
	 */
	public IlvAttributeInfoProperty getAttributeInfo() {
	    return (IlvAttributeInfoProperty) getAttribute(ATTRIBUTE_INFO, false);
	}

    /**
     * Set the label attribute.
     * @param label The label attribute. Can be <code>null</code>.
     */
    public void setLabelAttribute(String label) {
        setAttribute(LABEL_ATTRIBUTE, label);
    }
    
    /**
     * Retrieves the label attribute.
     * @return The label attribute.
     */
    public String getLabelAttribute() {
        return (String) getAttribute(LABEL_ATTRIBUTE, false);
    }
    
    /**
     * Define the transparency of the map symbolisation. 
     * 1 (default value) stands for no transparency, 0 for full transparency.
     * @param a transparency
     */
    public void setAlpha(float a) { 
    	setAttribute(ALPHA,new Float(a)); 
    }

    /**
     * Retrieves transparency of the map symbolisation.
     * @return transparency
     */
    public float getAlpha() { 
        // Safe to unbox because ALPHA always has a non-null default.
        return ((Float)getAttribute(ALPHA, true)).floatValue() ; 
    }

    /**
     * @param v v
     */
    public void setVisibleInView(boolean v) { 
    	setAttribute(VISIBLE_IN_VIEW, v); 
    }

    /**
     * Indicates if the shape is visible in view.
     * @return boolean
     */
    public boolean isVisibleInView() { 
        return ((Boolean)getAttribute(VISIBLE_IN_VIEW, true)).booleanValue(); 
    }

    /**
     * @param v v
     */
    public void setVisibleIn3DView(boolean v) { 
    	setAttribute(VISIBLE_IN_3DVIEW, v); 
    }

    /**
     * Indicates if the shape is visible in the 3d view.
     * @return boolean
     */
    public boolean isVisibleIn3DView() { 
        return ((Boolean)getAttribute(VISIBLE_IN_3DVIEW, true)).booleanValue(); 
    }

    /**
     * @param v v
     */
    public void setVisibleInOverview(boolean v) { 
    	setAttribute(VISIBLE_IN_OVERVIEW, v); 
    }

    /**
     * Indicates if the shape is visible in the overview.
     * @return boolean
     */
    public boolean isVisibleInOverview() { 
        return ((Boolean)getAttribute(VISIBLE_IN_OVERVIEW, true)).booleanValue(); 
    }

	/**
	 * Indicates if the shape is always painted on top.
     *
     * @return boolean
	 */
	public boolean isAlwaysOnTop() {
		  return ((Boolean)getAttribute(ALWAYS_ON_TOP, true)).booleanValue();
	}

    /**
     * Sets the shape always painted on top.
	 * @param alwaysOnTop boolean
	 */
	public void setAlwaysOnTop(boolean alwaysOnTop) {
		setAttribute(ALWAYS_ON_TOP, alwaysOnTop);
	}

    /**
     * @param v v
     */
    public void setVisibleInTree(boolean v) { 
        setAttribute(VISIBLE_IN_TREE, v); 
    }

    /**
     * Indicates if the shape is visible in the tree.
     * @return boolean
     */
    public boolean isVisibleInTree() { 
        return ((Boolean)getAttribute(VISIBLE_IN_TREE, true)).booleanValue(); 
    }
    
    /**
     * Returns the category.
     * 
     * @return category.
     */
    public String getCategory() {
        return (String) getAttribute(CATEGORY, false);
    }

    /**
     * Sets the category of a style.
     * @param category (A String)
     */
    public void setCategory(String category) {
        setAttribute(CATEGORY, category);
    }
    
    /**
     * Gets the legend group of this style
     */
    public String getLegendGroup() {
        return (String) getAttribute(LEGEND_GROUP, false);
    }

    /**
     * sets the style's legend group
     * @param group legend group id
     */
    public void setLegendGroup(String group) {
        setAttribute(LEGEND_GROUP, group);
    }

    /**
     * Sets the parent of this styling properties beans.
     * @param p the parent.
     */
    public void setParent(IlvMapStyle p) { 
        if (p == this) {
            throw new IllegalArgumentException(
                "parent and object are the same");
        }
        // Reassigning the same parent does nothing. This guard also ends the mutual recursion with
        // addChild and removeChild: addChild calls setParent(this), which finds parent already
        // equal and returns.
        if (parent != p) {
            if (parent != null) {
                parent.removeChild(this);
            }
            // The parent field is set before parent.addChild(this). That way, the setParent call
            // coming back from addChild sees no change and stops.
            parent = p;
            if (parent != null) {
                parent.addChild(this);
            }
        }
    }

    /**
     * Keeps both sides of the link in step. A duplicate add is ignored. A child attached to
     * another parent is first detached from it through setParent.
     */
    public void addChild(IlvMapStyle c) {
        if (children == null) {
            children = new ArrayList();
        }
        if (!children.contains(c)) {
            children.add(c);
            c.setParent(this);
        }
    }
    
    /**
     * Only a style that is actually a child is detached. Its parent then becomes null, so all its
     * non-local attributes fall back to its own defaults.
     */
    public void removeChild(IlvMapStyle c) {
        if (children != null && children.contains(c)) {
            children.remove(c);
            c.setParent(null);
        }
    }
        
    /**
     * Retrieves the parent of this style
     * @return the parent
     */
    public IlvMapStyle getParent() { 
        return parent; 
    }
    
    /**
     * Returns the children of this style. May return an empty
     * array
     * @return the children style
     */
    public IlvMapStyle[] getChildren() {
        if (children == null)
            return new IlvMapStyle[0];
        return (IlvMapStyle[]) children.toArray(new IlvMapStyle[children.size()]);
    }
    
    /*
     * (non-Javadoc)
     * @ilog.internal
     * @see ilog.views.maps.graphic.IlvInheritable#setInherited(java.lang.String, boolean)
     */
    public void setInherited(String key, boolean inherit) {
        boolean fireevent = false;
        Object oldValue = null;
        Object newValue = null;
        // Enabling inheritance drops the local value, so the parent's value or the default shows
        // through. Disabling it pins the current effective value locally, including a default, so
        // later parent changes no longer reach this style. Only an actual change fires an event.
        final boolean inherited = isInherited(key);
        if (inherit) {
            // Do I inherit already ?
            if (!inherited) {
                // realign with parent values
                fireevent = true;
                oldValue = getAttribute(key, true);
                attributes.remove(key);
                newValue = getAttribute(key, true);
            }
        } else {
            if (inherited) {
                // Override the parent attribute in any case,
                // with the current value
                fireevent = true;
                oldValue = getAttribute(key, true);
                // oldValue may be null when neither the parent nor the defaults have a value.
                // HashMap accepts a null value, and containsKey still reports the key as local.
                attributes.put(key, oldValue);
                newValue = getAttribute(key, true);
            }
        }
        if (fireevent) 
            fireStyleChanged(new StyleEvent(this, key, oldValue, newValue));
    }

    /**
     * Return <code>true</code> if the given attribute is not stored locally
     * @param key attribute
     * @return <code>true</code> if the attribute is not stored locally
     */
    public boolean isInherited(String key) {
    	// The attribute info is never treated as inherited, so getAttribute always reads it from
    	// this style itself.
    	if (ATTRIBUTE_INFO.equals(key)) {
    		return false;
    	}
        // A key mapped to null still counts as local, because containsKey is used rather than a
        // null test.
        return !attributes.containsKey(key);
    }
    
    /* All the attributes stored locally, that is not inherited. */
    HashMap getLocalAttributes() { return attributes; }

    /**
     * Indicates the background of the 2D thin client.
     * @return  the background of the 2D thin client.
     */
    public boolean isThinClientBackground(){
        return ((Boolean)getAttribute(THIN_CLIENT_BACKGROUND, true)).booleanValue(); 
    }

    /**
     * Sets the boolean defining the background of the 2D thin client.
     * @param v v
     */
    public void setThinClientBackground(boolean v){
       setAttribute(THIN_CLIENT_BACKGROUND, v); 
    }

}
