/*
 * Relays CSS-driven customization of a bean to the bean state given at construction. Only the step
 * just before each property is set does any work: it passes the bean, the property descriptor and
 * the accompanying int to that state. The other three callbacks are left empty.
 */
package ilog.views.maps;

import ilog.views.util.css.IlvCSSModel;
import ilog.views.util.css.Util;
import ilog.views.util.css.model.BeanCustomizationListener;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

final class MapBeanCustomizationListener
    implements BeanCustomizationListener
{

    public MapBeanCustomizationListener(Util.BeanState beanstate) {
	beanState = beanstate;
    }

    public void beforeBeanCustomized(IlvCSSModel ilvcssmodel, Object obj, Object marker) {}

    public void afterBeanPropertyCustomized(Object obj, Method method, Object aobj[], PropertyDescriptor propertydescriptor, int i) {}

    public void beforeBeanPropertyCustomized(Object obj, Method method, Object aobj[], PropertyDescriptor propertydescriptor, int i) {
	beanState.updateState(obj, propertydescriptor, i);
    }

    public void afterBeanCustomized(IlvCSSModel ilvcssmodel, Object obj, Object marker) {}

    /**
     * Set once by the constructor; every forwarded call goes to this same object.
     */
    private Util.BeanState beanState;
}
