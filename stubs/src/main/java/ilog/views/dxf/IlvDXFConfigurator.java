/*
 * Stand-in for the graphics framework's configurator of the DXF reader (what
 * IlvDXFReader.getConfigurator returns): it holds the graphic factory the reader hands the
 * entities to. It holds only the members the maps library calls.
 */
package ilog.views.dxf;

public class IlvDXFConfigurator {

    IlvDXFGraphicFactory graphicFactory;

    IlvDXFConfigurator() {
    }

    /** Sets the factory that makes and adds the graphic objects of the entities read. */
    public void setGraphicFactory(IlvDXFGraphicFactory factory) {
        graphicFactory = factory;
    }
}
