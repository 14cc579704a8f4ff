/*
 * Stand-in for the diagrammer framework's IlvSDMEngine: the engine of a diagrammer, holding its
 * grapher, its style sheets and pseudo-classes, and the renderers its style sheets install
 * ("SDM{Map:true;}" installs the map renderer). loadData asks each renderer to load its data into
 * the grapher. It holds only the members the maps library calls.
 */
package ilog.views.sdm;

import ilog.views.IlvGrapher;
import ilog.views.sdm.renderer.IlvSDMRenderer;

import java.util.ArrayList;
import java.util.List;

public class IlvSDMEngine {

    private final IlvGrapher grapher = new IlvGrapher();
    private String[] pseudoClasses = new String[0];
    private String[] styleSheets = new String[0];
    private final List renderers = new ArrayList();
    private double referenceZoom = 1;

    public IlvGrapher getGrapher() {
        return grapher;
    }

    public String[] getPseudoClasses() {
        return (String[]) pseudoClasses.clone();
    }

    public void setPseudoClasses(String[] pseudoClasses) {
        this.pseudoClasses = pseudoClasses == null ? new String[0] : (String[]) pseudoClasses.clone();
    }

    /**
     * Sets the style sheets; a sheet that declares "Map:true" installs the map renderer
     * (ilog.views.sdm.renderer.maps.IlvMapRenderer) if it is not installed yet.
     */
    public void setStyleSheets(String[] sheets, boolean mustReloadData, boolean explicitExpandedStyleSheets) throws Exception {
        styleSheets = sheets == null ? new String[0] : (String[]) sheets.clone();
        for (int i = 0; i < styleSheets.length; i++) {
            if (styleSheets[i].replaceAll("\\s", "").indexOf("Map:true") != -1) {
                Class c = Class.forName("ilog.views.sdm.renderer.maps.IlvMapRenderer");
                if (getRenderer(c) == null)
                    renderers.add(c.newInstance());
            }
        }
        if (mustReloadData)
            loadData();
    }

    /** The installed renderer of the class, or null. */
    public IlvSDMRenderer getRenderer(Class rendererClass) {
        for (int i = 0; i < renderers.size(); i++)
            if (rendererClass.isInstance(renderers.get(i)))
                return (IlvSDMRenderer) renderers.get(i);
        return null;
    }

    /** Each installed renderer loads its data into the grapher. */
    public void loadData() throws Exception {
        for (int i = 0; i < renderers.size(); i++)
            ((IlvSDMRenderer) renderers.get(i)).loadData(this);
    }

    public void setReferenceZoom(double zoom) {
        // This stub only stores the reference zoom and nothing here reads it, whereas the
        // diagrammer uses it to scale the objects it draws.
        referenceZoom = zoom;
    }
}
