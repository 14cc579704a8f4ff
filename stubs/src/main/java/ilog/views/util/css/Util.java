/*
 * Stand-in for the graphics framework's css Util: holds BeanState, the record of the property
 * values that styling changed on beans, so they can be put back. It holds only the members the
 * maps library calls.
 */
package ilog.views.util.css;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Util {

    private Util() {
    }

    /**
     * Remembers, for each bean and property that is about to be styled, the value the property
     * had before the first change, and puts these values back on request.
     */
    public static class BeanState {

        /** Entries {bean, property descriptor, old value}, in the order recorded. */
        private final List entries = new ArrayList();

        public BeanState() {
        }

        /**
         * Records the current value of a property of a bean, unless it is already recorded or
         * cannot be both read and written. The index is not used.
         */
        public synchronized void updateState(Object bean, PropertyDescriptor property, int index) {
            Method read = property.getReadMethod();
            if (bean == null || read == null || property.getWriteMethod() == null)
                return;
            for (int i = 0; i < entries.size(); i++) {
                Object[] e = (Object[]) entries.get(i);
                if (e[0] == bean && ((PropertyDescriptor) e[1]).getName().equals(property.getName()))
                    return;
            }
            try {
                entries.add(new Object[] { bean, property, read.invoke(bean, new Object[0]) });
            } catch (Exception e) {
                // a property that cannot be read is not restored
            }
        }

        /**
         * Puts back the recorded values of the bean's properties (latest recorded first) and
         * forgets them. Records of other beans are kept.
         */
        public synchronized void restoreBean(Object bean) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                Object[] e = (Object[]) entries.get(i);
                if (e[0] != bean)
                    continue;
                entries.remove(i);
                try {
                    ((PropertyDescriptor) e[1]).getWriteMethod().invoke(bean, new Object[] { e[2] });
                } catch (Exception ex) {
                    // a setter that refuses its old value leaves the styled one
                }
            }
        }
    }
}
