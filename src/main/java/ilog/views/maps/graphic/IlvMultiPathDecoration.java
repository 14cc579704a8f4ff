package ilog.views.maps.graphic;

import ilog.views.IlvRect;
import ilog.views.IlvTransformer;

import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * This class provides support for the implementation of a class with
 * multiple decorations.
 */
public class IlvMultiPathDecoration implements IlvPathDecoration
{
    private IlvPathDecoration[] decorations;
    private boolean zoomable;
    private boolean clipped;

    /**
     * Constructs a new multiple decoration.
     */
    public IlvMultiPathDecoration(IlvPathDecoration[] decos)
    {
        // An empty array is accepted here, but boundingBox and equivalentWidth then read
        // decorations[0] and fail.
        decorations = new IlvPathDecoration[decos.length];
        boolean notZoomable = false;
        boolean clipped = false;
        for (int index=0;index<decos.length;index++) {
            IlvPathDecoration deco = decos[index];
            // notZoomable becomes true once any decoration is not zoomable and then stays true. The
            // whole set is zoomable only when every member is.
            notZoomable = notZoomable?notZoomable:(deco.isZoomable()?false:true);
            // This stays true only while every decoration so far is clipped, so the set is treated
            // as clipped only when all members are.
            clipped = (index == 0 || clipped) && (deco instanceof IlvClippedPathDecoration);
            decorations[index] = deco;
        }
        zoomable = !notZoomable;
        this.clipped = clipped;
    }

    // Documented in IlvPathDecoration
    public void draw(Graphics2D g, Shape shape, IlvTransformer tf) {
        int nbDecos = decorations.length;
        if (clipped) {
            // The cast is applied to every decoration, so clipped mode expects every one to be an
            // IlvClippedPathDecoration.
            for (int i = 0; i < nbDecos; i++)
                IlvClippedPathDecoration.drawClippedPath((IlvClippedPathDecoration) decorations[i], g, shape, tf);
        } else
            for (int i = 0; i < nbDecos; i++)
                decorations[i].draw(g, shape, tf);
    }

    // Documented in IlvPathDecoration
    public IlvRect boundingBox(Shape shape, IlvRect bbox, IlvTransformer tf) {
        IlvRect decoBbox = new IlvRect();
        // The first result is used as the accumulator. A fresh rectangle is passed to each call so
        // that results do not share storage.
        IlvRect returnBbox = decorations[0].boundingBox(shape, decoBbox, tf);
        for (int i = 1; i < decorations.length; i++) {
            decoBbox = new IlvRect();
            returnBbox.add(decorations[i].boundingBox(shape, decoBbox, tf));
        }
        return returnBbox;
    }

    // Documented in IlvPathDecoration
    public boolean isZoomable() {
        return zoomable;
    }

    // Documented in IlvPathDecoration
    public float equivalentWidth(IlvTransformer t) {
        // The widest of the decorations is reported, for example widths 2, 5 and 3 give 5.
        float w = decorations[0].equivalentWidth(t);
        for (int i=1; i<decorations.length;i++) {
            float ww = decorations[i].equivalentWidth(t);
            w = ww>w?ww:w;
        }
        return w;
    }
}
