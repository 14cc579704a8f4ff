package ilog.views.maps.propertysheet;

import ilog.views.util.psheet.IlvPropertySheet;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SpringLayout;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * An IlvCompactPropertySheet is an IlvPropertySheet specialized for
 * displaying only a few properties. Unlike an IlvPropertySheet, the initial
 * size of a compact property sheet is computed to optimally fit its content.
 * Invoking the refreshSize method will set the size of the
 * IlvCompactPropertySheet back to its optimal size.
 */
public class IlvCompactPropertySheet
    extends IlvPropertySheet
{
    /**
     * Creates an IlvCompactPropertySheet
     * for the target <code>obj</code>.
     * @param obj The target object.
     */
    public IlvCompactPropertySheet(Object obj) {
        super(obj);
        refreshSize();
    }

    /**
     * Changes the target of this IlvCompactPropertySheet.
     * @param obj The new target.
     */
    public void setTarget(Object obj) {
        super.setTarget(obj);
        refreshSize();
        // The next steps redo the layout so the new preferred size from refreshSize takes effect.
        invalidate();

        Container parent = getParent();
        if (parent != null) {
            // Replaces any layout manager the parent already had with a single-cell SpringLayout
            // holding this sheet.
            parent.setLayout(new SpringLayout());
            SpringUtilities.makeCompactGrid(parent, 1, 1, 0, 0, 0, 0);
            parent.invalidate();
            parent.validate();
        } else {
            invalidate();
            validate();
        }
    }

    void refreshSize() {
        fitTableToContent();
    }

    void fitTableToContent() {
        // With no descriptors there are no rows to measure, so the current size is kept.
        if (getPropertyDescriptors() == null) {
            return;
        }

        int w = 0; // To compute minimal width to accomodate content

        JTable table = getTable();
        TableModel model = table.getModel();

        /*
         * The column model may contain more columns than the table model
         */
        TableColumnModel tcm = table.getColumnModel();
        // The view may hold extra leading columns. Model column j is therefore shown in view
        // column j + offset.
        int offset = tcm.getColumnCount() - model.getColumnCount();

        // For each cell: if needed increase the column width
        for (int j = 0; j < model.getColumnCount() - 1; j++) {
            int maxWidth = 0;
            for (int i = 0; i < model.getRowCount(); i++) {
                TableCellRenderer r = table.getCellRenderer(i, j + offset);
                JComponent c = (JComponent)
                    r.getTableCellRendererComponent(table,
                                                    model.getValueAt(i, j),
                                                    false,
                                                    false,
                                                    i,
                                                    j + offset);
                Dimension d = c.getPreferredSize();
                d.width += 2;
                if (d.width > maxWidth) {
                    maxWidth = d.width;
                }

                // The editor component is measured too, because it can be wider than the renderer
                // for the same value.
                TableCellEditor ed = table.getCellEditor(i, j + offset);
                c = (JComponent) ed.getTableCellEditorComponent(table,
                                                                model.getValueAt(i, j),
                                                                false,
                                                                i,
                                                                j);
                d = c.getPreferredSize();
                d.width += 2;
                if (d.width > maxWidth) {
                    maxWidth = d.width;
                }
            }

            // Fix width
            TableColumn c = tcm.getColumn(j + offset);
            // Setting the min, max and preferred widths to the same value stops the user from
            // resizing the column.
            c.setWidth(maxWidth);
            c.setMaxWidth(maxWidth);
            c.setMinWidth(maxWidth);
            c.setPreferredWidth(maxWidth);
            w += maxWidth;
        }

        // Last column is allowed to be resized, but set width to 150
        TableColumn c = tcm.getColumn(model.getColumnCount() - 1 + offset);
        // The last column starts at 150 and cannot shrink below it. It is the only resizable
        // column.
        c.setPreferredWidth(150);
        c.setWidth(150);
        c.setMinWidth(150);
        c.setResizable(true);
        w += 150;

        // Compute minimal height
        int h = 0;
        // The minimum height is the sum of all row heights, with no room left for extra rows.
        for (int i = 0; i < table.getRowCount(); i++) {
            h += table.getRowHeight(i);
        }

        final Dimension size
            = new Dimension(w + 2 // Borders
                            , h + 2); // Borders
        // Two more pixels are added on top of the 2-pixel border allowance. For w = 250 and h = 60
        // this gives 254 x 64.
        Dimension pref = new Dimension(size.width + 2, size.height + 2);
        setMinimumSize(pref);
        setPreferredSize(pref);

        // Revalidates only when the sheet is already in a container hierarchy.
        if (getParent() != null) {
            invalidate();
            getParent().validate();
        }
    }

    private static final long serialVersionUID = 2468990320759576238L;
}
