/*
 * Combines map styles of several kinds into one style that reads and writes attributes through a
 * single template copy per child style class. addChild flattens composite children: their
 * templates are copied into this style, and this style registers as their parent, so templates
 * they gain later are also pushed upward through addChildToParents. One shared listener on every
 * template copies non-inherited attribute changes into this style and forwards the event.
 * fireStyleChanged and propagateStyleEvent pass events down to composite children, and to plain
 * children that inherit the changed attribute. Property sheets receive descriptors retargeted onto
 * the templates, so edits land on them.
 */
package ilog.views.maps.graphic.style;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.propertysheet.IlvMapStylePropertySheet;
import ilog.views.util.psheet.BeanPropertyDescriptor;
import ilog.views.util.psheet.IlvPropertyDescriptor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class IlvMapCompositeStyle
    extends IlvMapStyle
    implements IlvMapStylePropertySheet.PropertyProvider
{
    /**
     * Maps a child style Class to its template copy. It stays null until the first addChild, and
     * the other methods read null as "no templates".
     */
    private HashMap childrenByClass;
    private StyleListener styleListener;
    /**
     * Composites that hold this one as a child; addChildToParents walks them to pass new templates
     * upward.
     */
    Vector parentStyles;

    public IlvMapCompositeStyle(IlvInputStream stream)
	throws IlvReadFileException
    {
	super(stream);
    }

    public void write(IlvOutputStream stream) throws IOException {
	super.write(stream);
    }

    public IlvMapCompositeStyle(IlvMapCompositeStyle from) {
	super(from);
    }

    public IlvMapStyle copy() {
	return new IlvMapCompositeStyle(this);
    }
    
    public IlvMapCompositeStyle() {}

    /**
     * Only the first child of a given class creates a template. A second child of the same class
     * is added as a child, but childrenByClass does not change.
     */
    public void addChild(IlvMapStyle child) {
	super.addChild(child);
	if (childrenByClass == null)
	    childrenByClass = new HashMap();
	// A composite child contributes its existing templates through recursive addChild calls, and
	// then records this style as its parent so templates it gains later reach this style too.
	if (child instanceof IlvMapCompositeStyle) {
	    IlvMapCompositeStyle c = (IlvMapCompositeStyle)child;
	    if (c.childrenByClass != null) {
		Iterator it = c.childrenByClass.keySet().iterator();
		while (it.hasNext()) {
		    IlvMapStyle s = (IlvMapStyle)c.childrenByClass.get(it.next());
		    if (s != null)
			addChild(s);
		}
	    }
	    c.addParent(this);
	}
	else {
	    if (childrenByClass.get(child.getClass()) == null) {
		// Clone the child
		IlvMapStyle clone = child.copy();
		// Remove the local attributes so we have a clean style
		clone.getLocalAttributes().clear();
		childrenByClass.put(child.getClass(), clone);
		// Each parent runs addChild on the clone, so grandparents gain a template of their own for
		// that class unless they already hold one.
		addChildToParents(clone);
		// The same listener instance is shared by every template of this composite.
		clone.addStyleListener(initDefaults());
	    }
	}
    }

    void addParent(IlvMapCompositeStyle parent) {
	if (parentStyles == null)
	    parentStyles = new Vector();
	parentStyles.add(parent);
    }

    void removeParent(IlvMapCompositeStyle parent) {
	if (parentStyles != null)
	    parentStyles.remove(parent);
    }

    void addChildToParents(IlvMapStyle child) {
	if (parentStyles != null) {
	    for (int i = 0; i < parentStyles.size(); i++) {
		IlvMapCompositeStyle parent  =
		    (IlvMapCompositeStyle)parentStyles.get(i);
		parent.addChild(child);
	    }
	}
    }


    /**
     * Only the parent link is dropped; templates created from the child stay in childrenByClass.
     */
    public void removeChild(IlvMapStyle child) {
	super.removeChild(child);
	if (child instanceof IlvMapCompositeStyle)
	    ((IlvMapCompositeStyle)child).removeParent(this);
    }

    /**
     * The updating flag blocks re-entry. setAttribute on this style writes into the templates,
     * which fire events back to this same listener, and those events are ignored while updating is
     * set.
     */
    private StyleListener initDefaults() {
	if (styleListener == null) {
	    styleListener = new StyleListener() {
	        boolean updating = false;
		public void styleChanged(StyleEvent evt) {
		    if (updating)
			return;
		    try {
			updating = true;
			if (!isInherited(evt.attributeName)) 
			    setAttribute(evt.attributeName, evt.newValue);
			propagateStyleEvent(evt);
		    } catch (Throwable t) {
			t.printStackTrace();
    		    }
		    // Reached even after a failure, because every Throwable is caught above, so the flag
		    // cannot stay set.
		    updating = false;
		}
	    };
	}
	return styleListener;
    }

    /**
     * Lookup order is: the parent for inherited names, then local values, then the superclass for
     * the seven shared keys, then merged attributeInfo, then the first template that returns
     * non-null, and finally the superclass. An inherited name with no parent falls through to the
     * local lookup. HashMap order decides which template wins when several hold a value.
     */
    protected Object getAttribute(String name, boolean inherited) {
	if (isInherited(name)) {
	    IlvMapStyle p = getParent();
	    if (p != null)
		return p.getAttribute(name, inherited);
	}
	Object value = getLocalAttributes().get(name);
	if (value != null)
	    return value;
	if ("visibleInOverview".equals(name)
	    || "alpha".equals(name)
	    || "visibleInView".equals(name)
	    || "alwaysOnTop".equals(name)
            || "legendGroup".equals(name)
            || "category".equals(name)
            || "visibleInTree".equals(name))
	    return super.getAttribute(name, inherited);
	if (childrenByClass != null) {
	    if ("attributeInfo".equals(name))
		return getAttributeInfo();
	    
	    Iterator it = childrenByClass.keySet().iterator();
	    while (it.hasNext()) {
		IlvMapStyle s = (IlvMapStyle)childrenByClass.get(it.next());
		Object val = s.getAttribute(name, inherited);
		if (val != null)
		    return val;
	    }
	}
	return super.getAttribute(name, inherited);
    }

    /**
     * The first template that declares the attribute decides; if none does, the superclass
     * decides.
     */
    public boolean isInherited(String name) {
	if (childrenByClass != null) {
	    Iterator it = childrenByClass.keySet().iterator();
	    while (it.hasNext()) {
		IlvMapStyle s = (IlvMapStyle)childrenByClass.get(it.next());
		if (s.hasAttribute(name))
		    return s.isInherited(name);
	    }
	}
	return super.isInherited(name);
    }

    /**
     * Only the first template that declares the attribute is changed, so other templates with the
     * same name keep their setting.
     */
    public void setInherited(String name, boolean inherited) {
	if (childrenByClass != null) {
	    Iterator it = childrenByClass.keySet().iterator();
	    while (it.hasNext()) {
		IlvMapStyle s = (IlvMapStyle)childrenByClass.get(it.next());
		if (s.hasAttribute(name)) {
		    s.setInherited(name, inherited);
		    return;
		}
	    }
	}
	super.setInherited(name, inherited);
    }


    /**
     * Folds mergeAttributeInfo over the actual children, not the templates. The result is null
     * when there are no children or all of them return null.
     */
    public IlvAttributeInfoProperty getAttributeInfo() {
	IlvAttributeInfoProperty ai = null;
	IlvMapStyle[] cc = getChildren();
	for (int i = 0; i < cc.length; i++) {
	    ai = mergeAttributeInfo(cc[i].getAttributeInfo(), ai);
	}
	return ai;
    }

     /**
      * Builds a union by name with every attribute marked mandatory. The accumulated ai2
      * overwrites ai1 on a shared name, so {a:String, b:Integer} merged with {b:Double} gives
      * {a:String, b:Double}. Name order follows HashMap iteration. A null ai1 returns ai2
      * unchanged.
      */
     private IlvAttributeInfoProperty mergeAttributeInfo(IlvAttributeInfoProperty ai1, IlvAttributeInfoProperty ai2) {
	if (ai1 != null) {
	    int ai1len = ai1.getAttributesCount();
	    int ai2len = 0;
	    if (ai2 != null)
		ai2len = ai2.getAttributesCount();

	    HashMap m = new HashMap();
	    for (int i = 0; i < ai1len; i++) {
		m.put(ai1.getAttributeName(i), ai1.getAttributeClass(i));
	    }
	    if (ai2 != null) {
		for (int i = 0; i < ai2len; i++) {
		    m.put(ai2.getAttributeName(i), ai2.getAttributeClass(i));
		}
	    }
	    String[] names = new String[m.keySet().size()];
	    Class[] classes = new Class[names.length];
	    boolean[] mandatories = new boolean[names.length];
	    Iterator it = m.keySet().iterator();
	    for (int i = 0; i < names.length; i++) {
		names[i] = (String)it.next();
		classes[i] = (Class)m.get(names[i]);
		mandatories[i] = true;
	    }
	    return new IlvAttributeInfoProperty(names, classes, mandatories);
	} else
	    return ai2;
    }

    /**
     * With no templates, a value is stored only if the superclass declares the attribute.
     * Otherwise the seven shared keys are set on this style and also offered to the templates.
     * Every template that declares the name receives it, and labelAttribute goes to every
     * template.
     */
    public void setAttribute(String name, Object value) {
	if (childrenByClass == null) {
	    if (super.hasAttribute(name))
		super.setAttribute(name, value);
	} else {
	    if ("attributeInfo".equals(name)) 
		return;
	    
	    if ("visibleInOverview".equals(name)
		|| "alpha".equals(name)
		|| "visibleInView".equals(name)
		|| "alwaysOnTop".equals(name)
                || "legendGroup".equals(name)
                || "category".equals(name)
                || "visibleInTree".equals(name))
		super.setAttribute(name, value);

	    Iterator it = childrenByClass.keySet().iterator();
	    while (it.hasNext()) {
		IlvMapStyle s = (IlvMapStyle)childrenByClass.get(it.next());
		if (s.hasAttribute(name) || "labelAttribute".equals(name))
		    s.setAttribute(name, value);
	    }
	}
    }

    /**
     * Uses two passes over the same key set: the first counts descriptors and caches them, and the
     * second fills the result array. Both passes see the same order because the map is not changed
     * in between. A class whose introspection fails keeps a null slot and adds nothing to the
     * result.
     */
    public IlvPropertyDescriptor[] getAdditionalDescriptors(Object target,
				IlvPropertyDescriptor[] pds) {
	if (childrenByClass != null) {
	    PropertyDescriptor[][] childrenPds =
		new PropertyDescriptor[childrenByClass.size()][];
	    int nb = 0;
	    int i = 0;
	    Iterator it = childrenByClass.keySet().iterator();
	    while (it.hasNext()) {
		try {
		    BeanInfo bi = Introspector.getBeanInfo((Class)it.next());
		    if (bi != null) {
			PropertyDescriptor[] pps = bi.getPropertyDescriptors();
			if (pps != null)
			    nb += pps.length;
			childrenPds[i] = pps;
		    }
		} catch (IntrospectionException ie) {
		}
		i++;
	    }

	    i = 0;
	    IlvPropertyDescriptor[] result = new IlvPropertyDescriptor[nb];
	    nb = 0;

	    it = childrenByClass.keySet().iterator();
	    while (it.hasNext()) {
		final Object child = childrenByClass.get(it.next());
		PropertyDescriptor[] pps = childrenPds[i++];
		if (pps != null) {
		    for (int j = 0; j < pps.length; j++) {
			// Each descriptor reports the template object as its real target, so a property sheet
			// edits the template rather than this composite.
			result[nb++] = new  IlvMapStylePropertySheet.IlvRetargetedPropertyDescriptor(new BeanPropertyDescriptor(pps[j])) {
				public Object getRealTarget(Object o) {
				    return child;
				}
			    };
		    }
		}
	    }
	    return result;
	} else
	    return null;
    }

    synchronized void fireStyleChanged(StyleEvent e) {
	super.fireStyleChanged(e);
	// propagate to the children
	propagateStyleEvent(e);
    }

    /**
     * attributeInfo changes are not forwarded. Composite children receive the same event and
     * recurse. Plain children are notified only if they have listeners and inherit the attribute,
     * and they get a new event with themselves as the source.
     */
    synchronized void propagateStyleEvent(StyleEvent e) {
	String changedMember = e.attributeName;
	if ("attributeInfo".equals(changedMember))
	    return;
	IlvMapStyle[] children = getChildren();
	if (changedMember != null && children != null) {
	    for (int i = 0; i < children.length; i++) {
		IlvMapStyle child = children[i];
		if (child instanceof IlvMapCompositeStyle) {
		    child.fireStyleChanged(e);
		} else if (child != null
		    && child.getListeners() != null
		    && child.isInherited(changedMember)) {
		    child.fireStyleChanged(new StyleEvent(child,
				changedMember, e.oldValue, e.newValue));
		}
	    }
	}
    }

    public int hashCode() {
	return super.hashCode();
    }

    /**
     * Children are compared pairwise by position, so the same children in a different order are
     * not equal.
     */
    public boolean equals(Object o) {
	if (!super.equals(o))
	    return false;
	if (!(o instanceof IlvMapCompositeStyle)) return false;
	IlvMapCompositeStyle o2 = (IlvMapCompositeStyle)o;
	IlvMapStyle[] cs1 = getChildren();
	IlvMapStyle[] cs2 = o2.getChildren();
	if (cs1.length != cs2.length) return false;
	for (int i = 0; i < cs1.length; i++) {
	    if (!cs1[i].equals(cs2[i])) return false;
	}
	return true;
    }
}
