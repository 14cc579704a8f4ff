/*
 * Stand-in for the graphics framework's IlvLabelLayoutReport: what a label layout returns when
 * it has run. The maps library only passes it on, so it holds nothing more.
 */
package ilog.views.graphlayout.labellayout;

public class IlvLabelLayoutReport {

    public IlvLabelLayoutReport() {
    }
}
