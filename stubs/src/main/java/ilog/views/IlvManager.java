/*
 * Stand-in for the graphics framework's IlvManager: the container of the graphic objects of a
 * map. It holds only the members the maps library calls.
 */
package ilog.views;

import java.util.HashMap;
import java.util.Map;

public class IlvManager {

    private final Map namedProperties = new HashMap();

    public IlvManager() {
    }

    public IlvNamedProperty getNamedProperty(String name) {
        return (IlvNamedProperty) namedProperties.get(name);
    }

    public void setNamedProperty(IlvNamedProperty property) {
        namedProperties.put(property.getName(), property);
    }

    public void removeNamedProperty(String name) {
        namedProperties.remove(name);
    }
}
