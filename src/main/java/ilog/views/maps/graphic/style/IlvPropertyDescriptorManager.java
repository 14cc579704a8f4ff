/*
 * Keeps static per-class registries of property descriptors and of dependencies between properties
 * for an IlvPropertySheet. registerPropertyDescriptor stores descriptors under a style class with
 * an expert flag, and getPropertyDescriptors returns all of them or only the non-expert ones. When
 * notify reports a property change, each dependency registered for the sheet target's class whose
 * source has that name is applied; a ShowHideDependency flips its destination's expert flag, and
 * any change makes notify hand the target to the sheet again.
 */
package ilog.views.maps.graphic.style;

import ilog.views.util.psheet.IlvPropertySheet;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class IlvPropertyDescriptorManager {

    /**
     * Maps a style class to an ArrayList of descriptors in registration order; created lazily, so
     * null means nothing is registered yet.
     */
    static HashMap descriptors;

    /**
     * Maps a style class to an ArrayList of Dependency objects; null until the first addDependency
     * call.
     */
    static HashMap dependencies;

    private IlvPropertyDescriptorManager() {
        throw new IllegalArgumentException("How did you do that ?");
    }

    public static void registerPropertyDescriptor(final Class styleClass,
            final PropertyDescriptor descriptor, final boolean expert) {
        if (descriptors == null) {
            descriptors = new HashMap();
        }
        ArrayList list = (ArrayList) descriptors.get(styleClass);
        if (list == null) {
            list = new ArrayList();
            descriptors.put(styleClass,
                    list);
        }
        list.add(descriptor);
        // The flag is written on the descriptor object itself; registering the same descriptor
        // twice adds it twice and keeps the last flag.
        descriptor.setExpert(expert);
    }

    /**
     * Never returns null: an empty array when nothing is registered for the class. Lookup uses the
     * exact class key, so entries for a superclass are not included.
     */
    public static PropertyDescriptor[] getPropertyDescriptors(final Class styleClass,
            final boolean full) {
        if (descriptors == null) {
            return new PropertyDescriptor[0];
        }
        final ArrayList list = (ArrayList) descriptors.get(styleClass);
        if (list == null) {
            return new PropertyDescriptor[0];
        }
        final ArrayList props = new ArrayList();
        for (final Iterator it = list.iterator(); it.hasNext(); ) {
            final PropertyDescriptor propertyDescriptor = (PropertyDescriptor) it.next();
            if (full) {
                props.add(propertyDescriptor);
            } else {
                // The flag is read at call time, so changes a dependency makes to these same
                // descriptor objects show up in the non-full result.
                if (!propertyDescriptor.isExpert()) {
                    props.add(propertyDescriptor);
                }
            }
        }
        return (PropertyDescriptor[]) props.toArray(new PropertyDescriptor[props.size()]);
    }

    static IlvPropertySheet sheet;

    /**
     * While set, calls to either notify overload return at once, including any made during the
     * target reset at the end of a notification.
     */
    private static boolean notifying;

    public static void notify(final IlvPropertySheet s, final String name, final Object value) {
        if (dependencies == null) {
            return;
        }
        if (notifying) {
            return;
        }
        notifying = true;
        final Object object = s == null ? null : s.getTarget();
        // Dependencies are looked up by the target's exact runtime class, so a subclass instance
        // of a registered style class matches nothing.
        final ArrayList list = object == null ? null : (ArrayList) dependencies.get(object.getClass());
        boolean update = false;
        if (list != null) {
            for (final Iterator it = list.iterator(); it.hasNext(); ) {
                final Dependency dep = (Dependency) it.next();
                if (dep.getSource().getName().equals(name)) {
                    // The dependency gets TRUE when the new value equals its expected value, FALSE
                    // otherwise; for a ShowHideDependency TRUE shows the destination and FALSE
                    // hides it.
                    if (dep.apply(new Boolean(dep.getValue().equals(value)))) {
                        update = true;
                    }
                }
            }
        }
        if (update && s != null) {
            // The target is cleared and set again only when some dependency reported a change, so
            // the sheet receives the same object afresh after expert flags moved.
            s.setTarget(null);
            s.setTarget(object);
        }
        notifying = false;
    }

    /**
     * Variant without a value: every matching dependency is applied with FALSE, so each
     * ShowHideDependency on that source hides its destination.
     */
    public static void notify(final IlvPropertySheet s, final String name) {
        if (dependencies == null) {
            return;
        }
        if (notifying) {
            return;
        }
        notifying = true;
        final Object object = s == null ? null : s.getTarget();
        final ArrayList list = object == null ? null : (ArrayList) dependencies.get(object.getClass());
        boolean update = false;
        if (list != null) {
            for (final Iterator it = list.iterator(); it.hasNext(); ) {
                final Dependency dep = (Dependency) it.next();
                if (dep.getSource().getName().equals(name)) {
                    if (dep.apply(Boolean.FALSE)) {
                        update = true;
                    }
                }
            }
        }
        if (update && s != null) {
            s.setTarget(null);
            s.setTarget(object);
        }
        notifying = false;
    }

    public static void addDependency(final Class styleClass, final Dependency dependency) {
        if (dependencies == null) {
            dependencies = new HashMap();
        }
        ArrayList list = (ArrayList) dependencies.get(styleClass);
        if (list == null) {
            list = new ArrayList();
            dependencies.put(styleClass,
                    list);
        }
        list.add(dependency);
    }

    /**
     * Ties a source property to a destination property and an expected source value; notify treats
     * a true result from apply as a reason to refresh the sheet.
     */
    public abstract static class Dependency {

        public Dependency() {

        }

        public Dependency(final PropertyDescriptor source, final PropertyDescriptor destination,
                final Object value) {
            this.source = source;
            this.destination = destination;
            this.value = value;
        }

        PropertyDescriptor source;

        PropertyDescriptor destination;

        abstract boolean apply(Object selection);

        public PropertyDescriptor getSource() {
            return source;
        }

        public PropertyDescriptor getDestination() {
            return destination;
        }

        public Object getValue() {
            return this.value;
        }

        private Object value;

    }

    public static class ShowHideDependency extends Dependency {

        public ShowHideDependency(final PropertyDescriptor source,
                final PropertyDescriptor destination,
                final String value) {
            super(source,
                    destination,
                    value);
        }

        @Override
        boolean apply(final Object object) {
            // Expects a Boolean, as both notify overloads pass; selected means shown, so expert
            // becomes its negation.
            final boolean selected = ((Boolean) object).booleanValue();
            // Returns false and changes nothing when the destination is already in the wanted
            // state, letting notify skip the refresh.
            if (getDestination().isExpert() == !selected) {
                return false;
            }
            getDestination().setExpert(!selected);
            // Clears the JavaBeans introspection caches so later BeanInfo lookups are redone with
            // the new visibility.
            Introspector.flushCaches();
            return true;
        }
    }

}
