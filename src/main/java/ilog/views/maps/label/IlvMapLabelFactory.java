package ilog.views.maps.label;

import ilog.views.IlvGraphic;

/**
 * A call-back that gives the labels of a graphic object to the
 * {@link IlvMapLabelManager}.
 * <p>
 * The labels are point labels ({@link IlvMapPointLabel}), line labels
 * ({@link IlvMapLineLabel}) or area labels ({@link IlvMapAreaLabel}).
 *
 * @see IlvMapLabelManager#setLabelFactory
 * @see IlvMapDefaultLabeler#setLabelFactory
 */
public interface IlvMapLabelFactory {

    /**
     * Returns the labels of a graphic object.
     * @param graphic the graphic object to label.
     * @return the labels of the graphic, or <code>null</code> when it has none.
     * The array may contain <code>null</code> entries, which are skipped.
     */
    public IlvMapLabelingLabel[] getGisLabel(IlvGraphic graphic);
}
