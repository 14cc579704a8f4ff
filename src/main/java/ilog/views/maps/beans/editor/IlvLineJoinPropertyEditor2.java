/*
 * Supplies the three line-join choices as parallel arrays: localized display tags, fully qualified
 * constant names and integer codes, each listed in bevel, miter, round order so that index i of
 * every array names the same join.
 */
package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvMapUtil;
import ilog.views.util.beans.editor.IlvTaggedIntValueEditor;

/**
 * A property editor to edit the line join properties of the <code>ilog.views.IlvStroke</code> class.
 */
public class IlvLineJoinPropertyEditor2
        extends IlvTaggedIntValueEditor
{
    
    /**
     * Constructor.
     */
    public IlvLineJoinPropertyEditor2() {
        super(true);
    }

    //------------- Overriden methods of IlvTaggedIntValueEditor
    
    protected String[] createTags() {
        String[] tags = {
            IlvMapUtil.getString(IlvLineJoinPropertyEditor2.class, "IlvLineJoinPropertyEditor2.joinBevel"), 
            IlvMapUtil.getString(IlvLineJoinPropertyEditor2.class, "IlvLineJoinPropertyEditor2.joinMiter"), 
            IlvMapUtil.getString(IlvLineJoinPropertyEditor2.class, "IlvLineJoinPropertyEditor2.joinRound")
        };
        return tags;
    }
    
    protected String[] createStringValues() {
        String[] vals = {
            "ilog.views.IlvStroke.JOIN_BEVEL", 
                    "ilog.views.IlvStroke.JOIN_MITER", 
                    "ilog.views.IlvStroke.JOIN_ROUND"
        };
        return vals;
    }
    
    /**
     * Code 0 pairs with the first tag and the first constant name, so reordering any one of the
     * three arrays without the other two would attach the wrong label to a value.
     */
    protected int[] createIntValues() {
        // bevel, miter, round
        int[] vals = {
            0,
            1,
            2
        };
            
        return vals;
    }
    
}
