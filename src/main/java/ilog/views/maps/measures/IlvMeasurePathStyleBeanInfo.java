/*
 * Bean info for the measure path style that returns the general path style bean info's property
 * descriptors unchanged.
 */
package ilog.views.maps.measures;

import ilog.views.maps.graphic.style.IlvGeneralPathStyleBeanInfo;

import java.beans.PropertyDescriptor;

public class IlvMeasurePathStyleBeanInfo extends IlvGeneralPathStyleBeanInfo {
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        return super.getPropertyDescriptors();
    }
}
