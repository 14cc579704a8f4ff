/*
 * Stand-in for the graphics framework's BeanCustomizationListener: told by IlvBeansInterpretation
 * before and after it customizes a bean and each of its properties. It holds only the members the
 * maps library implements.
 */
package ilog.views.util.css.model;

import ilog.views.util.css.IlvCSSModel;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public interface BeanCustomizationListener {

    /** Called before the declarations are applied to a bean. */
    void beforeBeanCustomized(IlvCSSModel model, Object bean, Object marker);

    /**
     * Called before a property is set: the bean, the write method, its arguments, the property
     * and the position of the declaration among those applied to the bean.
     */
    void beforeBeanPropertyCustomized(Object bean, Method setter, Object[] args,
                                      PropertyDescriptor property, int index);

    /** Called after a property is set, with the same arguments as before. */
    void afterBeanPropertyCustomized(Object bean, Method setter, Object[] args,
                                     PropertyDescriptor property, int index);

    /** Called after the declarations are applied to a bean. */
    void afterBeanCustomized(IlvCSSModel model, Object bean, Object marker);
}
