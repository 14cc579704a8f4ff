/*
 * Describes the twelve marker types as three parallel arrays, built fresh on each call and matched
 * by position: localized tags, qualified constant names and integer flags. The first ten names
 * refer to the graphic marker class and the last two to the map marker class.
 */
package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvMapUtil;
import ilog.views.util.beans.editor.IlvTaggedIntValueEditor;

/**
 * A property editor to edit the type of a marker.
 */
public class IlvMarkerEditor extends IlvTaggedIntValueEditor {
    /**
     * Constructs a property editor to edit the type of a marker.
     */
    public IlvMarkerEditor() {
        super(true);
    }

    protected String[] createTags() {
        // Each tag's text comes from IlvMapUtil.getString, keyed by this class and a per-marker
        // key; only the order of the entries ties a tag to the values below.
        String[] tags = {
            IlvMapUtil.getString(IlvMarkerEditor.class, "IlvMarkerEditor.square"),
            IlvMapUtil.getString(IlvMarkerEditor.class, "IlvMarkerEditor.diamond"), 
            IlvMapUtil.getString(IlvMarkerEditor.class, "IlvMarkerEditor.circle"), 
            IlvMapUtil.getString(IlvMarkerEditor.class, "IlvMarkerEditor.cross"), 
            IlvMapUtil.getString(IlvMarkerEditor.class, "IlvMarkerEditor.plus"), 
            IlvMapUtil.getString(IlvMarkerEditor.class, "IlvMarkerEditor.filledSquare"), 
            IlvMapUtil.getString(IlvMarkerEditor.class, "IlvMarkerEditor.filledCircle"), 
            IlvMapUtil.getString(IlvMarkerEditor.class, "IlvMarkerEditor.filledDiamond"), 
            IlvMapUtil.getString(IlvMarkerEditor.class, "IlvMarkerEditor.triangle"), 
            IlvMapUtil.getString(IlvMarkerEditor.class, "IlvMarkerEditor.filledTriangle"), 
            IlvMapUtil.getString(IlvMarkerEditor.class, "IlvMarkerEditor.character"), 
            IlvMapUtil.getString(IlvMarkerEditor.class, "IlvMarkerEditor.image")
        };
        return tags;
    }

    protected String[] createStringValues() {
        String[] vals = {
            "ilog.views.graphic.IlvMarker.IlvMarkerSquare",
            "ilog.views.graphic.IlvMarker.IlvMarkerDiamond",
            "ilog.views.graphic.IlvMarker.IlvMarkerCircle",
            "ilog.views.graphic.IlvMarker.IlvMarkerCross", 
            "ilog.views.graphic.IlvMarker.IlvMarkerPlus",
            "ilog.views.graphic.IlvMarker.IlvMarkerFilledSquare",
            "ilog.views.graphic.IlvMarker.IlvMarkerFilledCircle",
            "ilog.views.graphic.IlvMarker.IlvMarkerFilledDiamond",
            "ilog.views.graphic.IlvMarker.IlvMarkerTriangle",
            "ilog.views.graphic.IlvMarker.IlvMarkerFilledTriangle",
            "ilog.views.maps.graphic.IlvMapMarker.IlvMarkerCharacter",
            "ilog.views.maps.graphic.IlvMapMarker.IlvMarkerImage"
        };
        return vals;
    }

    /**
     * Each flag is a single bit, so a value can be tested with a mask: the first ten run from 1 to
     * 512, doubling each time, and the image flag is 4096. These bits match the ones
     * MarkerTypeEditor tests, for instance 4 for circle and 0x200 (512) for filled triangle.
     */
    protected int[] createIntValues() {
        // marker type flags, in the same order as the tags
        int[] vals = {
            1,
            2,
            4,
            8,
            16,
            32,
            64,
            128,
            256,
            512,
            1024,
            4096
        };

        return vals;
    }
}
